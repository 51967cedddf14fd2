// Stand-in for the host platform's database of bills: an in-memory store of deep copies by entity.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataStore {

    private static final Map<String, Map<Object, DynamicObject>> BILLS = new LinkedHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(1_000_000L);

    /** Empties the store. */
    public static synchronized void reset() {
        BILLS.clear();
    }

    public static synchronized Collection<String> entityNames() {
        return new ArrayList<>(BILLS.keySet());
    }

    /** Copies of every stored bill of an entity. */
    public static synchronized List<DynamicObject> all(String entity) {
        return find(entity, x -> true);
    }

    public static synchronized List<DynamicObject> find(String entity, Predicate<DynamicObject> filter) {
        List<DynamicObject> result = new ArrayList<>();
        BILLS.getOrDefault(entity, Map.of()).values().stream().filter(filter).forEach(x -> result.add(x.copy()));
        return result;
    }

    public static synchronized DynamicObject get(String entity, Object pk) {
        DynamicObject bill = pk == null ? null : BILLS.getOrDefault(entity, Map.of()).get(toKey(pk));
        return bill == null ? null : bill.copy();
    }

    /** Stores a copy; the bill and its rows without an id get a new one, on the given object too. */
    public static synchronized void save(DynamicObject bill) {
        assignIds(bill);
        BILLS.computeIfAbsent(bill.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                .put(bill.getPkValue(), bill.copy());
    }

    public static synchronized void remove(String entity, Object pk) {
        BILLS.getOrDefault(entity, Map.of()).remove(toKey(pk));
    }

    private static Object toKey(Object pk) {
        return pk instanceof Number ? (Object) ((Number) pk).longValue() : Long.valueOf(pk.toString());
    }

    private static void assignIds(DynamicObject object) {
        Object id = object.getPkValue();
        if (id == null || Long.valueOf(0L).equals(id)) {
            object.set("id", NEXT_ID.incrementAndGet());
        } else {
            object.set("id", id);
            NEXT_ID.accumulateAndGet((Long) id, Math::max);
        }
        for (Object value : object.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(DataStore::assignIds);
            }
        }
    }
}
