// Stand-in for Firebase Realtime Database (not served here): in-memory tree, listeners answered on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    /** Integer keys first, in numeric order, then the other keys in string order. */
    private static final Comparator<String> KEY_ORDER = (a, b) -> {
        Long x = asInt(a), y = asInt(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };

    private static final class Registration {
        final String[] path;
        final ValueEventListener listener;
        Object last;

        Registration(String[] path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    /** null, a leaf (String, Long, Boolean, Double...) or a non-empty TreeMap of children. */
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long lastPushTime;
    private int pushCounter;

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    static String[] split(String path) {
        return Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }

    /**
     * Every write succeeds at once in memory and nothing is sent to a server, so no security rule
     * can reject it and onCancelled is never called.
     */
    synchronized void write(String[] path, Object value) {
        root = put(root, path, 0, normalize(value));
        for (Registration r : registrations) {
            Object now = read(r.path);
            if (!Objects.equals(now, r.last)) {
                r.last = copy(now);
                post(r, r.last);
            }
        }
    }

    synchronized void listen(String[] path, ValueEventListener listener) {
        Registration r = new Registration(path, listener);
        r.last = copy(read(path));
        registrations.add(r);
        post(r, r.last);
    }

    synchronized void unlisten(String[] path, ValueEventListener listener) {
        registrations.removeIf(r -> r.listener == listener && Arrays.equals(r.path, path));
    }

    /** A key that sorts after every key this process pushed before: time, then a counter, then random digits. */
    synchronized String pushKey() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        pushCounter = now == lastPushTime ? pushCounter + 1 : 0;
        lastPushTime = now;
        StringBuilder key = new StringBuilder(encode(now, 8)).append(encode(pushCounter, 4));
        for (int i = 0; i < 8; i++) key.append(DIGITS.charAt(random.nextInt(DIGITS.length())));
        return key.toString();
    }

    private void post(Registration r, Object data) {
        DataSnapshot snapshot = new DataSnapshot(r.path.length == 0 ? null : r.path[r.path.length - 1], data);
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean active;
            synchronized (this) {
                active = registrations.contains(r);
            }
            if (active) r.listener.onDataChange(snapshot);
        });
    }

    private Object read(String[] path) {
        Object node = root;
        for (String s : path) node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
        return node;
    }

    /** Returns the node after storing value at path[i..]; empty maps vanish, so empty parents go too. */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] path, int i, Object value) {
        if (i == path.length) return value;
        if (!(node instanceof TreeMap) && value == null) return node;
        TreeMap<String, Object> map = node instanceof TreeMap ? (TreeMap<String, Object>) node : new TreeMap<>(KEY_ORDER);
        Object child = put(map.get(path[i]), path, i + 1, value);
        if (child == null) map.remove(path[i]);
        else map.put(path[i], child);
        return map.isEmpty() ? null : map;
    }

    /** Converts a caller's value to the stored form: whole numbers as Long, maps as TreeMaps, no nulls. */
    private static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        // Lists and other objects are stored unchanged here, while the SDK turns lists into
        // indexed children and plain objects into maps of their properties.
        if (!(value instanceof Map)) return value;
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            Object child = normalize(e.getValue());
            if (child != null) map.put(String.valueOf(e.getKey()), child);
        }
        return map.isEmpty() ? null : map;
    }

    private static Object copy(Object node) {
        if (!(node instanceof TreeMap)) return node;
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) map.put((String) e.getKey(), copy(e.getValue()));
        return map;
    }

    private static Long asInt(String key) {
        if (!key.matches("0|-?[1-9][0-9]{0,9}")) return null;
        long n = Long.parseLong(key);
        return n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE ? n : null;
    }

    private static String encode(long n, int width) {
        char[] out = new char[width];
        for (int i = width - 1; i >= 0; i--, n /= DIGITS.length()) out[i] = DIGITS.charAt((int) (n % DIGITS.length()));
        return new String(out);
    }
}
