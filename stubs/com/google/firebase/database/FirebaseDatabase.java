// Stand-in for Firebase Realtime Database (not served here): one in-memory tree for the process,
// seeded from the JSON file that the system property stubs.firebase.seed names.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;

import com.google.firebase.functions.Backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class FirebaseDatabase {

    // Nodes are TreeMaps in KEY_ORDER and are never changed once built: a write copies the maps
    // along its path, so a snapshot can keep the node it was given.
    static final Object lock = new Object();
    private static Object root;
    private static FirebaseDatabase instance;
    private static Application app;
    static final List<Query.Registration> registrations = new ArrayList<>();

    /** Firebase key order: keys that are 32-bit integers first, by value, then the rest as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = intKey(a), ib = intKey(b);
            if (ia != null && ib != null) return ia.compareTo(ib);
            if (ia != null) return -1;
            if (ib != null) return 1;
            return a.compareTo(b);
        }
    };

    private FirebaseDatabase() {
    }

    /** The tree lives as long as the app's process (a new Application, as each Robolectric test makes, starts from the seed). */
    public static FirebaseDatabase getInstance() {
        synchronized (lock) {
            if (instance == null || app != ActivityThread.currentApplication()) {
                instance = new FirebaseDatabase();
                app = ActivityThread.currentApplication();
                root = seed();
                registrations.clear();
            }
            return instance;
        }
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(DatabaseReference.join("", path));
    }

    /** Plain value (Long, Double, String, Boolean, HashMap, List) at a path, or null; for the Backend stand-in. */
    public static Object read(String path) {
        return Mapper.plain(node(path));
    }

    static Object node(String path) {
        synchronized (lock) {
            getInstance();
            Object n = root;
            for (String s : segments(path)) {
                n = n instanceof Map ? ((Map) n).get(s) : null;
            }
            return n;
        }
    }

    /** Writes a tree value (null removes), lets the Backend keep its derived data, then tells the listeners. */
    static void write(String path, Object value) {
        synchronized (lock) {
            getInstance();
            root = set(root, segments(path), 0, value);
            Backend.afterWrite(path);
            for (Query.Registration r : new ArrayList<>(registrations)) {
                r.update();
            }
        }
    }

    private static Object set(Object node, String[] segs, int i, Object value) {
        if (i == segs.length) return value;
        TreeMap<String, Object> copy = node instanceof Map
                ? new TreeMap<>((SortedMap<String, Object>) node) : new TreeMap<String, Object>(KEY_ORDER);
        Object child = set(copy.get(segs[i]), segs, i + 1, value);
        if (child == null) copy.remove(segs[i]); else copy.put(segs[i], child);
        return copy.isEmpty() ? null : copy;
    }

    static String[] segments(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    static Integer intKey(String k) {
        if (!k.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long v = Long.parseLong(k);
        return v == (int) v ? (int) v : null;
    }

    /*
     * The seed file holds the tree as JSON. One convention keeps dates valid without data in
     * code: a negative number under a key "d" (a date in ms, as in ranking/users, redemption_feed,
     * point_history) means that many ms before the moment the seed is loaded.
     */
    private static Object seed() {
        String file = System.getProperty("stubs.firebase.seed");
        if (file == null) return null;
        try {
            String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
            return Mapper.toTree(fromJson(new JSONObject(text), null, System.currentTimeMillis()));
        } catch (Exception e) {
            throw new RuntimeException("stubs.firebase.seed: cannot read " + file, e);
        }
    }

    private static Object fromJson(Object json, String key, long now) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> it = ((JSONObject) json).keys(); it.hasNext(); ) {
                String k = it.next();
                map.put(k, fromJson(((JSONObject) json).get(k), k, now));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(fromJson(((JSONArray) json).get(i), null, now));
            return list;
        }
        if (json == JSONObject.NULL) return null;
        if ("d".equals(key) && json instanceof Number && ((Number) json).longValue() < 0) {
            return now + ((Number) json).longValue();
        }
        return json;
    }
}
