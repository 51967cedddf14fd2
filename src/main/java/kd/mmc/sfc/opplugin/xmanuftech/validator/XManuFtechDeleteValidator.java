/*
 * Rejects a change bill when its delete rows (change type C) would remove every operation of a
 * process sequence in the referenced plan. It first gathers, across all bills, the plan-row ids
 * that delete rows point to. It then loads the sfc_manftech plans containing those rows, with only
 * their sequence and number fields. For each bill, it compares each sequence's plan-row count with
 * how many of those rows the same bill deletes. The whole check is skipped when the isFromAudit
 * option is "true".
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * desc: 工序计划变更单上删除变更的工序分录数量等于工序计划中该“工序序列”下的工序数量时，
 *       删除会清空该工序序列的工序分录，不允许通过工序计划变更单删除
 */
public class XManuFtechDeleteValidator extends AbstractValidator {
    @Override
    public void validate() {
        // The option defaults to "false", so the check runs unless the caller sets it to exactly
        // "true".
        String isFromAudit = this.getOption().getVariableValue("isFromAudit", "false");
        if ("true".equals(isFromAudit)) { //单据审核不校验
            return;
        }
        // Ids are gathered across all bills only so the plans load in one query. Deletions are
        // counted per bill below, so two bills that each delete half of a sequence both pass.
        Set<Long> oprEntryIds = new HashSet<>(16);

        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject dataEntity = this.dataEntities[i].getDataEntity();
            DynamicObjectCollection oprEntryEntity = dataEntity.getDynamicObjectCollection("oprentryentity");
            oprEntryIds.addAll(oprEntryEntity.stream().filter(x -> x.getDynamicObject("oprentryid") != null && "C".equals(x.getString("oprchangetype"))).map(x ->
                    x.getDynamicObject("oprentryid").getLong("id")).collect(Collectors.toSet()));
        }
        //查询删除变更的工序分录所在的工序计划
        DynamicObject[] manuFetch = BusinessDataServiceHelper.load("sfc_manftech",
                "id,oprentryentity.oprparent,oprentryentity.oprno",
                new QFilter[]{new QFilter("oprentryentity.id", "in", oprEntryIds)});

        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject dataEntity = this.dataEntities[i].getDataEntity();
            DynamicObjectCollection oprEntryEntity = dataEntity.getDynamicObjectCollection("oprentryentity");

            //删除工序分录id
            List<Long> deleteOprId = oprEntryEntity.stream().filter(x -> x.getDynamicObject("oprentryid") != null && "C". equals(x.getString("oprchangetype"))).map(x ->
                    x.getDynamicObject("oprentryid").getLong("id")).collect(Collectors.toList());

            // Each deleted (C) row is matched to its plan by oprmanftechid, and the plan's rows are
            // grouped by oprparent. A sequence whose plan rows are all deleted by this bill gives an
            // error.
            for (DynamicObject object : oprEntryEntity) {
                // manuFetch holds only plans that contain a deleted row, so rows pointing at any
                // other plan never match here.
                for (int j = 0; j < manuFetch.length; j++) {
                    DynamicObject manFtech = object.getDynamicObject("oprmanftechid");
                    if (manFtech != null && Objects.equals(manuFetch[j].getPkValue(), manFtech.getPkValue())) {
                        // The grouping is rebuilt for every matching row, and each group holds the
                        // plan rows of one sequence.
                        Map<String, List<DynamicObject>> listMap = manuFetch[j].getDynamicObjectCollection(
                                "oprentryentity").stream().collect(Collectors.groupingBy(x -> x.getString("oprparent")));
                        List<DynamicObject> objects = listMap.get(object.getString("oprparent"));

                        //删除的数量等于总的数量
                        if (objects != null && "C".equals(object.getString("oprchangetype")) && objects.stream().filter(x -> deleteOprId.contains(x.getLong("id"))).count() == objects.size()) {
                            // Example: sequence 10 has plan rows 101 and 102; when this bill
                            // deletes both, 2 of 2 rows are deleted, so each C row of sequence 10
                            // reports this error.
                            this.addErrorMessage(this.dataEntities[i],
                                    String.format(ResManager.loadKDString(
                                            "“工序序列”[%1$s]下工序[%2$s]删除会清空工序分录不支持删除变更。",
                                            "XManuFtechDeleteValidator_0", "mmc-sfc-opplugin"),
                                            object.getString("oprparent"), object.getString("oprno")));
                            // This stops scanning plans for the current row once it has reported.
                            // Later rows are still checked, so each such delete row gives its own
                            // message.
                            break;
                        }
                    }
                }
            }
        }
    }
}
