/*
 * start and end do nothing here; the library's report the view.
 */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google App Indexing (not served by any registry): only the members that Settings
 * calls. Start and end of a view are accepted and go nowhere.
 */
public final class AppIndex {

    public static final Object API = new Object();

    public static final Api AppIndexApi = new Api();

    public static class Api {
        public void start(GoogleApiClient client, Action action) {
        }

        public void end(GoogleApiClient client, Action action) {
        }
    }
}
