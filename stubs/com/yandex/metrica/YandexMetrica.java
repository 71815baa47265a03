/*
 * Stand-in for the AppMetrica SDK's YandexMetrica (stubs/): the served SDK refuses the app's key at
 * start, so this plain replacement keeps only the members the app calls and writes each event to the
 * log under the tag "AppMetrica" instead of sending it.
 */
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public final class YandexMetrica {
    private YandexMetrica() {
    }

    public static void activate(Context context, YandexMetricaConfig config) {
        Log.i("AppMetrica", "activate " + config.apiKey);
    }

    public static void enableActivityAutoTracking(Application application) {
    }

    public static void reportEvent(String eventName) {
        Log.i("AppMetrica", eventName);
    }

    public static void reportEvent(String eventName, String json) {
        Log.i("AppMetrica", eventName + " " + json);
    }

    public static void sendEventsBuffer() {
    }
}
