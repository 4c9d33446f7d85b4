// Stand-in for AMap's search SDK place, built by the PoiSearch stand-in from the local REST
// stand-in's answer (System property amap.domain).
package com.amap.api.services.core;

public class PoiItem {
    private final String title;
    private final String snippet;
    private final String cityName;
    private final String adName;

    /**
     * This constructor takes city and district and keeps no id or location, unlike the AMap class.
     */
    public PoiItem(String title, String snippet, String cityName, String adName) {
        this.title = title;
        this.snippet = snippet;
        this.cityName = cityName;
        this.adName = adName;
    }

    /** The place name. */
    public String getTitle() {
        return title;
    }

    /** The place address. */
    public String getSnippet() {
        return snippet;
    }

    public String getCityName() {
        return cityName;
    }

    /** The district name. */
    public String getAdName() {
        return adName;
    }
}
