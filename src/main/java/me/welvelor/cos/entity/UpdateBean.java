package me.welvelor.cos.entity;

/**
 * A page update: its tag, where to download it, the MD5 it must match and its size.
 */
public class UpdateBean {

    /**
     * There are no setters, so Gson fills these fields directly.
     */
    private String tag;
    private String url;
    private String md5;
    /**
     * A long, so sizes past Integer.MAX_VALUE still fit.
     */
    private long size;

    public UpdateBean(String tag, String url, String md5, long size) {
        this.tag = tag;
        this.url = url;
        this.md5 = md5;
        this.size = size;
    }

    public String getTag() {
        return tag;
    }

    public String getUrl() {
        return url;
    }

    public String getMd5() {
        return md5;
    }

    public long getSize() {
        return size;
    }
}
