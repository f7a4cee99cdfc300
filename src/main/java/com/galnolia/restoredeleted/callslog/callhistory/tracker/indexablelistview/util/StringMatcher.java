package com.galnolia.restoredeleted.callslog.callhistory.tracker.indexablelistview.util;

/**
 * Matching used by the A-Z index.
 */
public class StringMatcher {

    /**
     * Whether value begins with keyword, ignoring case. False when either is null.
     */
    public static boolean match(String value, String keyword) {
        if (value == null || keyword == null)
            return false;
        return value.regionMatches(true, 0, keyword, 0, keyword.length());
    }
}
