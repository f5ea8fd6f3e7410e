package com.bramerex.checkbook.android.backupRestore.dropbox;

import com.bramerex.checkbook.android.BuildConfig;
import com.bramerex.checkbook.stubs.dropbox.LocalDropboxRequestor;
import com.dropbox.core.DbxRequestConfig;

import java.io.File;

/**
 * One shared Dropbox request config for the app. When the system property LOCAL_DROPBOX_FOLDER
 * names a folder, requests go to the local Dropbox replacement kept there instead of the SDK's
 * own transport.
 */
class DbxRequestConfigFactory {

    static final String LOCAL_DROPBOX_FOLDER = "checkbook.dropbox.folder";

    private static DbxRequestConfig sDbxRequestConfig;

    static DbxRequestConfig getRequestConfig() {
        if (sDbxRequestConfig == null) {
            DbxRequestConfig.Builder builder = DbxRequestConfig.newBuilder("BramerexCheckbook/" + BuildConfig.VERSION_NAME);
            String localFolder = System.getProperty(LOCAL_DROPBOX_FOLDER);
            if (localFolder != null)
                builder.withHttpRequestor(new LocalDropboxRequestor(new File(localFolder)));
            sDbxRequestConfig = builder.build();
        }
        return sDbxRequestConfig;
    }
}
