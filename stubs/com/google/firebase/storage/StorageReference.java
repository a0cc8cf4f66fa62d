// Stand-in for Firebase Storage's StorageReference (not served here): a path under the storage
// folder; transfers are done at once, their listeners are told on the main thread.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Objects are local files, so each put and get copies on the calling thread, unlike Firebase,
 * which transfers in the background.
 */
public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder b = new StringBuilder(path);
        for (String s : pathString.split("/")) {
            if (s.isEmpty()) continue;
            if (b.length() > 0) b.append('/');
            b.append(s);
        }
        return new StorageReference(b.toString());
    }

    public String getPath() {
        return "/" + path;
    }

    private File file() {
        return new File(FirebaseStorage.folder(), path);
    }

    public UploadTask putBytes(byte[] bytes) {
        UploadTask task = new UploadTask();
        try {
            copy(new ByteArrayInputStream(bytes), file());
            task.finish(new UploadTask.TaskSnapshot(bytes.length), null);
        } catch (IOException e) {
            task.finish(new UploadTask.TaskSnapshot(0), e);
        }
        return task;
    }

    /** A file Uri, as the app passes; the metadata is not kept (nothing reads it back). */
    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        UploadTask task = new UploadTask();
        try {
            // The Uri is opened as a plain file path, so a content Uri fails here, while Firebase
            // reads it through the content resolver.
            task.finish(new UploadTask.TaskSnapshot(copy(new FileInputStream(uri.getPath()), file())), null);
        } catch (IOException e) {
            task.finish(new UploadTask.TaskSnapshot(0), e);
        }
        return task;
    }

    public FileDownloadTask getFile(File destinationFile) {
        FileDownloadTask task = new FileDownloadTask();
        long total = file().length();
        try {
            long n = copy(new FileInputStream(file()), destinationFile);
            task.finish(new FileDownloadTask.TaskSnapshot(n, total), null);
        } catch (IOException e) {
            task.finish(new FileDownloadTask.TaskSnapshot(0, total), e);
        }
        return task;
    }

    /** A file Uri, which Glide and Picasso load; fails when nothing is stored at this path. */
    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> result = new TaskCompletionSource<>();
        if (file().isFile()) result.setResult(Uri.fromFile(file()));
        else result.setException(new FileNotFoundException("Object does not exist at location " + getPath()));
        return result.getTask();
    }

    private static long copy(InputStream in, File to) throws IOException {
        to.getAbsoluteFile().getParentFile().mkdirs();
        long n = 0;
        try (InputStream i = in; OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            for (int r; (r = i.read(buf)) > 0; n += r) out.write(buf, 0, r);
        }
        return n;
    }
}
