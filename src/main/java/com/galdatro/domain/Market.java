/*
 * The stores that Utils.getOpenAppLink can build a page link for.
 */
package com.galdatro.domain;

/**
 * The app stores that the app can send a user to for a new version.
 */
public enum Market {
    GOOGLE_PLAY,
    BAZAAR
}
