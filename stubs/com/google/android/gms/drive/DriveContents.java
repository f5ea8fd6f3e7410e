/*
 * Stand-in for the Google Drive Android API (play-services-drive), which is no longer served and
 * whose server is gone: a small Drive kept in a folder on this machine (see Drive.java).
 */
package com.google.android.gms.drive;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * New contents, kept in memory until createFile writes them.
 */
public class DriveContents {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    DriveContents() {
    }

    public OutputStream getOutputStream() {
        return bytes;
    }

    ByteArrayOutputStream getBytes() {
        return bytes;
    }
}
