/*
 * Records a ProximiioServiceAPI call as method name, argument values and parameter types, so
 * execute can make it later by reflection on whichever instance it receives.
 */
package io.prinedex.proximiiolibrary;

import android.support.annotation.Nullable;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A ProximiioServiceAPI call made while the service was not bound yet, run once it connects.
 */
class ProximiioAPITask {
    private static final String TAG = "ProximiioAPITask";

    private final String methodName;
    @Nullable
    private final Object[] args;
    @Nullable
    private final Class<?>[] types;

    ProximiioAPITask(String methodName, @Nullable Object[] args, @Nullable Class<?>[] types) {
        this.methodName = methodName;
        this.args = args;
        this.types = types;
    }

    void execute(ProximiioServiceAPI api) {
        try {
            // getDeclaredMethod finds only methods declared on ProximiioServiceAPI itself and
            // needs exact parameter types; a null types array means no parameters.
            Method method = ProximiioServiceAPI.class.getDeclaredMethod(methodName, types);
            method.setAccessible(true);
            method.invoke(api, args);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            Log.e(TAG, "Can't call " + methodName, e);
        } catch (InvocationTargetException e) {
            // Lookup and access failures are only logged, but an exception thrown by the called
            // method is rethrown unchecked with its own cause.
            throw new RuntimeException(e.getCause());
        }
    }
}
