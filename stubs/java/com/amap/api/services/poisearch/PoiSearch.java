// Stand-in for AMap's search SDK place search: asks the local REST stand-in (System property
// amap.domain) via GET /v3/place/around or /v3/place/text and answers on the main looper.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoiSearch {
    private static final OkHttpClient HTTP = new OkHttpClient();
    // Result codes other than AMapException.CODE_AMAP_SUCCESS.
    private static final int CODE_NETWORK = 1804;
    private static final int CODE_BAD_RESPONSE = 1900;
    private static final int CODE_SERVICE_REFUSED = 1101;

    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) throws AMapException {
        if (context == null || query == null) {
            throw new AMapException("无效的参数 - IllegalArgumentException");
        }
        this.query = query;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    /** Searches on a background thread; the listener is called on the main looper. */
    public void searchPOIAsyn() {
        OnPoiSearchListener target = listener;
        SearchBound area = bound;
        new Thread(() -> {
            PoiResult result = null;
            int code;
            try (Response response = HTTP.newCall(new Request.Builder().url(url(area)).build()).execute()) {
                if (!response.isSuccessful()) {
                    code = CODE_NETWORK;
                } else {
                    JSONObject body = new JSONObject(response.body().string());
                    if ("1".equals(body.optString("status"))) {
                        result = new PoiResult(query, pois(body.optJSONArray("pois")));
                        code = AMapException.CODE_AMAP_SUCCESS;
                    } else {
                        code = CODE_SERVICE_REFUSED;
                    }
                }
            } catch (IOException | IllegalArgumentException e) {
                // IllegalArgumentException: amap.domain is not a URL.
                code = CODE_NETWORK;
            } catch (JSONException e) {
                code = CODE_BAD_RESPONSE;
            }
            PoiResult delivered = result;
            int rCode = code;
            if (target != null) {
                new Handler(Looper.getMainLooper()).post(() -> target.onPoiSearched(delivered, rCode));
            }
        }, "amap-poi-search").start();
    }

    private HttpUrl url(SearchBound area) {
        String domain = System.getProperty("amap.domain", "https://restapi.amap.com");
        HttpUrl.Builder b;
        if (area != null) {
            b = HttpUrl.get(domain + "/v3/place/around").newBuilder()
                    .addQueryParameter("location", String.format(Locale.US, "%.6f,%.6f",
                            area.center.getLongitude(), area.center.getLatitude()))
                    .addQueryParameter("radius", String.valueOf(area.radius));
        } else {
            b = HttpUrl.get(domain + "/v3/place/text").newBuilder();
        }
        // The key parameter is fixed here, whereas the AMap SDK sends the key set up for the app.
        b.addQueryParameter("key", "")
                .addQueryParameter("keywords", query.keyword)
                .addQueryParameter("city", query.city);
        if (!query.type.isEmpty()) {
            b.addQueryParameter("types", query.type);
        }
        return b.addQueryParameter("offset", String.valueOf(query.pageSize))
                .addQueryParameter("page", String.valueOf(query.pageNum))
                .build();
    }

    private static ArrayList<PoiItem> pois(JSONArray array) throws JSONException {
        ArrayList<PoiItem> pois = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            pois.add(new PoiItem(text(o, "name"), text(o, "address"), text(o, "cityname"), text(o, "adname")));
        }
        return pois;
    }

    /** A string field; AMap sends an empty array instead of an empty string. */
    private static String text(JSONObject o, String name) {
        Object v = o.opt(name);
        return v instanceof String ? (String) v : "";
    }

    public static class Query {
        private final String keyword;
        private final String type;
        private final String city;
        private int pageSize = 20;
        private int pageNum = 1;

        public Query(String keyword, String type, String city) {
            this.keyword = keyword == null ? "" : keyword;
            this.type = type == null ? "" : type;
            this.city = city == null ? "" : city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int radius;

        public SearchBound(LatLonPoint center, int radiusInMeters) {
            this.center = center;
            this.radius = radiusInMeters;
        }
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }
}
