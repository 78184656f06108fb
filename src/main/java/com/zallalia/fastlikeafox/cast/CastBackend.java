/*
 * Abstracts a cast connection: the listener gets string messages and connection changes, while
 * callers list and select routes and send strings.
 */
package com.zallalia.fastlikeafox.cast;

import java.util.ArrayList;

public interface CastBackend {
    static abstract class Route {
        public String name;
    }

    interface Listener {
        void onMessage(String message);
        void onConnected();
        void onDisconnected();
    }

    ArrayList<Route> routes();
    void start(Listener listener);
    void stop();
    void selectRoute(Route route);
    void sendMessage(String message);
}
