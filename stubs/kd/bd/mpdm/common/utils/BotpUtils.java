// Small working replacement of another app's class for this project: finds the downstream bills of
// source entry rows by the source marks (srcbillentity, srcbillentryid) their rows carry.
package kd.bd.mpdm.common.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;

public class BotpUtils {

    /**
     * Entry id to the entity names of stored bills having a row (in any entry, at any depth) whose
     * srcbillentryid is that entry id and whose srcbillentity, where set, is the source entity.
     * Entry ids without downstream bills are left out.
     */
    public static Map<Long, Set<String>> findTargetBill(String srcEntity, String entryKey, Long[] billIds,
            Long[] entryIds, OperateOption option) {
        Map<Long, Set<String>> result = new HashMap<>(16);
        Set<Long> wanted = new HashSet<>(Arrays.asList(entryIds));
        for (String entity : DataStore.entityNames()) {
            for (DynamicObject bill : DataStore.all(entity)) {
                collect(bill, srcEntity, wanted, entity, result);
            }
        }
        return result;
    }

    private static void collect(DynamicObject object, String srcEntity, Set<Long> wanted, String entity,
            Map<Long, Set<String>> result) {
        for (Object value : object.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    long srcEntryId = row.getLong("srcbillentryid");
                    String srcBillEntity = row.getString("srcbillentity");
                    if (wanted.contains(srcEntryId) && (srcBillEntity == null || srcBillEntity.equals(srcEntity))) {
                        result.computeIfAbsent(srcEntryId, k -> new HashSet<>()).add(entity);
                    }
                    collect(row, srcEntity, wanted, entity, result);
                }
            }
        }
    }
}
