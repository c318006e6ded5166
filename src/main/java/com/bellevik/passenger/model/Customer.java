/*
 * A plain bean of four string fields, each with a getter and setter and no checks; every field
 * stays null until its setter runs, and nothing here keeps the fields consistent with one another.
 */
package com.bellevik.passenger.model;

/**
 * The logged-in passenger, from the login answer's user info.
 */
public class Customer {
    private String oid;
    private String tel;
    private String nickname;
    /**
     * Kept exactly as given; nothing in this class turns it into a URL or checks it.
     */
    private String photoId;

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPhotoId() {
        return photoId;
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }
}
