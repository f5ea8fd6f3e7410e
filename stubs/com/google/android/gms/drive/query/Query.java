/*
 * Stand-in for the Google Drive Android API (play-services-drive), which is no longer served and
 * whose server is gone: a small Drive kept in a folder on this machine (see Drive.java).
 */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public class Query {

    private final Filters filter;

    private Query(Filters filter) {
        this.filter = filter;
    }

    public boolean matches(Metadata metadata) {
        return filter == null || filter.predicate.test(metadata);
    }

    public static class Builder {
        private Filters filter;

        public Builder addFilter(Filters filter) {
            this.filter = filter;
            return this;
        }

        public Query build() {
            return new Query(filter);
        }
    }
}
