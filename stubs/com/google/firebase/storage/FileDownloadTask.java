// Stand-in for Firebase Storage's FileDownloadTask (not served here).
package com.google.firebase.storage;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    FileDownloadTask() {
    }

    public static class TaskSnapshot extends StorageTask.SnapshotBase {
        TaskSnapshot(long transferred, long total) {
            super(transferred, total);
        }
    }
}
