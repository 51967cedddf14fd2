/*
 * Rejects a change bill when any of its operation rows references an operation plan entry that
 * another sfc_xmanftech bill also references, as returned by QueryOrderUtil. Entry ids from all
 * bills are gathered first so that a single query serves the whole batch. Each bill then removes
 * itself from the result before its rows are matched. Nothing is checked when the option variable
 * isFromAudit is "true".
 */
package kd.mmc.sfc.opplugin.xmanuftech.validator;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.mmc.sfc.common.utils.QueryOrderUtil;

import org.apache.commons.collections4.CollectionUtils;

public class XManuFtechValidator extends AbstractValidator {

    @Override
    public void validate() {
        String isFromAudit = this.getOption().getVariableValue("isFromAudit", "false");
        if("true".equals(isFromAudit)){
            return;
        }
        Set<Long> oprEntryIds = new HashSet<>(16);
        for(int i = 0; i<this.dataEntities.length; i++){
            DynamicObject object = this.dataEntities[i].getDataEntity();
            DynamicObjectCollection dynamicObjectCollection = object.getDynamicObjectCollection("oprentryentity");
            oprEntryIds.addAll(dynamicObjectCollection.stream()
                    .filter(x -> x.getDynamicObject("oprentryid") != null)
                    .map(x -> x.getDynamicObject("oprentryid").getLong("id"))
                    .collect(Collectors.toSet()));
        }
        List<Map<String, Object>> xmanuFetchByOprEntryId = QueryOrderUtil.getXmanuFetchByOprEntryId(oprEntryIds,"sfc_xmanftech");

        for(int i = 0; i<this.dataEntities.length; i++){
            DynamicObject object = this.dataEntities[i].getDataEntity();
            DynamicObjectCollection dynamicObjectCollection = object.getDynamicObjectCollection("oprentryentity");
            // Drops result maps whose id equals this bill's primary key, so a bill that is saved
            // again never conflicts with its own rows.
            List<Map<String, Object>> collect = xmanuFetchByOprEntryId.stream()
                    .filter(x -> !Objects.equals(x.get("id"), object.getPkValue()))
                    .collect(Collectors.toList());
            for (DynamicObject row : dynamicObjectCollection) {
                // A row matches when any value in a result map equals the referenced entry's key,
                // not one specific column; rows without a reference never match.
                List<Map<String, Object>> mapList = collect.stream().filter(x -> row.getDynamicObject("oprentryid") != null &&
                        x.containsValue(row.getDynamicObject("oprentryid").getPkValue())).collect(Collectors.toList());
                if(CollectionUtils.isNotEmpty(mapList)){
                    String conflictMessage = ResManager.loadKDString("第%s行对应的工序计划分录存在未审核的工序计划变更单。","XManuFtechValidator_0","mmc-sfc-opplugin",new Object[0]);
                    // One error is added per conflicting row, however many other bills match it.
                    this.addErrorMessage(this.dataEntities[i], String.format(conflictMessage, row.getString("seq")));
                }
            }
        }
    }

}
