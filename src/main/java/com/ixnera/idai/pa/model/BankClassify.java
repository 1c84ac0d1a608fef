package com.ixnera.idai.pa.model;

/**
 * One credit card of a bank: name, short mark, picture, level (金卡, 白金卡, ...) and apply page.
 */
public class BankClassify {
    private String name;
    private String mark;
    private String pic;
    private String cLevel;
    private String urlStr;

    public String getName() {
        return name;
    }

    public String getMark() {
        return mark;
    }

    public String getPic() {
        return pic;
    }

    public String getcLevel() {
        return cLevel;
    }

    public String getUrlStr() {
        return urlStr;
    }
}
