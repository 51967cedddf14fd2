package kd.mmc.sfc.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Look-ups of order rows, plan rows and change bills by entry id, as flat maps keyed by the
 * paths the validators read.
 */
public class QueryOrderUtil {

    /**
     * Production order rows (pom_mftorder.treeentryentity) by tree entry id. Never null; ids
     * that match no stored row are absent.
     */
    public static Map<Long, Map<String, Object>> getOrderByEntryId(Set<Long> entryIds) {
        return getOrderRows("pom_mftorder", entryIds);
    }

    /**
     * Maintenance order rows (pom_mroorder.treeentryentity) by tree entry id, same keys as
     * getOrderByEntryId.
     */
    public static Map<Long, Map<String, Object>> getMroOrderByEntryId(Set<Long> entryIds) {
        return getOrderRows("pom_mroorder", entryIds);
    }

    /**
     * Plan rows (sfc_manftech.oprentryentity) by row id: status, and the cancelled flag as a
     * Boolean that is never null.
     */
    public static Map<Long, Map<String, Object>> getManftechByEntryId(Set<Long> entryIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        QFilter filter = new QFilter("oprentryentity.id", "in", entryIds);
        DynamicObject[] plans = BusinessDataServiceHelper.load("sfc_manftech",
                "id,oprentryentity.id,oprentryentity.oprstatus,oprentryentity.oprinvalid",
                new QFilter[]{filter});
        for (DynamicObject plan : plans) {
            for (DynamicObject row : plan.getDynamicObjectCollection("oprentryentity")) {
                long rowId = row.getLong("id");
                if (!entryIds.contains(rowId)) {
                    continue;
                }
                Map<String, Object> map = new HashMap<>(4);
                map.put("oprentryentity.oprstatus", row.getString("oprstatus"));
                map.put("oprentryentity.oprinvalid", row.getBoolean("oprinvalid"));
                result.put(rowId, map);
            }
        }
        return result;
    }

    /**
     * Stored change bills of the given entity that are not audited (billstatus other than C) and
     * cite one of the plan rows: one map per citing row, holding the bill "id" and the cited
     * plan row id under "oprentryentity.oprentryid".
     */
    public static List<Map<String, Object>> getXmanuFetchByOprEntryId(Set<Long> oprEntryIds, String entity) {
        List<Map<String, Object>> result = new ArrayList<>();
        QFilter filter = new QFilter("oprentryentity.oprentryid", "in", oprEntryIds);
        QFilter filter1 = new QFilter("billstatus", "!=", "C");
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id,oprentryentity.oprentryid",
                new QFilter[]{filter, filter1});
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("oprentryentity")) {
                DynamicObject oprEntry = row.getDynamicObject("oprentryid");
                Object cited = oprEntry == null ? null : oprEntry.getPkValue();
                if (!oprEntryIds.contains(cited)) {
                    continue;
                }
                Map<String, Object> map = new HashMap<>(4);
                map.put("id", bill.getPkValue());
                map.put("oprentryentity.oprentryid", cited);
                result.add(map);
            }
        }
        return result;
    }

    /**
     * For the work center of an operation row (oprworkcenter): activity pk to that activity's
     * "basic quantity must be > 0" flag (bd_workcenter.activityentity.isbasicqtyrequired), from
     * the preloaded work centers. Empty when the row has none of them.
     */
    public static Map<Object, Boolean> queryWorkCenter(DynamicObject oprRow, Map<Object, DynamicObject> workCenters) {
        Map<Object, Boolean> result = new HashMap<>(16);
        DynamicObject workCenterRef = oprRow.getDynamicObject("oprworkcenter");
        DynamicObject workCenter = workCenterRef == null ? null : workCenters.get(workCenterRef.getPkValue());
        if (workCenter != null) {
            for (DynamicObject activityRow : workCenter.getDynamicObjectCollection("activityentity")) {
                DynamicObject activity = activityRow.getDynamicObject("activity");
                if (activity != null) {
                    result.put(activity.getPkValue(), activityRow.getBoolean("isbasicqtyrequired"));
                }
            }
        }
        return result;
    }

    // Order rows of pom_mftorder / pom_mroorder by tree entry id.
    private static Map<Long, Map<String, Object>> getOrderRows(String entity, Set<Long> entryIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        QFilter filter = new QFilter("treeentryentity.id", "in", entryIds);
        DynamicObject[] orders = BusinessDataServiceHelper.load(entity,
                "id,billno,billstatus,treeentryentity.id,treeentryentity.seq,treeentryentity.bizstatus,"
                        + "treeentryentity.planstatus,treeentryentity.taskstatus,treeentryentity.materielmasterid",
                new QFilter[]{filter});
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("treeentryentity")) {
                long rowId = row.getLong("id");
                if (!entryIds.contains(rowId)) {
                    continue;
                }
                Map<String, Object> map = new HashMap<>(16);
                map.put("billno", order.getString("billno"));
                map.put("billstatus", order.getString("billstatus"));
                map.put("treeentryentity.seq", row.getInt("seq"));
                map.put("treeentryentity.bizstatus", row.getString("bizstatus"));
                map.put("treeentryentity.planstatus", row.getString("planstatus"));
                map.put("treeentryentity.taskstatus", row.getString("taskstatus"));
                map.put("treeentryentity.materielmasterid", row.getLong("materielmasterid"));
                result.put(rowId, map);
            }
        }
        return result;
    }
}
