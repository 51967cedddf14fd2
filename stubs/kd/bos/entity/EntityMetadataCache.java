// Stand-in for the host platform's metadata cache: one entity type per name.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, MainEntityType::new);
    }

    /** Forgets every type and its registrations. */
    public static void clear() {
        TYPES.clear();
    }
}
