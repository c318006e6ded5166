package com.jalvivik.aframework.model;

/**
 * The driving side of a dispatch: the driver who took the order and the phone to call.
 */
public class DrivingInfo {

    private String oldDriverId;
    private String tel;

    public String getOldDriverId() {
        return oldDriverId;
    }

    public void setOldDriverId(String oldDriverId) {
        this.oldDriverId = oldDriverId;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }
}
