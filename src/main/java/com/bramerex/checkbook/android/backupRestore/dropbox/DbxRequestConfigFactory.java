package com.bramerex.checkbook.android.backupRestore.dropbox;

import com.bramerex.checkbook.android.BuildConfig;
import com.dropbox.core.DbxRequestConfig;

/**
 * One shared Dropbox request config for the app.
 */
class DbxRequestConfigFactory {

    private static DbxRequestConfig sDbxRequestConfig;

    static DbxRequestConfig getRequestConfig() {
        if (sDbxRequestConfig == null) {
            sDbxRequestConfig = DbxRequestConfig.newBuilder("BramerexCheckbook/" + BuildConfig.VERSION_NAME).build();
        }
        return sDbxRequestConfig;
    }
}
