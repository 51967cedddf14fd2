/*
 * Reads the JSON scenario file named by the first argument, loads it into the in-memory host, runs
 * its single call and prints one JSON document holding the call's result and the bills stored
 * afterwards. load must run before run: it resets the data store and the metadata cache, registers
 * plug-ins, validators and convert plug-ins on the entity types, saves the bills and fills the SQL
 * tables. run picks an operation, a push or a business event by the call's keys, and storeToJson
 * reads the store only after the call, so the printed bills show what the call changed.
 */
package example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Plays the host: reads a scenario file, registers the plug-ins and validators it names on the
 * entity types, stores its bills, inserts its SQL rows, runs its one call (an operation, a push or
 * a business event) and prints the result and every stored bill as JSON.
 */
public class ScenarioRunner {

    public static void main(String[] args) throws Exception {
        JSONObject scenario = JSON.parseObject(Files.readString(Path.of(args[0])));
        load(scenario);
        // The true flag keeps insertion order, so "result" is printed before "store" and each part
        // keeps its own key order.
        JSONObject output = new JSONObject(true);
        output.put("result", run(scenario.getJSONObject("call")));
        output.put("store", storeToJson());
        System.out.println(JSON.toJSONString(output, SerializerFeature.PrettyFormat));
    }

    /** Registers the types, stores the data and inserts the SQL rows of a scenario. */
    public static void load(JSONObject scenario) {
        // Both resets come first, so calling load again for another scenario starts with no bills
        // and no earlier registrations.
        DataStore.reset();
        EntityMetadataCache.clear();
        JSONObject types = scenario.getJSONObject("types");
        // A scenario without "types" registers nothing; the same empty-set fallback is used for
        // "data".
        for (String entity : types == null ? Collections.<String>emptySet() : types.keySet()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            JSONObject registered = types.getJSONObject(entity);
            // Each section maps a key to an array of class names, and every name is registered
            // under that key; a missing section is skipped inside forEachClass.
            forEachClass(registered.getJSONObject("plugins"), type::registerPlugIn);
            forEachClass(registered.getJSONObject("validators"), type::registerValidator);
            forEachClass(registered.getJSONObject("convert"), type::registerConvertPlugIn);
        }
        JSONObject data = scenario.getJSONObject("data");
        for (String entity : data == null ? Collections.<String>emptySet() : data.keySet()) {
            for (Object bill : data.getJSONArray(entity)) {
                DataStore.save(toObject(EntityMetadataCache.getDataEntityType(entity), (JSONObject) bill));
            }
        }
        // The in-memory database is emptied; the next connection builds its tables again.
        DB.execute(DBRoute.of("scm"), "DROP ALL OBJECTS", new Object[0]);
        JSONArray sqlRows = scenario.getJSONArray("sql");
        // A scenario without "sql" inserts no rows.
        for (Object item : sqlRows == null ? new JSONArray() : sqlRows) {
            JSONObject row = ((JSONObject) item).getJSONObject("row");
            String table = ((JSONObject) item).getString("table");
            // The column list and the values both come from the same row object, so they line up;
            // for example {"a":1,"b":"x"} on table t becomes "insert into t (a,b) values (?,?)"
            // with [1,"x"].
            DB.execute(DBRoute.of("scm"), "insert into " + table + " (" + String.join(",", row.keySet()) + ") values ("
                    + String.join(",", Collections.nCopies(row.size(), "?")) + ")", row.values().toArray());
        }
    }

    /**
     * A null section does nothing; each value must be a JSON array of strings, otherwise the casts
     * throw ClassCastException.
     */
    private static void forEachClass(JSONObject byKey, java.util.function.BiConsumer<String, String> register) {
        if (byKey != null) {
            byKey.forEach((key, classes) -> ((JSONArray) classes).forEach(x -> register.accept(key, (String) x)));
        }
    }

    /** Runs the call: {"operation", "entity", "pks", "option"}, {"push": ...} or {"event": ...}. */
    public static JSONObject run(JSONObject call) {
        JSONObject out = new JSONObject(true);
        // The branch is chosen by key in a fixed order: "operation" wins over "push", and any call
        // with neither is treated as an event, so a missing "event" object fails with a
        // NullPointerException.
        if (call.containsKey("operation")) {
            OperateOption option = OperateOption.create();
            JSONObject variables = call.getJSONObject("option");
            if (variables != null) {
                // Strings are passed as they are and any other value as JSON text, so [1,2]
                // arrives as the variable "[1,2]".
                variables.forEach((k, v) -> option.setVariableValue(k, v instanceof String ? (String) v : JSON.toJSONString(v)));
            }
            // Every pk must be a JSON number and is widened to long, so 1 becomes 1L.
            OperationResult result = OperationServiceHelper.executeOperate(call.getString("operation"),
                    call.getString("entity"), call.getJSONArray("pks").stream().map(x -> ((Number) x).longValue()).toArray(), option);
            out.put("success", result.isSuccess());
            out.put("message", result.getMessage());
            out.put("successPkIds", result.getSuccessPkIds());
            List<JSONObject> errors = new ArrayList<>();
            // Errors and validation messages share one list, each with its pk, its level as text,
            // its title and its message.
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                JSONObject error = new JSONObject(true);
                error.put("pk", info.getPkValue());
                error.put("level", String.valueOf(info.getLevel()));
                error.put("title", info.getTitle());
                error.put("message", info.getMessage());
                errors.add(error);
            }
            out.put("errors", errors);
        } else if (call.containsKey("push")) {
            JSONObject push = call.getJSONObject("push");
            PushArgs args = new PushArgs();
            args.setSourceEntityNumber(push.getString("source"));
            args.setTargetEntityNumber(push.getString("target"));
            for (Object item : push.getJSONArray("rows")) {
                JSONObject selected = (JSONObject) item;
                // The "entry" key plays two roles: the push-level string names the entry, and each
                // row's number is that entry row's pk.
                ListSelectedRow row = new ListSelectedRow(selected.getLong("bill"));
                if (selected.containsKey("entry")) {
                    row.setEntryEntityKey(push.getString("entry"));
                    row.setEntryPrimaryKeyValue(selected.getLong("entry"));
                }
                args.getSelectedRows().add(row);
            }
            ConvertOperationResult result = ConvertServiceHelper.push(args);
            out.put("success", result.isSuccess());
            out.put("message", result.getMessage());
            JSONArray targets = new JSONArray();
            result.getTargetDataEntities().forEach(x -> targets.add(toJson(x)));
            out.put("targets", targets);
        } else {
            JSONObject event = call.getJSONObject("event");
            // The handler class is named by "handler"; whatever handleEvent returns is put under
            // "returned".
            IEventServicePlugin handler = MainEntityType.create(event.getString("handler"));
            out.put("returned", handler.handleEvent(new KDBizEvent(event.getLongValue("eventId"), event.getString("source"))));
        }
        return out;
    }

    /** A bill from JSON: objects are references, arrays are entries, "id" is a Long. */
    private static DynamicObject toObject(MainEntityType type, JSONObject json) {
        // Nested objects become references built without a type, arrays become entry rows, and
        // integers become Long; for example {"id":1,"org":{"id":2},"rows":[{"qty":3}]} gives id
        // 1L, org with id 2L, and one row with qty 3L.
        DynamicObject object = new DynamicObject(type);
        json.forEach((name, value) -> {
            if (value instanceof JSONObject) {
                object.set(name, toObject(null, (JSONObject) value));
            } else if (value instanceof JSONArray) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(name);
                for (Object row : (JSONArray) value) {
                    DynamicObject added = rows.addNew();
                    // Each row is first converted against the added row's own type, and its values
                    // are then copied into the row that belongs to the collection.
                    toObject(added.getDataEntityType(), (JSONObject) row).getValues().forEach(added::set);
                }
            } else {
                // Only Integer is widened, so 5 becomes 5L; other numbers and values are stored
                // unchanged.
                object.set(name, value instanceof Integer ? Long.valueOf((Integer) value) : value);
            }
        });
        return object;
    }

    /**
     * Works as the reverse of toObject for printing: entry collections become arrays, references
     * become nested objects and dates become text through DynamicObject.format.
     */
    private static JSONObject toJson(DynamicObject object) {
        JSONObject json = new JSONObject(true);
        for (Map.Entry<String, Object> entry : object.getValues().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                ((DynamicObjectCollection) value).forEach(x -> rows.add(toJson(x)));
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = toJson((DynamicObject) value);
            } else if (value instanceof Date) {
                value = DynamicObject.format((Date) value);
            }
            json.put(entry.getKey(), value);
        }
        return json;
    }

    private static JSONObject storeToJson() {
        JSONObject store = new JSONObject(true);
        // One array per entity name, listing every bill the store holds for it after the call.
        for (String entity : DataStore.entityNames()) {
            JSONArray bills = new JSONArray();
            DataStore.all(entity).forEach(x -> bills.add(toJson(x)));
            store.put(entity, bills);
        }
        return store;
    }
}
