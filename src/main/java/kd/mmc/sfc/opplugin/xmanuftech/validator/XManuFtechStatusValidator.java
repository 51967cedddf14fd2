/*
 * Checks each change bill's operation rows against the current state of the operation plan rows
 * and production order rows they reference, adding an error for each row that fails. The first
 * pass collects the referenced operation-plan entry ids and order entry ids from every bill, so
 * QueryOrderUtil is queried once per kind for the whole batch rather than once per row. The second
 * pass walks the same rows again and looks each reference up in the returned maps, which are keyed
 * by entry id. Nothing is checked when the operation option carries isFromAudit set to "true".
 */
package kd.mmc.sfc.opplugin.xmanuftech.validator;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.mmc.sfc.common.utils.QueryOrderUtil;

public class XManuFtechStatusValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Any value other than the exact string "true", including the "false" default used when
        // the variable is absent, lets validation run.
        String isFromAudit = this.getOption().getVariableValue("isFromAudit", "false");
        if("true".equals(isFromAudit)){
            return;
        }

        Set<Long> orderEntryIds = new HashSet<>(16);
        Set<Long> oprEntryIds = new HashSet<>(16);
        // These are the operation statuses accepted for a referenced operation plan row; any other
        // status, or the invalid flag being set, produces an error.
        Set<String> status = Sets.newHashSet("A", "B", "C", "D");

        for(int i = 0; i<this.dataEntities.length; i++){
            DynamicObject object = this.dataEntities[i].getDataEntity();
            DynamicObjectCollection oprEntryEntity = object.getDynamicObjectCollection("oprentryentity");
            // Rows without a reference are filtered out before the id is read, so unlinked rows
            // add nothing, and the sets merge ids shared by several bills into one query.
            oprEntryIds.addAll(
                    oprEntryEntity.stream().filter(x -> x.getDynamicObject("oprentryid") != null)
                            .map(x -> x.getDynamicObject("oprentryid").getLong("id"))
                            .collect(Collectors.toSet()));

            orderEntryIds.addAll(
                    oprEntryEntity.stream().filter(x -> x.getDynamicObject("oprorderentryid") != null)
                            .map(x -> x.getDynamicObject("oprorderentryid").getLong("id"))
                            .collect(Collectors.toSet()));
        }
        // If a referenced id is missing from a returned map, the second pass skips that check for
        // the row without adding an error.
        Map<Long,Map<String, Object>> orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
        Map<Long,Map<String, Object>> manftechByEntryId = QueryOrderUtil.getManftechByEntryId(oprEntryIds);

        for(int i = 0; i<this.dataEntities.length; i++){
            DynamicObject object = this.dataEntities[i].getDataEntity();
            DynamicObjectCollection oprEntryEntity = object.getDynamicObjectCollection("oprentryentity");
            for (DynamicObject row : oprEntryEntity) {
                DynamicObject oprEntryEntry = row.getDynamicObject("oprentryid");
                // This template has three slots: the bill number, the row seq and the text of the
                // specific failure.
                String rowMessage = ResManager.loadKDString("工序计划变更单%1$s第%2$s行分录对应的%3$s","XManuFtechStatusValidator_0","mmc-sfc-opplugin",new Object[0]);

                if (oprEntryEntry != null) {
                    Map<String, Object>  oprMap= manftechByEntryId.get(oprEntryEntry.getLong("id"));
                    if(oprMap != null){
                        // Both conditions share one message: a row in status B with the invalid
                        // flag true fails, and so does a row that is not invalid but has a status
                        // outside A to D.
                        if((Boolean)oprMap.get("oprentryentity.oprinvalid")||!status.contains(oprMap.get("oprentryentity.oprstatus"))){
                            String oprStatusMessage = ResManager.loadKDString("工序计划行，不满足工序状态等于创建/计划/计划确认/下达，非作废。","XManuFtechStatusValidator_3","mmc-sfc-opplugin",new Object[0]);
                            this.addErrorMessage(this.dataEntities[i], String.format(rowMessage, object.getString("billno"), row.getString("seq"), oprStatusMessage));
                        }

                        // This check runs independently of the status check above, so a row with
                        // change type C whose plan row is in status D gets a second, separate
                        // error naming the operation sequence and operation number.
                        if ("C".equals(row.getString("oprchangetype")) &&
                                "D".equals(oprMap.get("oprentryentity.oprstatus"))) {
                            String deleteMessage = ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]为下达不支持删除变更。","XManuFtechStatusValidator_4","mmc-sfc-opplugin",new Object[0]);
                            this.addErrorMessage(this.dataEntities[i],
                                    String.format(deleteMessage, row.getString("oprparent"), row.getString("oprno")));
                        }
                    }
                }
                // 取变更单分录对应的行，如果行为生产工单则判断状态：计划状态= 下达 & 业务状态为 正常
                DynamicObject orderEntryEntry = row.getDynamicObject("oprorderentryid");
                if (orderEntryEntry != null) {
                    Map<String, Object>  orderMap = orderByEntryId.get(orderEntryEntry.getLong("id"));
                    if (orderMap != null) {
                        // An order row passes only when its business status is exactly A and its
                        // plan status is exactly C; either mismatch, or a missing value, raises
                        // the error.
                        if(!"A".equals(orderMap.get("treeentryentity.bizstatus"))
                                ||!"C".equals(orderMap.get("treeentryentity.planstatus"))){
                            String orderStatusMessage = ResManager.loadKDString("生产工单行，不满足计划状态等于下达或业务状态等于正常。","XManuFtechStatusValidator_5","mmc-sfc-opplugin",new Object[0]);
                            this.addErrorMessage(this.dataEntities[i], String.format(rowMessage, object.getString("billno"), row.getString("seq"), orderStatusMessage));
                        }
                    }
                }
            }
        }
    }

}
