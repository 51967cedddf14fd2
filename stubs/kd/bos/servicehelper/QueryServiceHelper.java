// Stand-in for the host platform's flat query service over the in-memory store: one row per bill,
// or per row of the entry that the select list names; a reference gives its pk.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /**
     * The orderBys argument is ignored in this stub, so rows come in store order, unlike the
     * platform, which sorts the result by it.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        // Each select item is "path" or "path alias".
        Map<String, String> columns = new LinkedHashMap<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            columns.put(parts.length > 1 ? parts[1] : parts[0], parts[0]);
        }
        List<Row> rows = new ArrayList<>();
        for (DynamicObject bill : DataStore.all(entityName)) {
            String entry = columns.values().stream().map(p -> p.split("\\.")[0])
                    .filter(head -> bill.get(head) instanceof DynamicObjectCollection).findFirst().orElse(null);
            List<DynamicObject> entryRows = entry == null ? null : bill.getDynamicObjectCollection(entry);
            for (DynamicObject row : entryRows == null ? Collections.<DynamicObject>singletonList(null) : entryRows) {
                if (filters != null && !Arrays.stream(filters).allMatch(f -> f.test(bill, entry, row))) {
                    continue;
                }
                Map<String, Object> values = new LinkedHashMap<>();
                columns.forEach((alias, path) -> {
                    Object value = row != null && path.startsWith(entry + ".")
                            ? row.get(path.substring(entry.length() + 1)) : bill.get(path);
                    values.put(alias, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                });
                rows.add(new Row(values));
            }
        }
        return new DataSet(rows);
    }
}
