/*
 * Builds store links for a package. Any market other than BAZAAR, GOOGLE_PLAY included, gets the
 * Google Play web address through the shared default branch.
 */
package com.galdatro.utils;

import com.galdatro.domain.Market;

public class Utils {

    /**
     * The store page of the package in the given market.
     */
    public static String getOpenAppLink(String packageName, Market market) {
        switch (market) {
            case BAZAAR:
                return "bazaar://details?id=" + packageName;
            case GOOGLE_PLAY:
            default:
                return "https://play.google.com/store/apps/details?id=" + packageName;
        }
    }
}
