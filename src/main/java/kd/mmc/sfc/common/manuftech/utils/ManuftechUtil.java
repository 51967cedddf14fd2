package kd.mmc.sfc.common.manuftech.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Plan (sfc_manftech) helpers: the outsourcing request push and the downstream bills of plan
 * rows.
 */
public class ManuftechUtil {

    // 委外申请单
    private static final String OM_APPLY = "pm_om_purapplybill";

    /**
     * Pushes the selected outsourced (machiningtype 1002) rows of entryKey of the plans to
     * outsourcing requests (pm_om_purapplybill) and saves them with billstatus = billStatus
     * (unchanged when blank). Rows that already have a request are left out. A failed push
     * saves nothing.
     */
    public static void autoPushOmApply(DynamicObject[] plans, String billStatus, String entryKey, Set<Object> entryIds) {
        if (plans == null || plans.length == 0 || entryIds == null || entryIds.isEmpty()) {
            return;
        }
        Set<Long> ids = toLongSet(entryIds);
        // 已下推委外申请的工序
        Set<Long> pushed = new HashSet<>(16);
        QFilter filter = new QFilter(entryKey + ".srcbillentryid", "in", ids);
        for (DynamicObject apply : BusinessDataServiceHelper.load(OM_APPLY, "id," + entryKey + ".srcbillentryid", new QFilter[]{filter})) {
            apply.getDynamicObjectCollection(entryKey).forEach(x -> pushed.add(x.getLong("srcbillentryid")));
        }
        List<ListSelectedRow> rows = new ArrayList<>();
        for (DynamicObject plan : plans) {
            for (DynamicObject row : plan.getDynamicObjectCollection(entryKey)) {
                Long rowId = toLong(row.getPkValue());
                if (ids.contains(rowId) && !pushed.contains(rowId) && "1002".equals(row.getString("machiningtype"))) {
                    ListSelectedRow selectedRow = new ListSelectedRow(plan.getPkValue());
                    selectedRow.setEntryEntityKey(entryKey);
                    selectedRow.setEntryPrimaryKeyValue(row.getPkValue());
                    rows.add(selectedRow);
                }
            }
        }
        if (rows.isEmpty()) {
            return;
        }
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(CheckUtil.getDynamicObjectTypeName(plans[0]));
        pushArgs.setTargetEntityNumber(OM_APPLY);
        pushArgs.setSelectedRows(rows);
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        if (!result.isSuccess() || result.getTargetDataEntities().isEmpty()) {
            return;
        }
        DynamicObject[] targets = result.getTargetDataEntities().toArray(new DynamicObject[0]);
        if (StringUtils.isNotBlank(billStatus)) {
            for (DynamicObject target : targets) {
                target.set("billstatus", billStatus);
            }
        }
        SaveServiceHelper.save(targets);
    }

    /**
     * Internal-coop orders made from plan rows: order row id (treeentryentity) to the plan row
     * id it was made from (treeentryentity.srcbillentryid), for the given plan rows.
     */
    public static Map<Long, Long> getEntrustedOrderByOprEntryId(Set<Long> oprEntryIds, String entity) {
        Map<Long, Long> result = new HashMap<>(16);
        Set<Long> ids = toLongSet(oprEntryIds);
        if (ids.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("treeentryentity.srcbillentryid", "in", ids);
        DynamicObject[] orders = BusinessDataServiceHelper.load(entity, "id,treeentryentity.id,treeentryentity.srcbillentryid",
                new QFilter[]{filter});
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("treeentryentity")) {
                Long srcEntryId = toLong(row.get("srcbillentryid"));
                if (srcEntryId != null && ids.contains(srcEntryId)) {
                    result.put(toLong(row.getPkValue()), srcEntryId);
                }
            }
        }
        return result;
    }

    /**
     * Audited (billstatus C) transfer bills whose rows cite the plan rows, as transfer out row
     * (outentryentity.outprocessid) or transfer in row (inentryentity.inprocessid): transfer
     * bill row id to the plan row id it cites.
     */
    public static Map<Long, Long> getProTransferBillByOprEntryId(Set<Long> oprEntryIds, String entity) {
        Map<Long, Long> result = new HashMap<>(16);
        Set<Long> ids = toLongSet(oprEntryIds);
        if (ids.isEmpty()) {
            return result;
        }
        collectTransferRows(entity, "outentryentity", "outprocessid", ids, result);
        collectTransferRows(entity, "inentryentity", "inprocessid", ids, result);
        return result;
    }

    private static void collectTransferRows(String entity, String entryKey, String field, Set<Long> ids, Map<Long, Long> result) {
        QFilter filter = new QFilter(entryKey + "." + field, "in", ids);
        QFilter filter1 = new QFilter("billstatus", "=", "C");
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id," + entryKey + ".id," + entryKey + "." + field,
                new QFilter[]{filter, filter1});
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                Long oprEntryId = toLong(row.get(field));
                if (oprEntryId != null && ids.contains(oprEntryId)) {
                    result.put(toLong(row.getPkValue()), oprEntryId);
                }
            }
        }
    }

    private static Set<Long> toLongSet(Set<?> values) {
        Set<Long> result = new HashSet<>(16);
        if (values != null) {
            for (Object value : values) {
                Long id = toLong(value);
                if (id != null) {
                    result.add(id);
                }
            }
        }
        return result;
    }

    private static Long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? null : Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
