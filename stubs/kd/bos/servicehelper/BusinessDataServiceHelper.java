// Stand-in for the host platform's bill loading service, reading the in-memory store.
// The select lists are not applied: whole bills come back.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /**
     * Reading a field left out of selectProperties works here because the whole bill is returned,
     * while the platform throws for a property it did not load.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return DataStore.find(entityName, bill -> filters == null || Arrays.stream(filters).allMatch(f -> f.test(bill)))
                .toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        return Arrays.stream(pks).map(pk -> DataStore.get(type.getName(), pk)).filter(Objects::nonNull)
                .toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return DataStore.get(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return DataStore.get(entityName, pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return byPk(load(entityName, selectProperties, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byPk(load(pks, MetadataServiceHelper.getDataEntityType(entityName)));
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] bills) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            result.put(bill.getPkValue(), bill);
        }
        return result;
    }
}
