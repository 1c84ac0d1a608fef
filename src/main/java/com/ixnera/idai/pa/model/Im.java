package com.ixnera.idai.pa.model;

/**
 * One picture of a backend list (picInfoList): the image and the page it opens.
 */
public class Im {
    private String pic;
    private String urlStr;

    public String getPic() {
        return pic;
    }

    public String getUrlStr() {
        return urlStr;
    }
}
