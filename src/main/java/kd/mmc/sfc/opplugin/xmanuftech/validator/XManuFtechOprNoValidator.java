/*
 * Checks the operation rows of change bills against the plans they reference. The plan ids from
 * all bills are loaded once, with sequence, number, processing org and machining type. For each
 * row matched to its plan, an added row (type A) fails if its number already exists in the same
 * sequence of the plan. A row that is not type C and has machining type 1003 fails if another 1003
 * plan row has the same processing org. The check is skipped when isFromAudit is "true".
 */
package kd.mmc.sfc.opplugin.xmanuftech.validator;

import java.util.HashMap;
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

import org.apache.commons.collections4.CollectionUtils;

/**
 * desc: 校验新增工序的工序号不能与工序计划中同一工序序列下的工序号相同，
 *       且同一加工组织不能存在多道内协加工(1003)工序
 */
public class XManuFtechOprNoValidator extends AbstractValidator {
    @Override
    public void validate() {
        // The default is "false", so only an exact "true" turns this off.
        String isFromAudit = this.getOption().getVariableValue("isFromAudit", "false");
        if ("true".equals(isFromAudit)) {
            return;
        }
        // Plan ids are taken from every bill so that sfc_manftech is queried once.
        Set<Long> manFetchIds = new HashSet<>(16);
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject dataEntity = this.dataEntities[i].getDataEntity();
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("oprentryentity");
            manFetchIds.addAll(dynamicObjectCollection.stream().filter(x ->
                    x.getDynamicObject("oprmanftechid") != null).map(x ->
                    x.getDynamicObject("oprmanftechid").getLong("id")).collect(Collectors.toSet()));
        }
        DynamicObject[] manuFetch = BusinessDataServiceHelper.load("sfc_manftech",
                "id,org,oprentryentity.oprparent,oprentryentity.oprno,oprentryentity.oprorg,oprentryentity.machiningtype",
                new QFilter[]{new QFilter("id", "in", manFetchIds)});

        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject dataEntity = this.dataEntities[i].getDataEntity();
            DynamicObjectCollection oprEntry = dataEntity.getDynamicObjectCollection("oprentryentity");
            for (DynamicObject dynamicObject : oprEntry) {
                for (int j = 0; j < manuFetch.length; j++) {
                    DynamicObject manFtech = dynamicObject.getDynamicObject("oprmanftechid");
                    // Rows with no plan, or whose plan was not loaded, are not checked.
                    if (manFtech != null && Objects.equals(manuFetch[j].getPkValue(), manFtech.getPkValue())) {
                        //新增的工序
                        if ("A".equals(dynamicObject.getString("oprchangetype"))) {
                            //按工序序列分组工序计划的工序分录
                            Map<String, List<DynamicObject>> listMap = manuFetch[j].getDynamicObjectCollection(
                                    "oprentryentity").stream().collect(Collectors.groupingBy(x -> x.getString("oprparent")));
                            // These are the plan rows with the same oprparent string as this row.
                            // The result is null when the plan has no such sequence, so a new
                            // sequence never clashes.
                            List<DynamicObject> objects = listMap.get(dynamicObject.getString("oprparent"));
                            if (CollectionUtils.isNotEmpty(objects)) {
                                List<String> collect = objects.stream().map(x -> x.getString("oprno")).collect(Collectors.toList());
                                // Example: plan sequence 1 has numbers 10 and 20. An added row
                                // with sequence 1 and number 20 fails; one with number 30 passes.
                                // The numbers are compared as strings.
                                if (CollectionUtils.isNotEmpty(objects) && collect.contains(dynamicObject.getString("oprno"))) {
                                    this.addErrorMessage(this.dataEntities[i],
                                            String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]与工序计划%3$s的工序号相同。",
                                                    "XManuFtechOprNoValidator_0", "mmc-sfc-opplugin"),
                                                    dynamicObject.getString("oprparent"), dynamicObject.getString("oprno"),
                                                    manFtech.getString("billno")));
                                    // This skips the 1003 check against this plan, so the same row
                                    // does not get a second error from it.
                                    continue;
                                }
                            }
                        }

                        //判断加工组织是否有多个
                        if (!"C".equals(dynamicObject.getString("oprchangetype"))
                                && "1003".equals(dynamicObject.getString("machiningtype"))) {
                            //内协加工工序按加工组织分组
                            Map<DynamicObject, List<DynamicObject>> orgMap = manuFetch[j].getDynamicObjectCollection(
                                    "oprentryentity").stream().filter(x -> "1003".equals(x.getString("machiningtype")) && x.getDynamicObject("oprorg") != null
                                            && (dynamicObject.getDynamicObject("oprentryid") == null || !Objects.equals(x.getPkValue(), dynamicObject.getDynamicObject("oprentryid").getPkValue()))).collect(Collectors.groupingBy(x -> x.getDynamicObject("oprorg")));
                            // dataMap keeps the org groups that hold two or more rows once this
                            // row is added.
                            Map<DynamicObject, List<DynamicObject>> dataMap = new HashMap<>(16);
                            // The groups leave out plan rows without oprorg and the plan row that this
                            // row changes. The current row is appended to every 1003 group. A group
                            // with one other plan row reaches size 2 and counts as a conflict.
                            // Example: plan has one 1003 row in org X, this row adds a second.
                            orgMap.forEach((k, v) -> {
                                v.add(dynamicObject);
                                // Each group from groupingBy already has at least one plan row, so
                                // after the add every group has a size above 1 and goes into
                                // dataMap.
                                if (v.size() > 1) {
                                    dataMap.put(k, v);
                                }
                            });
                            // The error fires only when this row's own org is among the keys;
                            // groups for other orgs are ignored. The match relies on the map's key
                            // equality for the org objects.
                            if (dynamicObject.getDynamicObject("oprorg") != null &&
                                    dataMap.containsKey(dynamicObject.getDynamicObject("oprorg"))) {
                                // The message shows the org's number field; one message is added
                                // per matching plan.
                                this.addErrorMessage(this.dataEntities[i],
                                        String.format(ResManager.loadKDString("加工组织[%1$s]存在多道内协加工工序，请修改加工类型。",
                                                "XManuFtechOprNoValidator_1", "mmc-sfc-opplugin"),
                                                dynamicObject.getDynamicObject("oprorg").getString("number")));
                            }
                        }
                    }
                }
            }
        }
    }
}
