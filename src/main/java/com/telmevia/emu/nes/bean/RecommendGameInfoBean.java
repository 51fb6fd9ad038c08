/*
 * Mutable holder for one suggested game, with a getter and setter for each of its four string
 * fields and no other logic. No setter checks its value, so a field stays null until it is set and
 * may be given null or an empty string.
 */
package com.telmevia.emu.nes.bean;

/**
 * One entry of the suggest reply: name, picture address, APK address and package name.
 */
public class RecommendGameInfoBean {

    private String mName;
    private String mPicture;
    private String mUrl;
    private String mPackageName;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getPicture() {
        return mPicture;
    }

    public void setPicture(String picture) {
        mPicture = picture;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }
}
