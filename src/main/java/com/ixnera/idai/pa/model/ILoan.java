/*
 * Plain holder for a loan application. Callers fill it through setters, and Gson serializes it by
 * field name, so renaming a field changes the JSON key that is sent.
 */
package com.ixnera.idai.pa.model;

/**
 * The loan application handed to the lender's SDK as JSON (Gson writes these fields by name).
 */
public class ILoan {
    /**
     * Coordinates are kept as strings rather than numbers, so they serialize as JSON strings.
     */
    private String lat;
    private String lng;
    private String city;
    private String address;
    private String proName;
    /**
     * The display and environment settings, titleBarColor through pafEnv, travel in the same
     * object as the applicant's data and are serialized alongside it.
     */
    private String titleBarColor;
    private String buttonColor;
    private String channelId;
    private String ssEnv;
    private String pafEnv;
    /**
     * id, name and mobile describe the applicant. There are no getters, so only reflection such as
     * Gson reads these values.
     */
    private String id;
    private String name;
    private String mobile;
    private String channelUid;

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setProName(String proName) {
        this.proName = proName;
    }

    public void setTitleBarColor(String titleBarColor) {
        this.titleBarColor = titleBarColor;
    }

    public void setButtonColor(String buttonColor) {
        this.buttonColor = buttonColor;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setSsEnv(String ssEnv) {
        this.ssEnv = ssEnv;
    }

    public void setPafEnv(String pafEnv) {
        this.pafEnv = pafEnv;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setChannelUid(String channelUid) {
        this.channelUid = channelUid;
    }
}
