/*
 * Stand-in for the Google Drive Android API (play-services-drive), which is no longer served and
 * whose server is gone: a small Drive kept in a folder on this machine (see Drive.java).
 */
package com.google.android.gms.drive.query;

/**
 * The metadata fields a query can test.
 */
public enum SearchableField {
    TITLE, MIME_TYPE
}
