// Stand-in for Firebase Realtime Database's Query (not served here): ordering, filters and
// listeners over the in-memory tree; listeners are called on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    final String path;
    /**
     * A query with no order call also orders by key here, where Firebase orders by priority.
     */
    private String orderBy;          // child name; null orders by key
    private boolean hasEqual, hasEnd;
    private Object equal, end;
    private int limitLast;           // 0: no limit

    Query(String path) {
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(path);
        q.orderBy = orderBy;
        q.hasEqual = hasEqual;
        q.equal = equal;
        q.hasEnd = hasEnd;
        q.end = end;
        q.limitLast = limitLast;
        return q;
    }

    /**
     * A second order call just replaces the first here; Firebase throws IllegalArgumentException.
     */
    public Query orderByChild(String child) {
        Query q = copy();
        q.orderBy = child;
        return q;
    }

    public Query orderByKey() {
        Query q = copy();
        q.orderBy = null;
        return q;
    }

    public Query equalTo(String value) {
        return equal(value);
    }

    public Query equalTo(boolean value) {
        return equal(value);
    }

    private Query equal(Object value) {
        Query q = copy();
        q.hasEqual = true;
        q.equal = value;
        return q;
    }

    public Query endAt(String value) {
        Query q = copy();
        q.hasEnd = true;
        q.end = value;
        return q;
    }

    /**
     * A limit of zero or less means no limit here, where Firebase throws IllegalArgumentException.
     */
    public Query limitToLast(int limit) {
        Query q = copy();
        q.limitLast = limit;
        return q;
    }

    /** Everything is local already. */
    public void keepSynced(boolean keepSynced) {
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot now = snapshot();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(now);
            }
        });
    }

    public ValueEventListener addValueEventListener(final ValueEventListener listener) {
        synchronized (FirebaseDatabase.lock) {
            final Registration r = new Registration(this, listener, null);
            final DataSnapshot now = snapshot();
            r.last = now;
            FirebaseDatabase.registrations.add(r);
            post(new Runnable() {
                @Override
                public void run() {
                    if (!r.removed) listener.onDataChange(now);
                }
            });
        }
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        synchronized (FirebaseDatabase.lock) {
            Registration r = new Registration(this, null, listener);
            r.last = new DataSnapshot(null, null);
            FirebaseDatabase.registrations.add(r);
            r.update();
        }
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        remove(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        remove(listener);
    }

    /** Drops every registration of the given value or child listener. */
    private static void remove(Object listener) {
        // Registrations of this listener on every path and query are dropped, not just those at
        // this location as in Firebase.
        synchronized (FirebaseDatabase.lock) {
            for (Registration r : new ArrayList<>(FirebaseDatabase.registrations)) {
                if (listener != null && (r.value == listener || r.child == listener)) {
                    r.removed = true;
                    FirebaseDatabase.registrations.remove(r);
                }
            }
        }
    }

    /** The data this query selects now; children in query order. */
    DataSnapshot snapshot() {
        Object node = FirebaseDatabase.node(path);
        String[] segs = FirebaseDatabase.segments(path);
        String key = segs.length == 0 ? null : segs[segs.length - 1];
        if (!(node instanceof Map) || (orderBy == null && !hasEqual && !hasEnd && limitLast == 0)) {
            return new DataSnapshot(key, node);
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) node).entrySet());
        if (orderBy != null) {
            Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    int c = compareValues(childOf(a.getValue()), childOf(b.getValue()));
                    return c != 0 ? c : FirebaseDatabase.KEY_ORDER.compare(a.getKey(), b.getKey());
                }
            });
        }
        List<Map.Entry<String, Object>> selected = new ArrayList<>();
        for (Map.Entry<String, Object> e : children) {
            if (hasEqual && compareToBound(e, equal) != 0) continue;
            if (hasEnd && compareToBound(e, end) > 0) continue;
            selected.add(e);
        }
        if (limitLast > 0 && selected.size() > limitLast) {
            selected = selected.subList(selected.size() - limitLast, selected.size());
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : selected) result.put(e.getKey(), e.getValue());
        return new DataSnapshot(key, result.isEmpty() ? null : result);
    }

    private Object childOf(Object node) {
        return node instanceof Map ? ((Map) node).get(orderBy) : null;
    }

    private int compareToBound(Map.Entry<String, Object> e, Object bound) {
        if (orderBy == null) return FirebaseDatabase.KEY_ORDER.compare(e.getKey(), (String) bound);
        return compareValues(childOf(e.getValue()), bound);
    }

    /** Firebase value order: null, false, true, numbers, strings, nodes. */
    private static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return ra - rb;
        if (ra == 1) return ((Boolean) a).compareTo((Boolean) b);
        if (ra == 2) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (ra == 3) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof String) return 3;
        return 4;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** A value or child listener kept until removed; last is the data it was last told about. */
    static class Registration {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        DataSnapshot last;
        boolean removed;

        Registration(Query query, ValueEventListener value, ChildEventListener child) {
            this.query = query;
            this.value = value;
            this.child = child;
        }

        /** Called under the lock after every write: posts the events for what changed. */
        void update() {
            final DataSnapshot now = query.snapshot();
            final DataSnapshot before = last;
            last = now;
            if (value != null) {
                if (equal(before.value, now.value)) return;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (!removed) value.onDataChange(now);
                    }
                });
                return;
            }
            // onChildMoved is never called here, unlike Firebase, which calls it when a change
            // moves a child in the query order.
            Map<String, Object> old = children(before), cur = children(now);
            for (final String k : old.keySet()) {
                if (!cur.containsKey(k)) {
                    final DataSnapshot gone = new DataSnapshot(k, old.get(k));
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (!removed) child.onChildRemoved(gone);
                        }
                    });
                }
            }
            String previous = null;
            for (final String k : cur.keySet()) {
                final String prev = previous;
                final DataSnapshot s = new DataSnapshot(k, cur.get(k));
                if (!old.containsKey(k)) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (!removed) child.onChildAdded(s, prev);
                        }
                    });
                } else if (!equal(old.get(k), cur.get(k))) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (!removed) child.onChildChanged(s, prev);
                        }
                    });
                }
                previous = k;
            }
        }

        private static Map<String, Object> children(DataSnapshot s) {
            return s.value instanceof Map ? (Map<String, Object>) s.value : new LinkedHashMap<String, Object>();
        }

        private static boolean equal(Object a, Object b) {
            return a == null ? b == null : a.equals(b);
        }
    }
}
