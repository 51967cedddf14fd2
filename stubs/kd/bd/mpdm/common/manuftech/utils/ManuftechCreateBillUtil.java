// Small working replacement of another app's class for this project: fills derived entries and
// fields of operation plan bills.
package kd.bd.mpdm.common.manuftech.utils;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ManuftechCreateBillUtil {

    /**
     * Adds one process group row (status A, modifier and modify time) for each process group of
     * the operation rows that has no row in groentryentity yet.
     */
    public static void setGroEntryEntityValue(DynamicObject bill, Date now, long userId) {
        DynamicObjectCollection groEntries = bill.getDynamicObjectCollection("groentryentity");
        Set<Long> known = new HashSet<>(16);
        for (DynamicObject groRow : groEntries) {
            known.add(groRow.getDynamicObject("groprocessgroup").getLong("id"));
        }
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        for (DynamicObject oprRow : bill.getDynamicObjectCollection("oprentryentity")) {
            DynamicObject group = oprRow.getDynamicObject("oprprocessgroup");
            if (group == null || !known.add(group.getLong("id"))) {
                continue;
            }
            DynamicObject groRow = groEntries.addNew();
            groRow.set("seq", groEntries.size());
            groRow.set("groprocessgroup", group);
            groRow.set("grogroupstatus", "A");
            groRow.set("gromodifier", user);
            groRow.set("gromodifytime", now);
        }
    }

    /**
     * Each operation row's accountingorg: the org object of the accounting org that data assigns
     * to the row's oprorg (null when none). Rows without oprorg are left as they are.
     */
    public static void setOprEntryAccountingOrgValue(DynamicObject bill, Map<Long, Object> data,
            Map<Object, DynamicObject> orgMap) {
        for (DynamicObject oprRow : bill.getDynamicObjectCollection("oprentryentity")) {
            if (oprRow.get("oprorg") != null) {
                oprRow.set("accountingorg", orgMap.get(data.get(oprRow.getDynamicObject("oprorg").getLong("id"))));
            }
        }
    }
}
