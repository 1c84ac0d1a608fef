/*
 * Serializable data holder for one bank's record: names, logo, phone numbers, account numbers, a
 * recommendation flag, two e-bill URLs and a card-application link. The class holds no logic of
 * its own; every field is a String reached through a plain getter and setter.
 */
package com.ixnera.idai.pa.model;

import java.io.Serializable;

/**
 * Implementing Serializable lets a whole Bank be put into an Intent extra or Bundle and read back
 * as one object.
 */
public class Bank implements Serializable {
    /**
     * All 16 fields start as null; nothing in the class sets defaults.
     */
    private String id;
    private String bankName; //银行名称
    private String bankMark; //银行标记
    private String bankLogo; //银行LOGO
    private String hotline; //信用卡热线
    private String service; //客服电话
    private String lost; //卡挂失电话
    private String bill; //账单账号
    private String credit; //信用卡账号
    private String integral; //积分账号
    /**
     * Kept as a String, not a boolean; the class never interprets it, so any comparison against a
     * flag value happens in callers.
     */
    private String isRecom; //推荐
    private String url1Str; //电子账单URL地址
    private String url2Str; //电子账单URL地址
    private String stamp;
    private String area;
    private String showUrl; //银行办卡链接

    /**
     * Getters return the stored reference as is, including null for any field never set.
     */
    public String getId() {
        return id;
    }

    /**
     * Setters store their argument unchanged: null, empty or untrimmed strings are accepted with
     * no checking, here or in any other setter.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getBankMark() {
        return bankMark;
    }

    public void setBankMark(String bankMark) {
        this.bankMark = bankMark;
    }

    public String getBankLogo() {
        return bankLogo;
    }

    public void setBankLogo(String bankLogo) {
        this.bankLogo = bankLogo;
    }

    public String getHotline() {
        return hotline;
    }

    public void setHotline(String hotline) {
        this.hotline = hotline;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getLost() {
        return lost;
    }

    public void setLost(String lost) {
        this.lost = lost;
    }

    public String getBill() {
        return bill;
    }

    public void setBill(String bill) {
        this.bill = bill;
    }

    public String getCredit() {
        return credit;
    }

    public void setCredit(String credit) {
        this.credit = credit;
    }

    public String getIntegral() {
        return integral;
    }

    public void setIntegral(String integral) {
        this.integral = integral;
    }

    public String getIsRecom() {
        return isRecom;
    }

    public void setIsRecom(String isRecom) {
        this.isRecom = isRecom;
    }

    public String getUrl1Str() {
        return url1Str;
    }

    public void setUrl1Str(String url1Str) {
        this.url1Str = url1Str;
    }

    public String getUrl2Str() {
        return url2Str;
    }

    public void setUrl2Str(String url2Str) {
        this.url2Str = url2Str;
    }

    public String getStamp() {
        return stamp;
    }

    public void setStamp(String stamp) {
        this.stamp = stamp;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getShowUrl() {
        return showUrl;
    }

    /**
     * Like every setter here, this overwrites the previous value, so the last call wins.
     */
    public void setShowUrl(String showUrl) {
        this.showUrl = showUrl;
    }
}
