/*
 * Stand-in for the Google Drive Android API (play-services-drive), which is no longer served and
 * whose server is gone: a small Drive kept in a folder on this machine (see Drive.java).
 */
package com.google.android.gms.drive;

import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Works on the folder given by Drive. Each call runs on the main thread and answers through a Task.
 */
public class DriveResourceClient {

    private final File root;

    DriveResourceClient(File root) {
        this.root = root;
    }

    public Task<DriveFolder> getRootFolder() {
        return Tasks.call(() -> new DriveFolder(new DriveId(root)));
    }

    public Task<DriveContents> createContents() {
        return Tasks.call(DriveContents::new);
    }

    public Task<DriveFolder> createFolder(DriveFolder parent, MetadataChangeSet changeSet) {
        return Tasks.call(() -> new DriveFolder(create(parent, changeSet, null)));
    }

    public Task<DriveFile> createFile(DriveFolder parent, MetadataChangeSet changeSet, DriveContents contents) {
        return Tasks.call(() -> new DriveFile(create(parent, changeSet, contents)));
    }

    public Task<MetadataBuffer> queryChildren(DriveFolder folder, Query query) {
        return Tasks.call(() -> {
            List<Metadata> children = new ArrayList<>();
            File[] files = folder.getDriveId().file.listFiles(File::isDirectory);
            if (files != null) {
                for (File child : files) {
                    Metadata metadata = Metadata.read(new DriveId(child));
                    if (query.matches(metadata))
                        children.add(metadata);
                }
            }
            return new MetadataBuffer(children);
        });
    }

    public Task<Metadata> updateMetadata(DriveResource resource, MetadataChangeSet changeSet) {
        return Tasks.call(() -> {
            Metadata metadata = Metadata.read(resource.getDriveId());
            metadata.update(changeSet);
            metadata.write();
            return metadata;
        });
    }

    public Task<Void> delete(DriveResource resource) {
        return Tasks.call(() -> {
            if (!deleteAll(resource.getDriveId().file))
                throw new IOException("Unable to delete " + resource.getDriveId().encodeToString());
            return null;
        });
    }

    private DriveId create(DriveFolder parent, MetadataChangeSet changeSet, DriveContents contents) throws IOException {
        // mkdirs also creates a missing parent, so creating under a deleted DriveFolder brings
        // that folder back, where the Drive API fails the task instead.
        File file = new File(parent.getDriveId().file, UUID.randomUUID().toString());
        if (!file.mkdirs())
            throw new IOException("Unable to create " + file);
        DriveId driveId = new DriveId(file);
        Metadata metadata = new Metadata(driveId);
        metadata.update(changeSet);
        metadata.write();
        if (contents != null) {
            try (OutputStream out = new FileOutputStream(new File(file, Metadata.CONTENTS))) {
                contents.getBytes().writeTo(out);
            }
        }
        return driveId;
    }

    private static boolean deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                deleteAll(child);
        }
        return file.delete();
    }
}
