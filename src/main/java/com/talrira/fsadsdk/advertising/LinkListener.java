package com.talrira.fsadsdk.advertising;

/** Lets the app handle or veto the links of ads and promotions. */
public interface LinkListener {
    /** @return true when the app has handled the click itself */
    boolean clickAdWithLink(String url);

    boolean canShowAdWithLink(String url);
}
