/*
 * Stand-in for the AppMetrica push SDK's YandexMetricaPush (stubs/): that SDK is not served, and
 * here a push arrives only as the OPEN intent that ActivityMain reads, so init does nothing.
 */
package com.yandex.metrica.push;

import android.content.Context;

public final class YandexMetricaPush {
    private YandexMetricaPush() {
    }

    public static void init(Context context) {
    }
}
