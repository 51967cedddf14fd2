/*
 * Checks process-technology change bills before the operation continues. Each broken rule adds an
 * error message to that bill's data entity, so checking goes on past the first failure. The single
 * validate method first gathers work-center primary keys from every bill's operation rows and
 * loads them in one batch. The per-bill checks that follow can then look up work centers without
 * more queries. For each bill it checks, in order, the header fields, the process-sequence rows,
 * the operation rows and each operation's planned-activity sub-rows. The whole pass is skipped
 * when the operation option isFromAudit is "true".
 */
package kd.mmc.sfc.opplugin.xmanuftech.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.query.helper.WorkcenterQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.mmc.sfc.common.utils.QueryOrderUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Runs as a platform validator: the framework fills dataEntities and the option before calling
 * validate, and addErrorMessage records each message against the given extended data entity.
 */
public class XManuFtechDataValidator extends AbstractValidator {

    @Override
    public void validate() {

        // The default of "false" applies when the option is absent, so only the exact string
        // "true" skips validation; any other value, such as "TRUE", runs every check.
        String isFromAudit = this.getOption().getVariableValue("isFromAudit", "false");
        if ("true".equals(isFromAudit)) {
            return;
        }

        // Filled from all bills before the per-bill loop so that work centers are fetched once;
        // the set turns a work center used on several rows or bills into one key.
        Set<Object> workCenterIds = new HashSet<>(16);
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            //操作
            DynamicObjectCollection collection = obj.getDynamicObjectCollection("oprentryentity");
            // Rows without a work center are filtered out before getPkValue, which would otherwise
            // be called on null; the second loop reports those rows as missing a work center.
            workCenterIds.addAll(collection.stream().filter(x -> x.getDynamicObject("oprworkcenter") != null)
                    .map((x) -> x.getDynamicObject("oprworkcenter").getPkValue()).collect(Collectors.toSet()));
        }
        // The map, keyed by work-center primary key, is shared by every operation row in the
        // second loop, where it is passed to QueryOrderUtil.queryWorkCenter.
        Map<Object, DynamicObject> workCenter = WorkcenterQueryHelper.getDataCacheBySet(workCenterIds);

        // Second pass over the same bills; each rule adds its own message, so one bill can collect
        // many errors and later bills are still checked after earlier ones fail.
        for (int i = 0; i < this.dataEntities.length; i++) {
            //基本信息
            DynamicObject dataEntity = this.dataEntities[i].getDataEntity();
            // Read once per bill and compared with each operation's processing organization in the
            // machining-type rule further down.
            DynamicObject orgObject = dataEntity.getDynamicObject("org");
            // isBlank treats a null, empty or whitespace-only bill number the same way.
            if (StringUtils.isBlank(dataEntity.getString("billno"))) {
                addErrorMessage(this.dataEntities[i], ResManager.loadKDString("“单据编号”不能为空。", "XManuFtechDataValidator_0", "mmc-sfc-opplugin", new Object[0]));
            }
            if (StringUtils.isBlank(dataEntity.getString("reason"))) {
                addErrorMessage(this.dataEntities[i], ResManager.loadKDString("“变更原因”不能为空。", "XManuFtechDataValidator_1", "mmc-sfc-opplugin", new Object[0]));
            }
            if (dataEntity.getDynamicObject("transactiontype") == null) {
                addErrorMessage(this.dataEntities[i], ResManager.loadKDString("“事务类型”不能为空。", "XManuFtechDataValidator_2", "mmc-sfc-opplugin", new Object[0]));
            }
            if (dataEntity.getDate("changedate") == null) {
                addErrorMessage(this.dataEntities[i], ResManager.loadKDString("“变更日期”不能为空。", "XManuFtechDataValidator_3", "mmc-sfc-opplugin", new Object[0]));
            }

            //工序序列
            DynamicObjectCollection proEntry = dataEntity.getDynamicObjectCollection("proentryentity");
            //工序列表
            DynamicObjectCollection oprEntry = dataEntity.getDynamicObjectCollection("oprentryentity");
            // CollectionUtils.isEmpty is true for both a null and an empty collection; an empty
            // sequence list is reported here, and the sequence loop below then has no rows to
            // visit.
            if (CollectionUtils.isEmpty(proEntry)) {
                addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”不能为空。", "XManuFtechDataValidator_4", "mmc-sfc-opplugin", new Object[0])));
            }
            if (CollectionUtils.isEmpty(oprEntry)) {
                addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序列表”不能为空。", "XManuFtechDataValidator_5", "mmc-sfc-opplugin", new Object[0])));
            }

            //加工组织为内协加工的工序不能存在多道
            Map<DynamicObject, List<DynamicObject>> orgMap =
                    oprEntry.stream().filter((x) -> "1003".equals(x.getString("machiningtype")) &&
                            x.getDynamicObject("oprorg") != null)
                            .collect(Collectors.groupingBy(
                                    x -> x.getDynamicObject("oprorg")));
            // orgMap groups the operation rows with machining type "1003", which the message below
            // calls internal cooperation, by processing organization, leaving out rows without
            // one; this map keeps only groups of two or more. Example: three such rows, two with
            // org X and one with org Y, give orgMap {X: 2 rows, Y: 1 row} and dataMap {X: 2 rows},
            // so one error naming X.
            Map<DynamicObject, List<DynamicObject>> dataMap = new HashMap<>(16);
            orgMap.forEach((k, v) -> {
                if (v.size() > 1) {
                    dataMap.put(k, v);
                }
            });

            // This is a copy of i that the lambda below can capture because it never changes.
            int rowIndex = i;
            // One message per organization, not per row; the organization's number fills %1$s in
            // the localized template.
            dataMap.forEach((k, v) -> {
                addErrorMessage(this.dataEntities[rowIndex], String.format(ResManager.loadKDString("加工组织[%1$s]存在多道内协加工工序，请修改加工类型。", "XManuFtechDataValidator_6", "mmc-sfc-opplugin", new Object[0]),
                        k == null ? "" : k.getString("number")));
            });

            // Each process-sequence row is checked for a name and for being referenced by at least
            // one operation, and, when it is not the main sequence, for its branch fields.
            for (DynamicObject object : proEntry) {
                //序列名称必填
                if (StringUtils.isBlank(object.getString("processseqname"))) {
                    addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列分录序列[%s],“序列名称”不能为空。", "XManuFtechDataValidator_7", "mmc-sfc-opplugin", new Object[0]), object.getString("processseq")));
                }
                //工序列表中已引用的工序序列
                Set<String> collect = oprEntry.stream().filter((x) -> StringUtils.isNotBlank(x.getString("oprparent"))).map((x) -> x.getString("oprparent")).collect(Collectors.toSet());
                // The set built above holds every non-blank oprparent among the operations, and a
                // sequence whose processseq is not in it has no operation. Example: operations
                // with oprparent "1", "1" and "2" give {"1", "2"}, so sequence "3" is reported.
                // The match is exact string equality.
                if (!collect.contains(object.getString("processseq"))) {
                    addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“工序序列”分录序列[%s],至少需要录入一条“工序”。", "XManuFtechDataValidator_8", "mmc-sfc-opplugin", new Object[0]), object.getString("processseq")));
                }

                // Only type "A" skips these checks, since the comment below treats every other
                // type as non-main; a null or blank type also counts as non-main.
                if (!"A".equals(object.getString("processseqtype"))) {
                    //非主序列，并行关系、转出工序、转入工序必须录入值
                    if (StringUtils.isBlank(object.getString("processrelation"))) {
                        addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”分录序列[%s],“并行关系”不能为空。", "XManuFtechDataValidator_9", "mmc-sfc-opplugin", new Object[0]), object.getString("processseq")));
                    }
                    if (StringUtils.isBlank(object.getString("processoutput"))) {
                        addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”分录序列[%s],“转出工序”不能为空。", "XManuFtechDataValidator_10", "mmc-sfc-opplugin", new Object[0]), object.getString("processseq")));
                    }
                    if (StringUtils.isBlank(object.getString("processinput"))) {
                        addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”分录序列[%s],“转入工序”不能为空。", "XManuFtechDataValidator_11", "mmc-sfc-opplugin", new Object[0]), object.getString("processseq")));
                    }
                    //并行序列，转入工序必须大于等于转出工序
                    if (NumberUtils.toInt(object.getString("processinput")) < NumberUtils.toInt(object.getString("processoutput"))) {
                        // Reached when the parsed input is less than the parsed output.
                        // NumberUtils.toInt turns blank or non-numeric text into 0, so a blank
                        // input with output "20" gives 0 < 20 and lands here as well as in the
                        // blank-field message above.
                        addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列分录序列[%s],“转入工序”不能小于“转出工序”。", "XManuFtechDataValidator_12", "mmc-sfc-opplugin", new Object[0]), object.getString("processseq")));
                    }
                }
            }

            // Each operation row gets its required-field checks, the purchase-organization and
            // processing-organization rules, inspection and time-window checks, and then its
            // planned-activity sub-rows.
            for (DynamicObject object : oprEntry) {
                //加工组织必填
                if (object.getDynamicObject("oprorg") == null) {
                    // Operation-row messages name the row by its sequence (oprparent) and
                    // operation number (oprno), which fill %1$s and %2$s.
                    addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“加工组织”不能为空。", "XManuFtechDataValidator_13", "mmc-sfc-opplugin", new Object[0]), object.getString("oprparent"), object.getString("oprno")));
                }
                //工作中心必填
                if (object.getDynamicObject("oprworkcenter") == null) {
                    addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]“工作中心”不能为空。", "XManuFtechDataValidator_14", "mmc-sfc-opplugin", new Object[0]), object.getString("oprparent"), object.getString("oprno")));
                }
                //工序说明必填
                if (StringUtils.isBlank(object.getString("oprdescription"))) {
                    addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“工序说明”不能为空。", "XManuFtechDataValidator_15", "mmc-sfc-opplugin", new Object[0]), object.getString("oprparent"), object.getString("oprno")));
                }
                //控制策略数据校验
                if (object.getDynamicObject("oprctrlstrategy") == null) {
                    addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“工序控制策略”不能为空。", "XManuFtechDataValidator_16", "mmc-sfc-opplugin", new Object[0]), object.getString("oprparent"), object.getString("oprno")));
                }

                //工序计量单位
                if (object.getDynamicObject("oprunit") == null) {
                    addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]”工序单位“不能为空。", "XManuFtechDataValidator_17", "mmc-sfc-opplugin", new Object[0]), object.getString("oprparent"), object.getString("oprno")));
                }
                //表头计量单位
                if (object.getDynamicObject("headunit") == null) {
                    addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]”表头单位“不能为空。", "XManuFtechDataValidator_25", "mmc-sfc-opplugin", new Object[0]), object.getString("oprparent"), object.getString("oprno")));
                }

                //汇报上限比例必填
                if (object.get("upperratio") == null || object.getBigDecimal("upperratio").compareTo(BigDecimal.ZERO) < 0) {
                    // A ratio of exactly zero passes; only a null or negative ratio is reported.
                    addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“汇报上限比例”不能小于0。", "XManuFtechDataValidator_18", "mmc-sfc-opplugin", new Object[0]), object.getString("oprparent"), object.getString("oprno")));
                }
                //汇报下限比例必填
                if (object.get("floorratio") == null || object.getBigDecimal("floorratio").compareTo(BigDecimal.ZERO) < 0) {
                    addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“汇报下限比例”不能小于0。", "XManuFtechDataValidator_19", "mmc-sfc-opplugin", new Object[0]), object.getString("oprparent"), object.getString("oprno")));
                }
                //表头数量必填
                if (object.get("headqty") == null || object.getBigDecimal("headqty").compareTo(BigDecimal.ZERO) == 0) {
                    // Quantities fail when null or exactly zero, because the test is compareTo ==
                    // 0; a negative quantity is not reported by this check.
                    addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“表头数量”不能为0。", "XManuFtechDataValidator_20", "mmc-sfc-opplugin", new Object[0]), object.getString("oprparent"), object.getString("oprno")));
                }
                //工序数量必填
                if (object.get("operationqty") == null || object.getBigDecimal("operationqty").compareTo(BigDecimal.ZERO) == 0) {
                    addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“工序数量”不能为0。", "XManuFtechDataValidator_21", "mmc-sfc-opplugin", new Object[0]), object.getString("oprparent"), object.getString("oprno")));
                }


                String machiningType = object.getString("machiningtype");
                // Only machining type "1002", which the message calls outsourced processing, needs
                // a purchase organization.
                if ("1002".equals(machiningType) && object.get("purchaseorg") == null) {
                    addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]为委外加工,“采购组织”不能为空。", "XManuFtechDataValidator_26", "mmc-sfc-opplugin", new Object[0]), object.getString("oprparent"), object.getString("oprno")));
                }


                /**
                 * 加工类型：内协时，加工组织不能与表头生产组织一致
                 * 加工类型：非内协时，加工组织需与表头生产组织一致
                 */
                String oprparent = object.getString("oprparent");
                // Read once and used in both branches of the organization rule below.
                DynamicObject oprOrg = object.getDynamicObject("oprorg");
                // A "1003" row must use an organization different from the header's, and a row of
                // any other type, null included, must use the same one. No message comes from this
                // rule when either organization is null; a missing row organization is already
                // reported above.
                if (StringUtils.equals("1003", machiningType)) {
                    if (orgObject != null && oprOrg != null && Objects.equals(oprOrg, orgObject)) {
                        addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]加工类型为内协加工，加工组织不能与表头生产组织一致，请修改。", "XManuFtechDataValidator_22", "mmc-sfc-opplugin", new Object[0]), oprparent, object.getString("oprno")));
                    }
                } else {
                    if (orgObject != null && oprOrg != null && !Objects.equals(oprOrg, orgObject)) {
                        addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]加工类型不为内协加工，加工组织需与表头生产组织一致，请修改。", "XManuFtechDataValidator_23", "mmc-sfc-opplugin", new Object[0]), oprparent, object.getString("oprno")));
                    }
                }

                //检验方式必填
                if (StringUtils.isBlank(object.getString("inspectiontype"))) {
                    // Required for every operation row, whatever its machining type.
                    addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“检验方式”不能为空。", "XManuFtechDataValidator_27", "mmc-sfc-opplugin", new Object[0]), object.getString("oprparent"), object.getString("oprno")));
                }
                //首检控制方式必填
                if (object.getBoolean("firstinspection") && StringUtils.isBlank(object.getString("firstinspectioncontrol"))) {
                    addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]开启首检“检验控制方式”不能为空。", "XManuFtechDataValidator_28", "mmc-sfc-opplugin", new Object[0]), object.getString("oprparent"), object.getString("oprno")));
                }
                //检验控制方式必填
                if (object.getBoolean("firstinspection") && StringUtils.isBlank(object.getString("firstinspectioncontrol"))) {
                    addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]开启首检“检验控制方式”不能为空。", "XManuFtechDataValidator_28", "mmc-sfc-opplugin", new Object[0]), object.getString("oprparent"), object.getString("oprno")));
                }


                //最早开始时间>最晚开始时间
                if (object.getDate("oprearliestbegintime") != null && object.getDate("oprlatestbegintime") != null
                        && object.getDate("oprearliestbegintime").after(object.getDate("oprlatestbegintime"))) {
                    // Each time pair is compared only when both dates are set, and after() is
                    // strict, so equal times pass: a begin of 08:00 against a latest begin of
                    // 08:00 is accepted.
                    addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“最早开始时间”不能晚于”最晚开始时间”。", "XManuFtechDataValidator_29", "mmc-sfc-opplugin", new Object[0]), object.getString("oprparent"), object.getString("oprno")));
                }
                //最早完工时间>最晚完工时间
                if (object.getDate("oprearliestfinishtime") != null && object.getDate("oprlatestfinishtime") != null
                        && object.getDate("oprearliestfinishtime").after(object.getDate("oprlatestfinishtime"))) {
                    addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“最早完工时间”不能晚于“最晚完工时间”。", "XManuFtechDataValidator_30", "mmc-sfc-opplugin", new Object[0]), object.getString("oprparent"), object.getString("oprno")));
                }
                //最早开始时间>最早完工时间
                if (object.getDate("oprearliestbegintime") != null && object.getDate("oprearliestfinishtime") != null
                        && object.getDate("oprearliestbegintime").after(object.getDate("oprearliestfinishtime"))) {
                    // This pair and the next compare across the two windows, earliest begin with
                    // earliest finish and latest begin with latest finish, using the same both-set
                    // and strict-after rules.
                    addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“最早开始时间”不能晚于”最早完工时间”。", "XManuFtechDataValidator_31", "mmc-sfc-opplugin", new Object[0]), object.getString("oprparent"), object.getString("oprno")));
                }
                //最晚开始时间>最晚完工时间
                if (object.getDate("oprlatestbegintime") != null && object.getDate("oprlatestfinishtime") != null
                        && object.getDate("oprlatestbegintime").after(object.getDate("oprlatestfinishtime"))) {
                    addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“最晚开始时间”不能晚于”最晚完工时间“。", "XManuFtechDataValidator_32", "mmc-sfc-opplugin", new Object[0]), object.getString("oprparent"), object.getString("oprno")));
                }

                // The planned-activity sub-rows owned by this operation row; the checks below run
                // once per sub-row.
                DynamicObjectCollection subEntryCol = object.getDynamicObjectCollection("actsubentryentity");
                if (CollectionUtils.isEmpty(subEntryCol)) {
                    // An empty list gets this one message for the operation, and the sub-row loop
                    // below then has nothing to check.
                    addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]至少录入一条“工序活动-计划”。", "XManuFtechDataValidator_24", "mmc-sfc-opplugin", new Object[0]), oprparent, object.getString("oprno")));
                }
                // Built from this row and the batch-loaded work centers. Below it is read as a map
                // from an activity's primary key to a flag, and a true flag makes a positive basic
                // quantity mandatory for that activity.
                Map<Object, Boolean> queryWorkCenter = QueryOrderUtil.queryWorkCenter(object, workCenter);
                //工序活动-计划子分录
                for (int k = 0; k < subEntryCol.size(); k++) {
                    // k is zero-based, and the quantity message reports k + 1, so the first
                    // sub-row appears as row 1.
                    DynamicObject subObj = subEntryCol.get(k);
                    //工序阶段必填
                    if (StringUtils.isBlank(subObj.getString("processstage"))) {
                        addErrorMessage(this.dataEntities[i],
                                String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]工序活动-计划子分录,“工序阶段”不能为空。", "XManuFtechDataValidator_33", "mmc-sfc-opplugin", new Object[0]),
                                        object.getString("oprparent"), object.getString("oprno")));
                    }
                    //活动编码必填
                    if (subObj.getDynamicObject("actactivity") == null) {
                        // The quantity rule sits in the else branch because it needs the
                        // activity's primary key, which exists only when an activity is set.
                        addErrorMessage(this.dataEntities[i],
                                String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]工序活动-计划子分录,“活动编码段”不能为空。", "XManuFtechDataValidator_34", "mmc-sfc-opplugin", new Object[0]),
                                        object.getString("oprparent"), object.getString("oprno")));

                    } else {
                        //按工作中心的活动设置校验基本数量需大于0
                        if (queryWorkCenter.containsKey(subObj.getDynamicObject("actactivity").getPkValue()) &&
                                queryWorkCenter.get(subObj.getDynamicObject("actactivity").getPkValue()) &&
                                BigDecimal.ZERO.compareTo(subObj.getBigDecimal("actqty")) >= 0) {
                            // containsKey is tested first so that an absent key never reaches the
                            // Boolean unboxing. The message fires when the quantity is not above
                            // zero: actqty 0 gives ZERO.compareTo(0) = 0, which is >= 0.
                            addErrorMessage(this.dataEntities[i],
                                    String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]工序活动-计划子分录第[%3$s]行“基本数量”需要大于0。", "XManuFtechDataValidator_35", "mmc-sfc-opplugin", new Object[0]),
                                            object.getString("oprparent"), object.getString("oprno"),
                                            k + 1));
                        }
                    }
                    //计量单位
                    if (subObj.getDynamicObject("actunit") == null) {
                        addErrorMessage(this.dataEntities[i],
                                String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]工序活动-计划子分录,“计量单位”不能为空。", "XManuFtechDataValidator_36", "mmc-sfc-opplugin", new Object[0]),
                                        object.getString("oprparent"), object.getString("oprno")));
                    }
                    //标准公式
                    if (subObj.getDynamicObject("actstandardformula") == null) {
                        // The two formula fields, actstandardformula and actstandardformula1, are
                        // each required and report through the same message key.
                        addErrorMessage(this.dataEntities[i],
                                String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]工序活动-计划子分录,“标准公式”不能为空。", "XManuFtechDataValidator_37", "mmc-sfc-opplugin", new Object[0]),
                                        object.getString("oprparent"), object.getString("oprno")));
                    }
                    //标准公式1
                    if (subObj.getDynamicObject("actstandardformula1") == null) {
                        addErrorMessage(this.dataEntities[i],
                                String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]工序活动-计划子分录,“标准公式”不能为空。", "XManuFtechDataValidator_37", "mmc-sfc-opplugin", new Object[0]),
                                        object.getString("oprparent"), object.getString("oprno")));
                    }
                    //计划开始时间>计划完成时间
                    if (subObj.getDate("actplanbegintime") != null && subObj.getDate("actplanfinishtime") != null
                            && subObj.getDate("actplanbegintime").after(subObj.getDate("actplanfinishtime"))) {
                        // Planned times follow the same rule as the operation windows: both must
                        // be set, and only a begin strictly after the finish is reported.
                        addErrorMessage(this.dataEntities[i],
                                String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]工序活动-计划子分录“计划开始时间”不能晚于”计划完成时间“。", "XManuFtechDataValidator_38", "mmc-sfc-opplugin", new Object[0]),
                                        object.getString("oprparent"), object.getString("oprno")));
                    }
                }
            }
        }
    }
}
