/*
 * Holds one device event from the server: a local time string, an event code and the device name,
 * plus a type and a display color derived from that type. setColor(0) picks a preset ARGB color
 * for a known type, and setType applies that preset only while no color is set. fromJson does not
 * set the type.
 */
package ru.brinetia.ktotam.model.entities;

import com.sup.dev.java.libs.json.Json;
import com.sup.dev.java.tools.ToolsDate;

public class MDeviceLog {
    public static class Types{
        public static final String BELL = "bell";
        public static final String DOOR = "door";
        public static final String SETTINGS = "settings";
        public static final String APPLICATION = "application";
        public static final String ERROR = "err";
    }

    public String date;
    public String code;
    public String deviceName;

    private String type;
    private int color;

    public static MDeviceLog fromJson(Json json) {
        MDeviceLog log = new MDeviceLog();

        // The timetag is read as UTC in yyyy-MM-dd HH:mm:ss and converted to local time.
        if (json.containsKey("timetag")) log.date = ToolsDate.INSTANCE.getLocalDateTime(json.getString("timetag", ""), "UTC", "yyyy-MM-dd HH:mm:ss");
        if (json.containsKey("deviceEventType")) log.code = json.getString("deviceEventType", "");
        if (json.containsKey("deviceName")) log.deviceName = json.getString("deviceName", "");

        return log;
    }

    public MDeviceLog() {
        // type is still null here, so color stays 0 until setType supplies a known type.
        setColor(0);
    }

    public void setColor(int color) {
        // An unknown type leaves color at 0, so a later setType can still apply a preset.
        if (color == 0 && type != null) {
            switch (type) {
                case Types.APPLICATION:
                    color = 0xFF0D47A1;
                    break;
                case Types.BELL:
                    color = 0xFF9CCC65;
                    break;
                case Types.DOOR:
                    color = 0xFF689F38;
                    break;
                case Types.ERROR:
                    color = 0xFFF44336;
                    break;
                case Types.SETTINGS:
                    color = 0xFFFBC02D;
                    break;
            }
        }

        this.color = color;
    }

    public void setType(String type) {
        this.type = type;

        // A color already chosen, preset or explicit, is kept when the type changes.
        if (color == 0) {
            setColor(0);
        }
    }

    public String getType() {
        return type;
    }

    public int getColor() {
        return color;
    }
}
