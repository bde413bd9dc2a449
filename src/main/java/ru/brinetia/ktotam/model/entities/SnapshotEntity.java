/*
 * Describes one captured image or video with its capture time, id and bytes, which come from
 * memory or from a source file. The no-arg constructor builds an id from the current time in
 * milliseconds and the raw time zone offset. The string constructor parses such an id back and
 * restores the time. getData prefers the file whenever one is set.
 */
package ru.brinetia.ktotam.model.entities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SnapshotEntity implements Serializable {

    public static int MODE_MANUAL = 1;
    public static int MODE_AUTO = 2;

    public Calendar date;
    public String id;
    public byte[] data;
    public long timeCapture;
    public int mode;
    public String deviceName;
    public Types type;
    public File source;

    public SnapshotEntity(){
        date = Calendar.getInstance();

        // e.g. 5000 ms at offset 3600000 gives 5000_3600000. The offset is negative west of UTC,
        // and the parsing pattern allows for that.
        id = String.format("%s_%s",
            date.getTimeInMillis(),
            date.getTimeZone().getRawOffset()
        );
        mode = MODE_MANUAL;
        type = Types.IMAGE;
    }

    public SnapshotEntity(String id){
        Pattern p = Pattern.compile("(\\d+)_(-?\\d+)");
        Matcher m = p.matcher(id);

        // Only the millisecond part is used and the offset is ignored. On a mismatch, date, id and
        // type stay null and mode stays 0.
        if (m.matches()) {
            date = Calendar.getInstance();
            date.setTimeInMillis(Long.parseLong(m.group(1)));

            this.id = id;
            mode = MODE_MANUAL;
            type = Types.IMAGE;
        }
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData(){
        if (source != null) {
            byte[] result = null;
            FileInputStream fis = null;
            ByteArrayOutputStream bos = null;
            try {
                byte[] buf = new byte[4096];
                fis = new FileInputStream(source);
                bos = new ByteArrayOutputStream();
                // Reads in 4096-byte chunks until read returns -1. An IOException makes the method
                // return null instead of partial data.
                for (int readNum; (readNum = fis.read(buf)) != -1;) {
                    bos.write(buf, 0, readNum);
                }
                result = bos.toByteArray();
            } catch (IOException ignored) {
            }
            try {
                if (bos != null) bos.close();
                if (fis != null) fis.close();
            } catch (IOException ignored) {
            }

            return result;
        } else return data;
    }

    public static enum Types{
        IMAGE, VIDEO
    }
}
