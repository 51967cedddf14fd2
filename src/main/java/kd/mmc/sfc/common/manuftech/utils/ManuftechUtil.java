package kd.mmc.sfc.common.manuftech.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
     * Pushes the selected rows of entryKey of the plans (the caller selects the outsourced ones) to
     * outsourcing requests (pm_om_purapplybill) and saves them with billstatus = billStatus.
     * A failed push saves nothing.
     */
    public static void autoPushOmApply(DynamicObject[] plans, String billStatus, String entryKey, Set<Object> entryIds) {
        List<ListSelectedRow> rows = new ArrayList<>();
        for (DynamicObject plan : plans) {
            for (DynamicObject row : plan.getDynamicObjectCollection(entryKey)) {
                Object rowId = row.getPkValue();
                if (entryIds.contains(rowId)) {
                    ListSelectedRow selectedRow = new ListSelectedRow(plan.getPkValue());
                    selectedRow.setEntryEntityKey(entryKey);
                    selectedRow.setEntryPrimaryKeyValue(rowId);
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
        if (!result.isSuccess()) {
            return;
        }
        DynamicObject[] targets = result.getTargetDataEntities().toArray(new DynamicObject[0]);
        for (DynamicObject target : targets) {
            target.set("billstatus", billStatus);
        }
        SaveServiceHelper.save(targets);
    }

    /**
     * Internal-coop orders made from plan rows: order row id (treeentryentity) to the plan row
     * id it was made from (treeentryentity.srcbillentryid), for the given plan rows.
     */
    public static Map<Long, Long> getEntrustedOrderByOprEntryId(Set<Long> oprEntryIds, String entity) {
        Map<Long, Long> result = new HashMap<>(16);
        collectRows(entity, "treeentryentity", "srcbillentryid", oprEntryIds, result);
        return result;
    }

    /**
     * Audited (billstatus C) transfer bills whose rows cite the plan rows, as transfer out row
     * (outentryentity.outprocessid) or transfer in row (inentryentity.inprocessid): transfer
     * bill row id to the plan row id it cites.
     */
    public static Map<Long, Long> getProTransferBillByOprEntryId(Set<Long> oprEntryIds, String entity) {
        Map<Long, Long> result = new HashMap<>(16);
        QFilter audited = new QFilter("billstatus", "=", "C");
        collectRows(entity, "outentryentity", "outprocessid", oprEntryIds, result, audited);
        collectRows(entity, "inentryentity", "inprocessid", oprEntryIds, result, audited);
        return result;
    }

    // Row id of entryKey to the plan row id in field, for the rows citing one of ids.
    private static void collectRows(String entity, String entryKey, String field, Set<Long> ids, Map<Long, Long> result,
            QFilter... filters) {
        List<QFilter> all = new ArrayList<>(List.of(filters));
        all.add(new QFilter(entryKey + "." + field, "in", ids));
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id," + entryKey + ".id," + entryKey + "." + field,
                all.toArray(new QFilter[0]));
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                // srcbillentryid holds the id; outprocessid and inprocessid reference the plan row.
                Object value = row.get(field);
                long oprEntryId = value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : row.getLong(field);
                if (ids.contains(oprEntryId)) {
                    result.put(row.getLong("id"), oprEntryId);
                }
            }
        }
    }
}
