/*
 * Blocks the current operation on a change bill when any of its operation rows already has
 * downstream documents. Across all bills, it gathers the referenced plan ids, plan-row ids and
 * order-entry ids. It then loads the pom_mftstock records for those order entries.
 * BotpUtils.findTargetBill gives the downstream entity keys for each plan row and for each stock
 * entry, and the stock-entry keys are merged per order entry. Each row's combined keys are turned
 * into display names through entityMap. A row with any named key gets an error that gives the bill
 * number, the row seq, those names and the operation. The check is skipped when isFromAudit is
 * "true".
 */
package kd.mmc.sfc.opplugin.xmanuftech.validator;

import com.google.common.base.Joiner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.enums.OperateEnum;
import kd.bd.mpdm.common.utils.BotpUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 工序存在下游单据时不允许执行当前操作
 */
public class XManuFtechIsPushValidator extends AbstractValidator {
    @Override
    public void validate() {
        // The default is "false", so only an exact "true" turns the check off.
        String isFromAudit = this.getOption().getVariableValue("isFromAudit", "false");
        //单据审核不校验
        if ("true".equals(isFromAudit)) {
            return;
        }
        // The operation key is used only to name the blocked operation in the message, through
        // OperateEnum.
        String operate = this.getOperateKey();
        Set<Long> oprEntryIds = new HashSet<>(16);
        Set<Long> manFetchIds = new HashSet<>(16);
        Set<Long> orderEntryIds = new HashSet<>(16);
        Set<Long> mftStockEntryIds = new HashSet<>(16);
        // Only these seven entity keys are reported. Any other downstream key maps to null, is
        // dropped by skipNulls, and on its own raises no error.
        Map<String, String> entityMap = new HashMap<>(16);
        entityMap.put("sfc_processreportbill", ResManager.loadKDString("工序汇报单", "XManuFtechIsPushValidator_0", "mmc-sfc-opplugin"));
        entityMap.put("pom_mftorder", ResManager.loadKDString("受托工单", "XManuFtechIsPushValidator_1", "mmc-sfc-opplugin"));
        entityMap.put("sfc_protransferbill", ResManager.loadKDString("工序转移单", "XManuFtechIsPushValidator_2", "mmc-sfc-opplugin"));
        entityMap.put("pm_om_purorderbill", ResManager.loadKDString("委外订单", "XManuFtechIsPushValidator_3", "mmc-sfc-opplugin"));
        entityMap.put("im_mdc_mftproorder", ResManager.loadKDString("生产领料单", "XManuFtechIsPushValidator_4", "mmc-sfc-opplugin"));
        entityMap.put("im_mdc_mftreturnorder", ResManager.loadKDString("生产退料单", "XManuFtechIsPushValidator_5", "mmc-sfc-opplugin"));
        entityMap.put("im_mdc_mftfeedorder", ResManager.loadKDString("生产补料单", "XManuFtechIsPushValidator_6", "mmc-sfc-opplugin"));

        // One fresh option is shared by both downstream lookups below.
        OperateOption operateOption = OperateOption.create();
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject dataEntity = this.dataEntities[i].getDataEntity();
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("oprentryentity");
            // Plan-row ids; findTargetBill returns their downstream keys keyed by the same id.
            oprEntryIds.addAll(dynamicObjectCollection.stream().filter(x ->
                    x.getDynamicObject("oprentryid") != null).map(x ->
                    x.getDynamicObject("oprentryid").getLong("id")).collect(Collectors.toSet()));

            // Plan header ids go into the plan-row lookup together with the row ids.
            manFetchIds.addAll(dynamicObjectCollection.stream().filter(x ->
                    x.getDynamicObject("oprmanftechid") != null).map(x ->
                    x.getDynamicObject("oprmanftechid").getLong("id")).collect(Collectors.toSet()));

            // Order-entry ids link a row to pom_mftstock, whose downstream documents count against
            // the row through that order entry.
            orderEntryIds.addAll(dynamicObjectCollection.stream().filter(x ->
                    x.getDynamicObject("oprorderentryid") != null).map(x ->
                    x.getDynamicObject("oprorderentryid").getLong("id")).collect(Collectors.toSet()));
        }

        // The stock records are loaded with their stockentry ids so that their downstream
        // documents can be looked up in turn.
        DynamicObject[] load = BusinessDataServiceHelper.load("pom_mftstock", "id,orderentryid,stockentry.id",
                new QFilter[]{new QFilter("orderentryid", "in", orderEntryIds)});

        // Stock bill ids and their stockentry ids are passed together to the second lookup.
        Long[] mftStockIds = Arrays.stream(load).map(x -> x.getLong("id")).toArray(Long[]::new);
        for (int i = 0; i < load.length; i++) {
            // Stock entries of every loaded stock bill are pooled into one set for the single
            // lookup call.
            mftStockEntryIds.addAll(load[i].getDynamicObjectCollection("stockentry").stream().map(x -> x.getLong("id")).collect(Collectors.toSet()));
        }
        // 工序计划分录下推记录 [分录id，目标单据标识]
        Map<Long, Set<String>> targetBill = BotpUtils.findTargetBill("sfc_manftech", "oprentryentity", manFetchIds.toArray(new Long[manFetchIds.size()]),
                oprEntryIds.toArray(new Long[oprEntryIds.size()]), operateOption);

        // pom_mftstock 分录下推记录
        Map<Long, Set<String>> imTargetBill = BotpUtils.findTargetBill("pom_mftstock",
                "stockentry", mftStockIds,
                mftStockEntryIds.toArray(new Long[mftStockEntryIds.size()]), operateOption);

        // For each stock bill, this merges the downstream keys of all its stock entries under the
        // bill's order-entry id.
        Map<Long, Set<String>> result = new HashMap<>(16);
        for (int i = 0; i < load.length; i++) {
            DynamicObjectCollection stockEntry = load[i].getDynamicObjectCollection("stockentry");
            Set<String> set = new HashSet<>(16);
            for (DynamicObject object : stockEntry) {
                // Stock entries without downstream records add nothing, so a stock bill can map to
                // an empty set.
                if (CollectionUtils.isNotEmpty(imTargetBill.get(object.getLong("id")))) {
                    set.addAll(imTargetBill.get(object.getLong("id")));
                }
            }
            // The set is keyed by order-entry id so that change-bill rows can find it through
            // oprorderentryid.
            result.put(load[i].getDynamicObject("orderentryid").getLong("id"), set);
        }
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject dataEntity = this.dataEntities[i].getDataEntity();
            DynamicObjectCollection oprEntry = dataEntity.getDynamicObjectCollection("oprentryentity");
            for (DynamicObject dynamicObject : oprEntry) {
                // This is the per-row union of plan-row targets and stock targets; a row with
                // neither link stays empty and raises nothing.
                Set<String> entitys = new HashSet<>(16);
                if (dynamicObject.getDynamicObject("oprentryid") != null) {
                    Set<String> id = targetBill.get(dynamicObject.getDynamicObject("oprentryid").getLong("id"));
                    if (CollectionUtils.isNotEmpty(id)) {
                        entitys.addAll(id);
                    }

                }
                // A row can be blocked through either link, or both.
                if (dynamicObject.getDynamicObject("oprorderentryid") != null) {
                    Set<String> id = result.get(dynamicObject.getDynamicObject("oprorderentryid").getLong("id"));
                    if (CollectionUtils.isNotEmpty(id)) {
                        entitys.addAll(id);
                    }
                }
                if (CollectionUtils.isNotEmpty(entitys)) {
                    // Example: keys {sfc_processreportbill, pom_mftorder} join to the two display
                    // names separated by a comma. The order follows the HashSet and is not fixed.
                    String join = Joiner.on(",").skipNulls().join(entitys.stream().map(entityMap::get).collect(Collectors.toSet()));
                    // A row whose keys are all unnamed joins to an empty string and passes.
                    if (StringUtils.isNotBlank(join)) {
                        // One error is added per blocked row, so a bill can collect several
                        // messages.
                        this.addErrorMessage(this.dataEntities[i],
                                String.format(ResManager.loadKDString("工序计划变更单%1$s,第%2$s行工序存在下游单据%3$s,不允许%4$s。",
                                        "XManuFtechIsPushValidator_7", "mmc-sfc-opplugin"),
                                        dataEntity.getString("billno"),
                                        dynamicObject.getString("seq"),
                                        join,
                                        OperateEnum.getValue(operate)));
                    }
                }
            }
        }
    }


}
