// Stand-in for AMap's search SDK exception, thrown by the PoiSearch stand-in, which asks the local
// REST stand-in (System property amap.domain).
package com.amap.api.services.core;

/**
 * Holds only a message and one code here; AMap's exception also has getErrorCode and many more
 * codes.
 */
public class AMapException extends Exception {
    public static final int CODE_AMAP_SUCCESS = 1000;

    private final String errorMessage;

    public AMapException(String errorMessage) {
        super(errorMessage);
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
