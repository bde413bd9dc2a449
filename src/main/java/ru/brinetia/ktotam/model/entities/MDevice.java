/*
 * Holds one door station or camera, either parsed from server JSON or created for a SIP call, with
 * its address, its stream and control URLs and its video settings. fromJson fills only the keys
 * that are present and fixes the encoder values. getSipName and getHash derive a display name and
 * a stable key from the stored fields.
 */
package ru.brinetia.ktotam.model.entities;

import com.sup.dev.java.libs.json.Json;

import java.io.Serializable;
import java.security.MessageDigest;

public class MDevice implements Serializable{
    public String id;
    public String buildingNumber;
    public String streetName;
    public String name;
    public String mac;
    public String openDoorUrl;
    public String snapshotUrl;
    public String sipNumber;

    public String audioUrl;

    public Type type;
    public SteamType steamType = SteamType.ALTERNATIVE;

    public int keyInterval;
    public int frameRate;
    public int bitrate;

    public boolean isOwner;
    public boolean isMute;
    public boolean connectToServer;

    private String playbackUrl = "";

    public static MDevice getSipDoorStationInstance(String sipNumber, String name) {
        MDevice device = new MDevice();
        device.type = Type.SIP_DOORSTATION;
        device.sipNumber = sipNumber;
        device.name = name;
        return device;
    }

    public static MDevice fromJson(Json json) {
        MDevice device = new MDevice();
        // Every parsed device gets these fixed encoder values, since none of the JSON keys read
        // here carry bitrate, frame rate or key interval.
        device.bitrate = 1600;
        device.frameRate = 60;
        device.keyInterval = 20;
        // Parsed devices are always DOORSTATION. SIP_DOORSTATION is set only by
        // getSipDoorStationInstance, and nothing in this class sets CAMERA.
        device.type = Type.DOORSTATION;

        if (json.containsKey("deviceId")) device.id = json.getString("deviceId", "");
        if (json.containsKey("deviceMac")) device.mac = json.getString("deviceMac", "");
        if (json.containsKey("deviceName")) device.name = json.getString("deviceName", "");
        if (json.containsKey("snapshotUrl")) device.snapshotUrl = json.getString("snapshotUrl", "");
        if (json.containsKey("streetName")) device.streetName = json.getString("streetName", "");
        if (json.containsKey("buildingNumber")) device.buildingNumber = json.getString("buildingNumber", "");
        if (json.containsKey("connectToServer")) device.connectToServer = json.getBoolean("connectToServer", false);
        if (json.containsKey("owner")) device.isOwner = json.getBoolean("owner", false);

        if (json.containsKey("onlineUrlRtsp")) device.setPlaybackUrl(json.getString("onlineUrlRtsp", ""));
        if (json.containsKey("sendAudioUrl")) device.audioUrl = json.getString("sendAudioUrl", "");
        if (json.containsKey("openDoorUrl")) device.openDoorUrl = json.getString("openDoorUrl", "");

        return device;
    }

    public String getPlaybackUrl() {
        return playbackUrl;
    }

    /**
     * The playback URL is never null, because a null argument is stored as an empty string.
     */
    public void setPlaybackUrl(final String playbackUrl) {
        if (playbackUrl == null) {
            this.playbackUrl = "";
        } else {
            this.playbackUrl = playbackUrl;
        }
    }

    /**
     * With a null or blank name, falls back to the SIP number without a leading sip: prefix, e.g.
     * sip:1001 gives 1001. In that case sipNumber must be non-null.
     */
    public String getSipName() {
        if (name == null || name.trim().length() == 0)
            return sipNumber.startsWith("sip:") ? sipNumber.substring(4) : sipNumber;
        else return name;
    }

    /**
     * Returns the MD5 of id as 32 lowercase hex characters, or null when id is null or the digest
     * throws. getBytes uses the platform default charset.
     */
    public String getHash() {
        String key = null;
        if (id != null) {
            key = "";
            key += id;

            try {
                MessageDigest m = MessageDigest.getInstance("MD5");
                m.update(key.getBytes());
                byte[] digest = m.digest();
                StringBuffer hexString = new StringBuffer();
                for (byte aDigest : digest) {
                    // Masking with 0xFF maps a byte to 0 to 255, so -1 prints as ff instead of a
                    // sign-extended value.
                    hexString.append(String.format("%02x", 0xFF & aDigest));
                }
                key = hexString.toString();
            } catch (Exception ignored) {
                return null;
            }
        }

        return key;
    }

    public enum Type{
        DOORSTATION,
        SIP_DOORSTATION,
        CAMERA
    }

    public enum SteamType{MAIN, ALTERNATIVE}

}
