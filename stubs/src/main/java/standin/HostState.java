// The stand-in host's in-memory state beside the store: app and page caches (values as fastjson
// text), message queues, mutex and distributed locks, user settings, background tasks. Reset at boot.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HostState {
    private static final Map<String, Map<String, String>> CACHES = new ConcurrentHashMap<>();
    private static final Map<String, List<Object>> QUEUES = new ConcurrentHashMap<>();
    /** Held locks: key to the operation that holds it. */
    public static final Map<String, String> LOCKS = new ConcurrentHashMap<>();
    /** User settings: "userId/key" to value. */
    public static final Map<String, String> SETTINGS = new ConcurrentHashMap<>();
    /** Queues that refuse every message, as in an outage: a test adds the queue's name. */
    public static final Set<String> FAILING_QUEUES = ConcurrentHashMap.newKeySet();
    /** The queue of each publisher made and not closed yet. */
    public static final List<String> OPEN_PUBLISHERS = new CopyOnWriteArrayList<>();

    private HostState() {
    }

    public static void reset() {
        CACHES.clear();
        QUEUES.clear();
        LOCKS.clear();
        SETTINGS.clear();
        FAILING_QUEUES.clear();
        OPEN_PUBLISHERS.clear();
    }

    /** The entries of one cache region, values as fastjson text. */
    public static Map<String, String> cache(String region) {
        return CACHES.computeIfAbsent(region, key -> new ConcurrentHashMap<>());
    }

    /** The messages published to one queue, in order. */
    public static synchronized List<Object> queue(String queue) {
        return QUEUES.computeIfAbsent(queue, key -> new ArrayList<>());
    }

}
