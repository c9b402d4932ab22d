// Stand-in for Firebase Realtime Database (not served here): an immutable copy of one node's value.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {
    private final String key;
    /** A private copy: null, a leaf value, or a TreeMap of children (sorted by key). */
    private final Object data;

    DataSnapshot(String key, Object data) {
        this.key = key;
        this.data = data;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return data != null;
    }

    /** Returns null, a String, Long, Boolean, Double, or a HashMap of the children (nested HashMaps). */
    public Object getValue() {
        // Children keyed 0, 1, 2 still come back as a map here, while Firebase can return them as
        // a List.
        return toHashMaps(data);
    }

    public long getChildrenCount() {
        return data instanceof Map ? ((Map<?, ?>) data).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (data instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    public DataSnapshot child(String path) {
        String[] segments = FirebaseDatabase.split(path);
        Object node = data;
        for (String s : segments) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
        }
        return new DataSnapshot(segments.length == 0 ? key : segments[segments.length - 1], node);
    }

    private static Object toHashMaps(Object node) {
        if (!(node instanceof TreeMap)) return node;
        HashMap<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            copy.put((String) e.getKey(), toHashMaps(e.getValue()));
        }
        return copy;
    }
}
