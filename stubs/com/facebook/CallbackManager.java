// Stand-in for the Facebook SDK's com.facebook.CallbackManager: hands a Facebook screen's activity result to the callback registered for its request code.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
    /** Reads what an OK result carries; null when it carries nothing usable. */
    public interface ResultReader<T> {
        T read(Intent data);
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private final Map<Integer, Registration<?>> registrations = new HashMap<>();

    public <T> void registerCallback(int requestCode, FacebookCallback<T> callback, ResultReader<T> reader) {
        registrations.put(requestCode, new Registration<>(callback, reader));
    }

    /** OK with a readable answer gives onSuccess, cancelled gives onCancel, anything else onError. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("CallbackManager", "onActivityResult " + requestCode + " " + resultCode + " " + data);
        Registration<?> registration = registrations.get(requestCode);
        if (registration == null) {
            return false;
        }
        registration.deliver(resultCode, data);
        return true;
    }

    private static class Registration<T> {
        private final FacebookCallback<T> callback;
        private final ResultReader<T> reader;

        Registration(FacebookCallback<T> callback, ResultReader<T> reader) {
            this.callback = callback;
            this.reader = reader;
        }

        void deliver(int resultCode, Intent data) {
            T result = resultCode == Activity.RESULT_OK ? reader.read(data) : null;
            if (result != null) {
                callback.onSuccess(result);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else {
                callback.onError(new FacebookException("No answer in result " + resultCode));
            }
        }
    }
}
