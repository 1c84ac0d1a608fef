/*
 * Mutable bean for the user's profile. Every field is a nullable string with a getter and a
 * setter, and that includes the coordinates and the card number.
 */
package com.ixnera.idai.pa.model;

/**
 * The logged-in user, as GetUserInfo's "userInfo" returns it and the user_info table stores it.
 */
public class User {
    private String name;
    private String mobile;
    private String address;
    private String city;
    /**
     * Named differently from the m_card column of user_info, so the field and that column do not
     * line up by name.
     */
    private String userCard;
    private String lat;
    private String lng;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getUserCard() {
        return userCard;
    }

    public void setUserCard(String userCard) {
        this.userCard = userCard;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }
}
