// Stand-in for AMap's location result: a plain data class filled by the AMapLocationClient stand-in
// from the device position and the local REST stand-in's reverse geocode.
package com.amap.api.location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A plain class here, where AMap's AMapLocation extends android.location.Location.
 */
public class AMapLocation {
    private int errorCode;
    private String errorInfo = "success";
    private double latitude;
    private double longitude;
    private float accuracy;
    private String province = "";
    private String city = "";
    private String district = "";
    private String street = "";
    private String streetNum = "";
    private String address = "";
    private String adCode = "";
    private long time;

    AMapLocation() {
    }

    static AMapLocation error(int code, String info) {
        AMapLocation l = new AMapLocation();
        l.errorCode = code;
        l.errorInfo = info;
        l.time = System.currentTimeMillis();
        return l;
    }

    /** 0 on success; 4 address lookup failed, 12 no location permission, 13 no position. */
    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getStreetNum() {
        return streetNum;
    }

    public String getAddress() {
        return address;
    }

    public String getAdCode() {
        return adCode;
    }

    /** The fix time as "yyyy-MM-dd HH:mm:ss" in the device's time zone. */
    public String getTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }

    void setError(int code, String info) {
        this.errorCode = code;
        this.errorInfo = info;
    }

    void setPosition(double latitude, double longitude, float accuracy, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.time = time;
    }

    void setAddress(String province, String city, String district, String street, String streetNum,
                    String address, String adCode) {
        this.province = province;
        this.city = city;
        this.district = district;
        this.street = street;
        this.streetNum = streetNum;
        this.address = address;
        this.adCode = adCode;
    }
}
