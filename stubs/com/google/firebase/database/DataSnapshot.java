// Stand-in for Firebase Realtime Database's DataSnapshot (not served here): an unchanging view
// of a tree value; children come in the order of the query that made it.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** Long, Double, String, Boolean, HashMap or List; null when there is no data. */
    public Object getValue() {
        return Mapper.plain(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return (T) Mapper.fromTree(value, valueType);
    }

    /** Never null; a path with "/" goes down several levels. */
    public DataSnapshot child(String path) {
        Object v = value;
        String k = key;
        for (String s : FirebaseDatabase.segments(DatabaseReference.join("", path))) {
            v = v instanceof Map ? ((Map) v).get(s) : null;
            k = s;
        }
        return new DataSnapshot(k, v);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> list = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                list.add(new DataSnapshot(e.getKey(), e.getValue()));
            }
        }
        return list;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map) value).size() : 0;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + getValue() + " }";
    }
}
