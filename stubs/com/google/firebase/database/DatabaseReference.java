// Stand-in for Firebase Realtime Database's DatabaseReference (not served here): a path in the
// in-memory tree; writes are done at once and then reported to the listeners.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Random;

public class DatabaseReference extends Query {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long lastPushTime;
    private static final Random random = new Random();

    DatabaseReference(String path) {
        super(path);
    }

    static String join(String path, String child) {
        StringBuilder b = new StringBuilder(path);
        for (String s : child.split("/")) {
            if (s.isEmpty()) continue;
            if (b.length() > 0) b.append('/');
            b.append(s);
        }
        return b.toString();
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(join(path, pathString));
    }

    /** A new child whose key sorts after every key pushed before it (8 time characters, 12 random). */
    public DatabaseReference push() {
        StringBuilder key = new StringBuilder();
        synchronized (DatabaseReference.class) {
            long time = Math.max(System.currentTimeMillis(), lastPushTime + 1);
            lastPushTime = time;
            for (int i = 0; i < 8; i++) {
                key.insert(0, PUSH_CHARS.charAt((int) (time % 64)));
                time /= 64;
            }
            for (int i = 0; i < 12; i++) key.append(PUSH_CHARS.charAt(random.nextInt(64)));
        }
        return child(key.toString());
    }

    public String getKey() {
        String[] segs = FirebaseDatabase.segments(path);
        return segs.length == 0 ? null : segs[segs.length - 1];
    }

    /** Maps, lists, strings, numbers, booleans and app objects (bean rules); null removes. */
    public Task<Void> setValue(Object value) {
        FirebaseDatabase.write(path, Mapper.toTree(value));
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        done.setResult(null);
        return done.getTask();
    }
}
