/*
 * Fetches current weather for a city from the AMap REST weather endpoint and hands the result to a
 * WeatherCallback. fetchWeatherData builds the request and sends it asynchronously with OkHttp.
 * Its response handler filters out HTTP and API-level errors, then passes the JSON to
 * parseWeatherData. That method reads the first "lives" entry and maps the wind direction through
 * getChineseWindDirection. No state is shared between calls, and each call creates its own
 * OkHttpClient.
 */
package com.wh.watermarkphoto;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherUtils {
    private static final String WEATHER_API_URI = "/v3/weather/weatherInfo";
    private static final String API_KEY = "YOUR_AMAP_API_KEY";

    public interface WeatherCallback {
        void onSuccess(WeatherData data);

        void onFailure(String error);
    }

    public static class WeatherData {
        private String weatherType;
        private String temperature;
        private String windDirection;
        private String windPower;
        private String humidity;

        public WeatherData(String weatherType, String temperature, String windDirection, String windPower, String humidity) {
            this.weatherType = weatherType;
            this.temperature = temperature;
            this.windDirection = windDirection;
            this.windPower = windPower;
            this.humidity = humidity;
        }

        public String getWeatherType() {
            return weatherType;
        }

        public String getTemperature() {
            return temperature;
        }

        public String getWindDirection() {
            return windDirection;
        }

        public String getWindPower() {
            return windPower;
        }

        public String getHumidity() {
            return humidity;
        }
    }

    public static void fetchWeatherData(Context context, String city, WeatherCallback callback) {
        OkHttpClient client = new OkHttpClient();
        // The base domain can be overridden through the "amap.domain" system property.
        // addQueryParameter encodes the city, and the "base" extension asks for the
        // live-conditions form that parseWeatherData reads from "lives".
        HttpUrl url = HttpUrl.parse(System.getProperty("amap.domain", "https://restapi.amap.com") + WEATHER_API_URI).newBuilder()
                .addQueryParameter("key", API_KEY)
                .addQueryParameter("city", city)
                .addQueryParameter("extensions", "base")
                .build();
        Request request = new Request.Builder().url(url).build();
        // enqueue returns at once, so both callback methods run later on an OkHttp worker thread
        // rather than the caller's thread. Callers that update UI from WeatherCallback must switch
        // threads themselves.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection errors, timeouts and cancellation all arrive here, and only the
                // exception message is passed on.
                callback.onFailure("获取天气数据失败: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Non-2xx responses report only the status code; the body is closed unread.
                if (!response.isSuccessful()) {
                    response.close();
                    callback.onFailure("获取天气数据失败: " + response.code());
                    return;
                }
                try {
                    // string() reads the whole body and closes it. An IOException while reading is
                    // not caught here and leaves onResponse without any WeatherCallback call.
                    String responseData = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseData);
                    // An HTTP 200 can still carry an API-level failure. Only status "1" counts as
                    // success; a missing status reads as "" and is reported with the "info" text.
                    if (!"1".equals(jsonObject.optString("status"))) {
                        callback.onFailure("获取数据失败，原因: " + jsonObject.optString("info"));
                        return;
                    }
                    WeatherData weatherData = parseWeatherData(jsonObject);
                    callback.onSuccess(weatherData);
                } catch (JSONException e) {
                    callback.onFailure("解析天气数据失败: " + e.getMessage());
                }
            }
        });
    }

    private static WeatherData parseWeatherData(JSONObject jsonObject) throws JSONException {
        // A missing "lives" array or an empty one throws JSONException, which the catch in
        // onResponse turns into onFailure. Missing fields inside the entry become empty strings
        // instead.
        JSONArray lives = jsonObject.getJSONArray("lives");
        JSONObject weatherInfo = lives.getJSONObject(0);
        String weatherType = weatherInfo.optString("weather", "");
        String temperature = weatherInfo.optString("temperature", "");
        String windDirection = weatherInfo.optString("winddirection", "");
        String windPower = weatherInfo.optString("windpower", "");
        String humidity = weatherInfo.optString("humidity", "");

        // For example, "NE" becomes 东北, while a value outside the eight compass codes is kept as
        // received.
        windDirection = getChineseWindDirection(windDirection);

        return new WeatherData(weatherType, temperature, windDirection, windPower, humidity);
    }

    // Maps compass abbreviations to Chinese; unknown values are returned unchanged
    private static String getChineseWindDirection(String windDirection) {
        Map<String, String> windDirMap = new HashMap<>();
        windDirMap.put("N", "北");
        windDirMap.put("NE", "东北");
        windDirMap.put("E", "东");
        windDirMap.put("SE", "东南");
        windDirMap.put("S", "南");
        windDirMap.put("SW", "西南");
        windDirMap.put("W", "西");
        windDirMap.put("NW", "西北");
        // Map.getOrDefault exists only from API 24. On older devices no translation happens, so
        // "NE" stays "NE".
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                windDirMap.getOrDefault(windDirection, windDirection) : windDirection;
    }
}
