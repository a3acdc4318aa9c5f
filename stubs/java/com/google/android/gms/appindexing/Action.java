/*
 * newAction here ignores its arguments; the library's builds an Action from them.
 */
package com.google.android.gms.appindexing;

import android.net.Uri;

/**
 * Stand-in for Google App Indexing's Action (not served by any registry): only the members that
 * Settings calls.
 */
public final class Action {

    public static final String TYPE_VIEW = "http://schema.org/ViewAction";

    public static Action newAction(String type, String title, Uri webUrl, Uri appUri) {
        return new Action();
    }
}
