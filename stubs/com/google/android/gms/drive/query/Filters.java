/*
 * Stand-in for the Google Drive Android API (play-services-drive), which is no longer served and
 * whose server is gone: a small Drive kept in a folder on this machine (see Drive.java).
 */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.function.Predicate;

/**
 * A filter on metadata; the static methods build them.
 */
public class Filters {

    final Predicate<Metadata> predicate;

    private Filters(Predicate<Metadata> predicate) {
        this.predicate = predicate;
    }

    public static Filters eq(SearchableField field, String value) {
        return new Filters(metadata -> value.equals(field == SearchableField.TITLE ? metadata.getTitle() : metadata.getMimeType()));
    }

    public static Filters and(Filters... filters) {
        return new Filters(metadata -> {
            for (Filters filter : filters) {
                if (!filter.predicate.test(metadata))
                    return false;
            }
            return true;
        });
    }
}
