/*
 * Stand-in for play-services-appindexing's AppIndex, which no registry here serves: start and end
 * only check that the client is connected; nothing is sent to an index service.
 */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {
    public static final String API = "AppIndex.API";

    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    private AppIndex() {
    }

    public static class AppIndexApi {
        public boolean start(GoogleApiClient client, Action action) {
            return client.isConnected();
        }

        public boolean end(GoogleApiClient client, Action action) {
            return client.isConnected();
        }
    }
}
