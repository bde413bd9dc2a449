/*
 * Represents one day parsed from an id of the form year_month_day, with a Calendar set to local
 * midnight of that day and a dd.MM.yyyy formatter for display.
 */
package ru.brinetia.ktotam.model.entities;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DayGroupEntity implements Serializable {

    public Calendar date;
    public String id;

    public DayGroupEntity(String id){
        Pattern p = Pattern.compile("(\\d+)_(\\d+)_(\\d+)");
        Matcher m = p.matcher(id);

        // When the id does not match, both date and id stay null.
        if (m.matches()) {
            date = Calendar.getInstance();
            this.id = id;

            int year = Integer.parseInt(m.group(1));
            int month = Integer.parseInt(m.group(2));
            // Calendar months count from zero, so an id like 12_5_7 sets MONTH to 4, the fifth
            // month.
            month--;
            int day = Integer.parseInt(m.group(3));
            date.set(Calendar.YEAR, year);
            date.set(Calendar.MONTH, month);
            date.set(Calendar.DAY_OF_MONTH, day);
            date.set(Calendar.HOUR_OF_DAY, 0);
            date.set(Calendar.MINUTE, 0);
            date.set(Calendar.SECOND, 0);
            date.set(Calendar.MILLISECOND, 0);
        }
    }

    public String formatedDate(){
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        return sdf.format(date.getTime());
    }
}
