/*
 * Keeps a single Proximiio, created on first request from the application context rather than the
 * caller's; destroy drops it so the next request builds a new one.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.support.annotation.Nullable;

/**
 * Holds the one deprecated Proximiio client of the app.
 */
public class ProximiioFactory {
    @Nullable
    private static Proximiio proximiio;

    public static synchronized Proximiio getProximiio(Context context) {
        if (proximiio == null) {
            proximiio = new Proximiio(context.getApplicationContext());
        }
        return proximiio;
    }

    static synchronized void destroy() {
        proximiio = null;
    }
}
