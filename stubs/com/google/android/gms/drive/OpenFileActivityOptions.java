/*
 * Stand-in for the Google Drive Android API (play-services-drive), which is no longer served and
 * whose server is gone: a small Drive kept in a folder on this machine (see Drive.java).
 */
package com.google.android.gms.drive;

import com.google.android.gms.drive.query.Filters;

public class OpenFileActivityOptions {

    private OpenFileActivityOptions() {
    }

    public static class Builder {
        public Builder setSelectionFilter(Filters filter) {
            return this;
        }

        public Builder setActivityTitle(String title) {
            return this;
        }

        public OpenFileActivityOptions build() {
            return new OpenFileActivityOptions();
        }
    }
}
