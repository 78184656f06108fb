/*
 * Declares general sharing, sharing to one listed app type with a check for support, and a store
 * link lookup.
 */
package com.zallalia.fastlikeafox.platform;

public interface ShareSupport {
    enum AppType {
        FACEBOOK,
        FACEBOOK_MESSENGER,
        WHATSAPP,
        TWITTER,
    }
    void share(String title, String text, String url);
    void shareTo(AppType type, String text, String url);
    boolean supports(AppType type);
    String getStoreLink();
}
