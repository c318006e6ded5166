/*
 * Holds a driver's name, phone and photo, the car's plate and name, and a float score. All are
 * plain getters and setters with no checks; the app's Driver extends this class with an oid.
 */
package com.jalvivik.aframework.model;

/**
 * The driver of a trip and the car.
 */
public class Driver {

    private String driverName;
    private String carNO;
    private String carName;
    /**
     * A float with no range check; it reads 0 when never set, which looks the same as a real zero
     * score.
     */
    private float score;
    private String photoId;
    private String tel;

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getCarNO() {
        return carNO;
    }

    public void setCarNO(String carNO) {
        this.carNO = carNO;
    }

    public String getCarName() {
        return carName;
    }

    public void setCarName(String carName) {
        this.carName = carName;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public String getPhotoId() {
        return photoId;
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }
}
