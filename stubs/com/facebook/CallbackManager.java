// Stand-in for com.facebook.CallbackManager (Facebook Android SDK core): routes the activity
// results of Facebook screens to the callbacks registered with it.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }

    class Factory {
        public static CallbackManager create() { return new Impl(); }
    }

    class Impl implements CallbackManager {
        private final Map<Integer, Callback> mCallbacks = new HashMap<Integer, Callback>();

        public void register(int requestCode, Callback callback) { mCallbacks.put(requestCode, callback); }

        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            Callback callback = mCallbacks.get(requestCode);
            if (callback == null) return false;
            callback.onActivityResult(resultCode, data);
            return true;
        }
    }
}
