/*
 * Stand-in for the Google Drive Android API (play-services-drive), which is no longer served and
 * whose server is gone: a small Drive kept in a folder on this machine (see Drive.java).
 */
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Title, MIME type and trashed state of a resource, kept in its folder as a properties file.
 */
public class Metadata {

    static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    static final String CONTENTS = "contents";
    private static final String METADATA = "metadata.properties";

    private final DriveId driveId;
    private final Properties properties = new Properties();

    Metadata(DriveId driveId) {
        this.driveId = driveId;
    }

    static Metadata read(DriveId driveId) throws IOException {
        Metadata metadata = new Metadata(driveId);
        File file = new File(driveId.file, METADATA);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                metadata.properties.load(in);
            }
        }
        return metadata;
    }

    void update(MetadataChangeSet changeSet) {
        if (changeSet.title != null)
            properties.setProperty("title", changeSet.title);
        if (changeSet.mimeType != null)
            properties.setProperty("mimeType", changeSet.mimeType);
    }

    void write() throws IOException {
        try (OutputStream out = new FileOutputStream(new File(driveId.file, METADATA))) {
            properties.store(out, null);
        }
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public String getTitle() {
        return properties.getProperty("title", "");
    }

    public String getMimeType() {
        return properties.getProperty("mimeType", "");
    }

    public boolean isFolder() {
        return FOLDER_MIME_TYPE.equals(getMimeType());
    }

    public boolean isExplicitlyTrashed() {
        return Boolean.parseBoolean(properties.getProperty("trashed"));
    }

    public boolean isTrashed() {
        return isExplicitlyTrashed();
    }
}
