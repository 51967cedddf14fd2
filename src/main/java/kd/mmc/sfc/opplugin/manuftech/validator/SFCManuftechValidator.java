/*
 * Checks process plan bills before an operation runs on them, and groups the lookups so they
 * happen once per batch. validate() first collects order entry, org, route and plan ids from every
 * bill. It then loads the matching production order rows, process routes and related plans in
 * bulk, and passes those maps to a per-bill check for the current operation key. Save and submit
 * share checkHead and checkUnit, and submit adds field-by-field checks over the sequence,
 * operation and activity entries. The row_ operations go through row_operation, which reads the
 * selected operation entry ids from the operateOption variable. The chosen check then tests the
 * bill's own status and usually its production order row, and compares each selected entry's
 * oprstatus with the set that operation accepts.
 */
package kd.mmc.sfc.opplugin.manuftech.validator;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.enums.OperateEnum;
import kd.bd.mpdm.common.query.helper.WorkcenterQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsProcessRouteQueryHelper;
import kd.bd.mpdm.common.utils.ReportUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.mmc.sfc.common.manuftech.utils.CheckManuOrderUtil;
import kd.mmc.sfc.common.manuftech.utils.CheckUtil;
import kd.mmc.sfc.common.manuftech.utils.ManuftechUtil;
import kd.mmc.sfc.common.utils.QueryOrderUtil;
import kd.mmc.sfc.common.utils.UnitRateConvertUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Validator for process plan bills (sfc_manftech). It covers save, submit, audit, unaudit and
 * delete, as well as the per-operation execute and reverse actions chosen by the operation key. Errors
 * are reported per bill through addErrorMessage and do not stop checking of the remaining bills or
 * entries.
 */
public class SFCManuftechValidator extends AbstractValidator {

    /**
     * Written to only in checkUnit, which logs the whole order map and the order row found for the
     * bill at info level on every save or submit check of a bill that has a route and an order
     * entry row.
     */
    private static final Log logger = LogFactory.getLog(SFCManuftechValidator.class);

    /**
     * Gathers keys from all bills in one pass, then lets the operation key pick a branch. Each
     * branch loads its lookup maps once for the whole batch and then checks the bills by index, so
     * every message lands on the bill at that index. Operation keys that are not listed fall to
     * the default branch and get no checks.
     */
    @Override
    public void validate() {
        String operate = this.getOperateKey();
        // Key sets for the batch lookups. ids feeds the not-in filter that keeps the bills
        // themselves out of the duplicate-plan query. parentPlanIds holds the primary keys as
        // strings for the parentplanid filter, and the other three sets collect the referenced
        // order entries, orgs and process routes. Because these are sets, two bills on the same
        // order entry add one key, not two.
        Set<Long> ids = new HashSet<>(16);
        Set<Long> orderEntryIds = new HashSet<>(16);
        Set<String> parentPlanIds = new HashSet<>(16);
        Set<Object> orgIds = new HashSet<>(16);
        Set<Object> processRouteIds = new HashSet<>(16);
        // A single pass over the batch; nothing is queried here, so bills that are missing
        // references still get their ids collected.
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            ids.add(obj.getLong("id"));
            // Uses getPkValue().toString() because the downstream-plan query filters parentplanid
            // with this string set, while ids above keeps the same key as a Long.
            parentPlanIds.add(obj.getPkValue().toString());
            // Bills with no order entry row, org or route add nothing to these sets, so any later
            // map lookup keyed by that reference finds nothing for them.
            if (obj.getDynamicObject("mftentryseq") != null) {
                orderEntryIds.add(obj.getDynamicObject("mftentryseq").getLong("id"));
            }
            if (obj.getDynamicObject("org") != null) {
                orgIds.add(obj.getDynamicObject("org").getPkValue());
            }
            if (obj.getDynamicObject("processroute") != null) {
                processRouteIds.add(obj.getDynamicObject("processroute").getPkValue());
            }
        }
        // Stays null for delete, which never reads it. Every other listed branch replaces it with
        // order rows keyed by order entry id before any per-bill check runs.
        Map<Long, Map<String, Object>> orderByEntryId = null;
        switch (operate) {
            case "audit":
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                // Selects pdm_internalprocedure rows whose number is "110" and whose createorg is
                // one of the batch's orgs, loading id and createorg through the cache. The
                // resulting map is passed to auditCheck as orgMap.
                QFilter filter = new QFilter("number", "=", "110");
                QFilter filter1 = new QFilter("createorg.id", "in", orgIds);
                Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("pdm_internalprocedure","id,createorg", new QFilter[]{filter,filter1});
                for (int i = 0; i < this.dataEntities.length; i++) {
                    this.auditCheck(i, orderByEntryId,map);
                }
                break;
            case "delete":
                // Downstream plans keyed by the id of the plan they were made from; deleteCheck
                // rejects a bill whose own key appears as such a parent.
                Map<Long, Long> sfcManftech = getSfcManftech(parentPlanIds);
                for (int i = 0; i < this.dataEntities.length; i++) {
                    this.deleteCheck(i, sfcManftech);
                }
                break;
            case "unaudit":
                // Unaudit needs both the downstream-plan map, as delete does, and the order rows,
                // so it can check the business and plan status of each bill's order entry.
                Map<Long, Long> data = getSfcManftech(parentPlanIds);
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                for (int i = 0; i < this.dataEntities.length; i++) {
                    this.unauditCheck(i, data, orderByEntryId);
                }
                break;
            case "save":
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                // Cached process routes keyed by primary key. checkUnit swaps the bill's route
                // reference for the entry in this map so that it can read the route's processentry
                // rows.
                Map<Object, DynamicObject> processRouteMap = MsProcessRouteQueryHelper.getDataCacheBySet(processRouteIds);
                // Plans already stored on the same order entries, with the bills in this batch
                // filtered out. checkHead uses it to report a second plan for one order entry line
                // without a bill flagging itself.
                Map<Long, Long> manftech = getSfcManftechByOrderEntryId(orderEntryIds, ids);
                for (int i = 0; i < this.dataEntities.length; i++) {
                    this.saveCheck(operate, i, orderByEntryId, processRouteMap, manftech);
                }
                break;
            case "submit":
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                Map<Object, DynamicObject> routeMap = MsProcessRouteQueryHelper.getDataCacheBySet(processRouteIds);
                Map<Long, Long> mftech = getSfcManftechByOrderEntryId(orderEntryIds, ids);
                // Submit runs its own loop over the bills because it first needs the work center
                // ids of every operation entry in the batch, so it can load them in one call.
                this.submitCheck(operate, orderByEntryId, routeMap, mftech);
                break;
            case "row_confirm":
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                // Each row_ branch loads the same order map and passes the key on; row_operation
                // checks the selection before any status check runs.
                this.row_operation("row_confirm", orderByEntryId);
                break;
            case "row_release":
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                this.row_operation("row_release", orderByEntryId);
                break;
            case "row_start":
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                this.row_operation("row_start", orderByEntryId);
                break;
            case "row_finish":
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                this.row_operation("row_finish", orderByEntryId);
                break;
            case "row_closed":
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                this.row_operation("row_closed", orderByEntryId);
                break;
            case "row_unplan":
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                this.row_operation("row_unplan", orderByEntryId);
                break;
            case "row_unconfirm":
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                this.row_operation("row_unconfirm", orderByEntryId);
                break;
            case "row_unrelease":
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                this.row_operation("row_unrelease", orderByEntryId);
                break;
            case "row_unstart":
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                this.row_operation("row_unstart", orderByEntryId);
                break;
            case "row_unfinish":
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                this.row_operation("row_unfinish", orderByEntryId);
                break;
            case "row_cancel":
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                this.row_operation("row_cancel", orderByEntryId);
                break;
            case "row_uncancel":
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                this.row_operation("row_uncancel", orderByEntryId);
                break;
            default:
                break;
        }

    }

    /**
     * Parses the selected operation entry ids from the operateOption variable, read here with an
     * empty-string default. When nothing is selected, every bill in the batch gets the same
     * message and no further check runs, so the validDonothing methods below are reached only with
     * a non-empty selection. The switch repeats the operation key from validate() to pick the
     * matching check.
     */
    private void row_operation(String operatekey, Map<Long, Map<String, Object>> orderByEntryId) {
        List<Object> selectedIds = CheckUtil.getManftechEntryID(this.getOption().getVariableValue("operateOption", ""));
        if (CollectionUtils.isEmpty(selectedIds)) {
            for (int i = 0; i < this.dataEntities.length; i++) {
                this.addErrorMessage(this.getDataEntities()[i], ResManager.loadKDString("请选中一行“工序”数据。", "SFCManuftechValidator_144", "mmc-sfc-opplugin", new Object[0]));
            }
            return;
        }
        switch (operatekey) {
            case "row_confirm":
                this.validDonothingConfirm(orderByEntryId);
                break;
            case "row_release":
                this.validDonothingRelease(orderByEntryId);
                break;
            case "row_start":
                this.validDonothingStart(orderByEntryId);
                break;
            case "row_finish":
                this.validDonothingFinish(orderByEntryId);
                break;
            case "row_closed":
                this.validDonothingClosed(orderByEntryId);
                break;
            case "row_unplan":
                this.validDonothingUnplan(orderByEntryId);
                break;
            case "row_unconfirm":
                this.validDonothingUnconfirm(orderByEntryId);
                break;
            case "row_unrelease":
                this.validDonothingUnrelease(orderByEntryId);
                break;
            case "row_unstart":
                this.validDonothingUnstart(orderByEntryId);
                break;
            case "row_unfinish":
                this.validDonothingUnfinish(orderByEntryId);
                break;
            case "row_cancel":
                this.validDonothingCancel(orderByEntryId);
                break;
            case "row_uncancel":
                this.validDonothingUnCancel(orderByEntryId);
                break;
            default:
                break;
        }
    }

    /**
     * Checks a move of the selected operation entries to confirm. A bill is examined only when its
     * key is not already in list and CheckUtil gives a type name for it. CheckUtil.isDataChange
     * then decides whether it goes on, and the bill must have billstatus "C". Its production order
     * row must pass the task-status check, and each selected entry must not be voided and must be
     * in status A or B.
     */
    private void validDonothingConfirm(Map<Long, Map<String, Object>> orderByEntryId) {
        // Keys of bills already rejected for billstatus. A later data entity with the same key is
        // skipped, so such a bill gets the billstatus message once. Bills that pass are not added,
        // so a repeated key is checked again.
        LinkedHashSet<Object> list = new LinkedHashSet<>();
        List<Object> selectedIds = CheckUtil.getManftechEntryID(this.getOption().getVariableValue("operateOption"));
        // row_operation has already rejected an empty selection, so selectedIds is non-empty when it
        // gets here. This read has no default value, so a missing option simply returns with no
        // error.
        if(selectedIds == null){
            return;
        }
        // Accepted oprstatus values for confirm. Any other value, null included, leads to the
        // status message further down.
        Set<String> status = Sets.newHashSet("B", "A");
        // Computed once for the batch. For each bill, isDataChange receives whether the bill's key
        // is in this set. When it returns false, the messages it placed in errors are reported and
        // that bill is not checked further.
        Set<Object> existsIDSet = CheckUtil.getExistsIDSet(dataEntities);
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            if (!list.contains(billPK) && CheckUtil.getDynamicObjectTypeName(obj) != null) {
                if(!CheckUtil.isDataChange(errors, existsIDSet.contains(billPK))){
                    addErrorMessage(i, errors);
                }else{
                    // Only billstatus "C" lets the order and entry checks run. Any other value
                    // records the key in list and adds a single message without looking at the
                    // entries.
                    if (!"C".equals(obj.get("billstatus"))) {
                        list.add(billPK);
                        this.addErrorMessage(dataEntities[i], ResManager.loadKDString("状态不为审核,不允许执行至确认。", "SFCManuftechValidator_0", "mmc-sfc-opplugin", new Object[0]));
                    }else{
                        // 校验生产工单行的任务状态
                        Map<String, Object> map = orderByEntryId.get(obj.getDynamicObject("mftentryseq").getLong("id"));
                        // The order row is looked up by the bill's order entry id and may be null
                        // when the row was not loaded. checkManuOrderEntryStatus gets it in
                        // "checkTaskStatus" mode, and a non-empty buffer means a failure. The
                        // entry loop runs either way, so one bill can collect a task-status
                        // message and entry messages together.
                        StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus", obj.getString("billno"), ResManager.loadKDString("执行至确认", "SFCManuftechValidator_1", "mmc-sfc-opplugin", new Object[0]), map, ResManager.loadKDString("生产", "SFCManuftechValidator_145", "mmc-sfc-opplugin", new Object[0]));
                        if (error.length() > 0) {
                            this.addErrorMessage(this.dataEntities[i], error.toString());
                        }
                        DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
                        // Walks every operation entry but checks only those whose key is in the
                        // selection. The selection is one list for the whole batch, so entries
                        // picked on other bills are checked when their own bill comes up.
                        for (int j = 0; j < entryCol.size(); j++) {
                            DynamicObject entryObj = entryCol.get(j);
                            if (selectedIds.contains(entryObj.getPkValue())) {
                                // In this check a voided entry gets only the voided message,
                                // because the status test sits in the else branch. The release,
                                // start, finish, closed and reverse checks run both tests and can
                                // report two messages for one entry.
                                if( entryObj.getBoolean("oprinvalid")){
                                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已作废,不允许执行至确认。", "SFCManuftechValidator_2", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                } else {
                                    // 委外加工工序暂不做额外校验
                                    if ("1002".equals(entryObj.getString("machiningtype")) && "sfc_manftech".equals(obj.getDataEntityType().getName())) {
                                    }
                                    if (!status.contains(entryObj.getString("oprstatus"))) {
                                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]状态不为[创建][计划],不允许执行至确认。", "SFCManuftechValidator_4", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Adds each string in errors to the bill at index i, in list order; an empty list adds
     * nothing.
     */
    private void addErrorMessage(int i, List<String> errors) {
        for (String error : errors) {
            this.addErrorMessage(this.getDataEntities()[i], error);
        }
    }

    /**
     * 下达
     *
     * @param orderByEntryId 生产工单分录ID对应的工单信息
     */
    private void validDonothingRelease(Map<Long, Map<String, Object>> orderByEntryId) {
        // Same bill pass as validDonothingConfirm, with two differences. The order row is checked
        // in both "checkTaskStatus" and "checkBizStatus" modes. The voided and status tests are
        // also independent, so one entry can fail both.
        LinkedHashSet<Object> list = new LinkedHashSet<>();
        List<Object> selectedIds = CheckUtil.getManftechEntryID(this.getOption().getVariableValue("operateOption"));
        if(selectedIds == null){
            return;
        }
        Set<Object> existsIDSet = CheckUtil.getExistsIDSet(dataEntities);

        //允许执行至下达的工序状态：A,B,C
        Set<String> status = Sets.newHashSet("A","B","C");

        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            if (!list.contains(billPK) && CheckUtil.getDynamicObjectTypeName(obj) != null) {
                if(!CheckUtil.isDataChange(errors, existsIDSet.contains(billPK))){
                    addErrorMessage(i, errors);
                }else{
                    if (!"C".equals(obj.get("billstatus"))) {
                        list.add(billPK);
                        this.addErrorMessage(dataEntities[i], ResManager.loadKDString("状态不为审核,不允许执行至下达。", "SFCManuftechValidator_5", "mmc-sfc-opplugin", new Object[0]));
                    }else{
                        // 校验生产工单行的任务状态
                        Map<String, Object> map = orderByEntryId.get(obj.getDynamicObject("mftentryseq").getLong("id"));
                        // The task and business status checks both run on the same order row and
                        // report separately, so a row failing both yields two messages for the
                        // bill.
                        StringBuffer error =  CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus", obj.getString("billno"), ResManager.loadKDString("执行至下达", "SFCManuftechValidator_6", "mmc-sfc-opplugin", new Object[0]),map, ResManager.loadKDString("生产","SFCManuftechValidator_145","mmc-sfc-opplugin",new Object[0]));
                        if(error.length() > 0){
                            this.addErrorMessage(dataEntities[i],error.toString());
                        }
                        // 校验生产工单行的业务状态
                        StringBuffer error1 =  CheckManuOrderUtil.checkManuOrderEntryStatus("checkBizStatus", obj.getString("billno"), ResManager.loadKDString("执行至下达", "SFCManuftechValidator_6", "mmc-sfc-opplugin", new Object[0]), map,  ResManager.loadKDString("生产","SFCManuftechValidator_145","mmc-sfc-opplugin",new Object[0]));
                        if(error1.length() != 0){
                            this.addErrorMessage(dataEntities[i], error1.toString());
                        }
                        DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
                        for (int j = 0; j < entryCol.size(); j++) {
                            DynamicObject entryObj = entryCol.get(j);
                            if (selectedIds.contains(entryObj.getPkValue())) {
                                // Voided entries still reach the status test below, since there is
                                // no else here.
                                if( entryObj.getBoolean("oprinvalid")){
                                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已作废,不允许执行至下达。", "SFCManuftechValidator_7", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                }
                                // 委外加工工序暂不做额外校验
                                if("1002".equals(entryObj.getString("machiningtype")) && "sfc_manftech".equals(obj.getDataEntityType().getName())){
                                }
                                if(!status.contains(entryObj.getString("oprstatus"))){
                                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]状态不为[计划][确认],不允许执行至下达。", "SFCManuftechValidator_9", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Checks a move of the selected entries to start. The bill-level steps match
     * validDonothingRelease, including both order-row checks. For each selected entry, besides the
     * voided test, oprstatus must be "D".
     */
    private void validDonothingStart(Map<Long, Map<String, Object>> orderByEntryId) {
        LinkedHashSet<Object> list = new LinkedHashSet<>();
        List<Object> selectedIds = CheckUtil.getManftechEntryID(this.getOption().getVariableValue("operateOption"));
        if(selectedIds == null){
            return;
        }
        Set<Object> existsIDSet = CheckUtil.getExistsIDSet(dataEntities);

        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            if (!list.contains(billPK) && CheckUtil.getDynamicObjectTypeName(obj) != null) {
                if(!CheckUtil.isDataChange(errors, existsIDSet.contains(billPK))){
                    addErrorMessage(i, errors);
                }else{
                    if (!"C".equals(obj.get("billstatus"))) {
                        list.add(billPK);
                        this.addErrorMessage(dataEntities[i], ResManager.loadKDString("状态不为审核,不允许执行至开工。", "SFCManuftechValidator_11", "mmc-sfc-opplugin", new Object[0]));
                    }else{
                        // 校验生产工单行的任务状态
                        Map<String, Object> map = orderByEntryId.get(obj.getDynamicObject("mftentryseq").getLong("id"));
                        StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus", obj.getString("billno"), ResManager.loadKDString("执行至开工", "SFCManuftechValidator_12", "mmc-sfc-opplugin", new Object[0]), map, ResManager.loadKDString("生产", "SFCManuftechValidator_145", "mmc-sfc-opplugin", new Object[0]));
                        if (error.length() > 0) {
                            this.addErrorMessage(this.dataEntities[i], error.toString());
                        }
                        // 校验生产工单行的业务状态
                        StringBuffer error1 =  CheckManuOrderUtil.checkManuOrderEntryStatus("checkBizStatus", obj.getString("billno"), ResManager.loadKDString("执行至开工", "SFCManuftechValidator_12", "mmc-sfc-opplugin", new Object[0]), map, ResManager.loadKDString("生产","SFCManuftechValidator_145","mmc-sfc-opplugin",new Object[0]));
                        if(error1.length() != 0){
                            this.addErrorMessage(dataEntities[i], error1.toString());
                        }
                        DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
                        for (int j = 0; j < entryCol.size(); j++) {
                            DynamicObject entryObj = entryCol.get(j);
                            if (selectedIds.contains(entryObj.getPkValue())) {
                                if( entryObj.getBoolean("oprinvalid")){
                                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已作废,不允许执行至开工。", "SFCManuftechValidator_13", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                }
                                // 委外加工工序暂不做额外校验
                                if ("1002".equals(entryObj.getString("machiningtype")) && "sfc_manftech".equals(obj.getDataEntityType().getName())) {
                                }
                                // String.contains on the literal "D" means a one-letter status
                                // passes only when it is "D". For example, an entry in "C" or "E"
                                // gets the message. A null oprstatus would make contains throw a
                                // NullPointerException.
                                if (!"D".contains(entryObj.getString("oprstatus"))) {
                                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]状态不为[下达],不允许执行至开工。", "SFCManuftechValidator_15", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks a move of the selected entries to finish, with the same bill-level steps as start.
     * Selected entries must be in status D or E, and a voided entry is reported whether or not its
     * status passes.
     */
    private void validDonothingFinish(Map<Long, Map<String, Object>> orderByEntryId) {
        LinkedHashSet<Object> list = new LinkedHashSet<>();
        List<Object> selectedIds = CheckUtil.getManftechEntryID(this.getOption().getVariableValue("operateOption"));
        if(selectedIds == null){
            return;
        }
        Set<Object> existsIDSet = CheckUtil.getExistsIDSet(dataEntities);
        //允许执行至完工的工序状态：D,E
        Set<String> status = Sets.newHashSet("D","E");

        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            if (!list.contains(billPK) && CheckUtil.getDynamicObjectTypeName(obj) != null) {
                if(!CheckUtil.isDataChange(errors, existsIDSet.contains(billPK))){
                    addErrorMessage(i, errors);
                }else{
                    if (!"C".equals(obj.get("billstatus"))) {
                        list.add(billPK);
                        this.addErrorMessage(dataEntities[i], ResManager.loadKDString("状态不为审核,不允许执行至完工。", "SFCManuftechValidator_16", "mmc-sfc-opplugin", new Object[0]));
                    }else{
                        // 校验生产工单行的任务状态
                        Map<String, Object> map = orderByEntryId.get(obj.getDynamicObject("mftentryseq").getLong("id"));
                        StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus", obj.getString("billno"), ResManager.loadKDString("执行至完工", "SFCManuftechValidator_17", "mmc-sfc-opplugin", new Object[0]),map, ResManager.loadKDString("生产", "SFCManuftechValidator_145", "mmc-sfc-opplugin", new Object[0]));
                        if (error.length() > 0) {
                            this.addErrorMessage(this.dataEntities[i], error.toString());
                        }
                        // 校验生产工单行的业务状态
                        StringBuffer error1 =  CheckManuOrderUtil.checkManuOrderEntryStatus("checkBizStatus", obj.getString("billno"), ResManager.loadKDString("执行至完工", "SFCManuftechValidator_17", "mmc-sfc-opplugin", new Object[0]),map, ResManager.loadKDString("生产", "SFCManuftechValidator_145", "mmc-sfc-opplugin", new Object[0]));
                        if (error1.length() > 0) {
                            this.addErrorMessage(this.dataEntities[i], error1.toString());
                        }
                        DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
                        for (int j = 0; j < entryCol.size(); j++) {
                            DynamicObject entryObj = entryCol.get(j);
                            if (selectedIds.contains(entryObj.getPkValue())) {
                                if( entryObj.getBoolean("oprinvalid")){
                                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已作废,不允许执行至完工。", "SFCManuftechValidator_18", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                }
                                // 委外加工工序暂不做额外校验
                                if("1002".equals(entryObj.getString("machiningtype")) && "sfc_manftech".equals(obj.getDataEntityType().getName())){
                                }
                                if(!status.contains(entryObj.getString("oprstatus"))){
                                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]状态不为[下达][开工],不允许执行至完工。", "SFCManuftechValidator_20", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks a move of the selected entries to closed, with the same bill-level steps as finish.
     * Each selected entry must have oprstatus "F", tested through "F".contains as in the start
     * check, so an entry in "E" is rejected.
     */
    private void validDonothingClosed(Map<Long, Map<String, Object>> orderByEntryId) {
        LinkedHashSet<Object> list = new LinkedHashSet<>();
        List<Object> selectedIds = CheckUtil.getManftechEntryID(this.getOption().getVariableValue("operateOption"));
        if(selectedIds == null){
            return;
        }
        Set<Object> existsIDSet = CheckUtil.getExistsIDSet(dataEntities);
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            if (!list.contains(billPK) && CheckUtil.getDynamicObjectTypeName(obj) != null) {
                if(!CheckUtil.isDataChange(errors, existsIDSet.contains(billPK))){
                    addErrorMessage(i, errors);
                }else{
                    if (!"C".equals(obj.get("billstatus"))) {
                        list.add(billPK);
                        this.addErrorMessage(dataEntities[i], ResManager.loadKDString("状态不为审核,不允许执行至关闭。", "SFCManuftechValidator_21", "mmc-sfc-opplugin", new Object[0]));
                    }else{
                        // 校验生产工单行的任务状态
                        Map<String, Object> map = orderByEntryId.get(obj.getDynamicObject("mftentryseq").getLong("id"));
                        StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus", obj.getString("billno"), ResManager.loadKDString("执行至关闭", "SFCManuftechValidator_22", "mmc-sfc-opplugin", new Object[0]),map, ResManager.loadKDString("生产", "SFCManuftechValidator_145", "mmc-sfc-opplugin", new Object[0]));
                        if (error.length() > 0) {
                            this.addErrorMessage(this.dataEntities[i], error.toString());
                        }
                        // 校验生产工单行的业务状态
                        StringBuffer error1 =  CheckManuOrderUtil.checkManuOrderEntryStatus("checkBizStatus", obj.getString("billno"), ResManager.loadKDString("执行至关闭", "SFCManuftechValidator_22", "mmc-sfc-opplugin", new Object[0]),map,  ResManager.loadKDString("生产", "SFCManuftechValidator_145", "mmc-sfc-opplugin", new Object[0]));
                        if (error1.length() > 0) {
                            this.addErrorMessage(this.dataEntities[i], error1.toString());
                        }
                        DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
                        for (int j = 0; j < entryCol.size(); j++) {
                            DynamicObject entryObj = entryCol.get(j);
                            if (selectedIds.contains(entryObj.getPkValue())) {
                                if( entryObj.getBoolean("oprinvalid")){
                                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已作废,不允许执行至关闭。", "SFCManuftechValidator_23", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                }
                                // 委外加工工序暂不做额外校验
                                if ("1002".equals(entryObj.getString("machiningtype")) && "sfc_manftech".equals(obj.getDataEntityType().getName())) {
                                }
                                if (!"F".contains(entryObj.getString("oprstatus"))) {
                                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]状态不为[完工],不允许执行至关闭。", "SFCManuftechValidator_25", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 【勾选行】-> 【执行操作】 反执行至计划时
     * 1、判断勾选工序的工序状态
     * 2、判断是否存在下游单据、内协加工工单、审核的工序转移单
     * 3、判断工序是否已开工倒冲
     *
     * @param orderByEntryId 生产工单分录ID对应的工单信息
     */
    private void validDonothingUnplan(Map<Long, Map<String, Object>> orderByEntryId) {
        // Besides the status walk, this check looks for records that depend on the selected
        // entries. Internal machining orders and transfer bills are loaded in bulk before the
        // per-bill loop, while the downstream-bill test calls a service once per selected entry.
        LinkedHashSet<Object> list = new LinkedHashSet<>();
        List<Object> selectedIds = CheckUtil.getManftechEntryID(this.getOption().getVariableValue("operateOption"));
        if(selectedIds == null){
            return;
        }
        Set<Object> existsIDSet = CheckUtil.getExistsIDSet(dataEntities);
        //允许反执行至计划的工序状态：确认,下达,开工,完工,关闭
        Set<String> status = Sets.newHashSet("C","D","E","F","G");

        // Ids of every operation entry of every bill, selected or not, so the internal order and
        // transfer bill lookups cover the whole batch in two queries.
        Set<Long> oprEntryIds = new HashSet<>(16);
        Map<Long, Long> entrustedOrderMap = null;
        Map<Long, Long> proTransferBillMap = null;
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            oprEntryIds.addAll(entryCol.stream().map(x -> x.getLong("id")).collect(Collectors.toSet()));
        }
        //查询内协加工工单
        entrustedOrderMap = ManuftechUtil.getEntrustedOrderByOprEntryId(oprEntryIds, "pom_mftorder");
        //查询工序转移单
        proTransferBillMap = ManuftechUtil.getProTransferBillByOprEntryId(oprEntryIds, "sfc_protransferbill");
        // Unlike the two maps above, this set is built from the selected ids only. It holds the
        // source entry ids read from im_mdc_mftproorder entries.
        Set<Long> bfEntryIdSet = getBFEntryIds(selectedIds);

        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            if (!list.contains(billPK) && CheckUtil.getDynamicObjectTypeName(obj) != null) {
                if (!CheckUtil.isDataChange(errors, existsIDSet.contains(billPK))) {
                    addErrorMessage(i, errors);
                } else {
                    if (!"C".equals(obj.get("billstatus"))) {
                        list.add(billPK);
                        this.addErrorMessage(dataEntities[i], ResManager.loadKDString("状态不为审核,不允许反执行至计划。", "SFCManuftechValidator_26", "mmc-sfc-opplugin", new Object[0]));
                    }else{
                        // 判断生产工单行状态
                        Map<String, Object> map = orderByEntryId.get(obj.getDynamicObject("mftentryseq").getLong("id"));
                        StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus",obj.getString("billno"),ResManager.loadKDString("反执行至计划", "SFCManuftechValidator_27", "mmc-sfc-opplugin", new Object[0]),map,  ResManager.loadKDString("生产","SFCManuftechValidator_145","mmc-sfc-opplugin",new Object[0]));
                        if(error.length() > 0){
                            this.addErrorMessage(dataEntities[i],error.toString());
                        }
                        DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");

                        // Reassigned for each selected entry, so no result carries over between
                        // entries.
                        boolean isPush;
                        for (int j = 0; j < entryCol.size(); j++) {
                            DynamicObject entryObj = entryCol.get(j);
                            if (selectedIds.contains(entryObj.getPkValue())) {
                                if( entryObj.getBoolean("oprinvalid")){
                                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已作废,不允许反执行至计划。", "SFCManuftechValidator_28", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                }
                                // 委外加工工序暂不做额外校验
                                if ("1002".equals(entryObj.getString("machiningtype")) && "sfc_manftech".equals(obj.getDataEntityType().getName())) {
                                }
                                //判断工序状态
                                if(!status.contains(entryObj.getString("oprstatus"))){
                                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]状态不为[确认][下达][开工][完工][关闭],不允许反执行至计划。", "SFCManuftechValidator_30", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                }
                                //判断是否被下游单据使用
                                isPush = BFTrackerServiceHelper.isPush(this.entityKey,"oprentryentity",obj.getLong("id"), entryObj.getLong("id"));
                                // BFTrackerServiceHelper.isPush is called for each selected entry
                                // with this validator's entity key, the oprentryentity entry name,
                                // the bill id and the entry id. A true result adds the
                                // downstream-bill message.
                                if(isPush){
                                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]存在下游单据,不允许反执行至计划。", "SFCManuftechValidator_148", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                }
                                //判断内协加工工单是否存在
                                if("1003".equals(entryObj.getString("machiningtype"))){
                                    // The values of both maps are operation entry ids, so the
                                    // lookups use containsValue, a scan over all values for each
                                    // entry. These two tests run only when machiningtype is
                                    // "1003".
                                    if(entrustedOrderMap.containsValue(entryObj.getLong("id"))){
                                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]为内协加工，已生成内协加工工单，执行失败。", "SFCManuftechValidator_149", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                    }
                                    //判断工序转移单是否存在
                                    if(proTransferBillMap.containsValue(entryObj.getLong("id"))){
                                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]下游存在审核的工序转移单，不允许反执行至计划。", "SFCManuftechValidator_150", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                    }
                                }
                                //判断工序是否已开工倒冲
                                if(bfEntryIdSet.contains(entryObj.getPkValue())){
                                    // The source-entry test runs for every selected entry whatever
                                    // its machining type.
                                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已经开工倒冲，操作失败。", "SFCManuftechValidator_157", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 【勾选行】-> 【执行操作】 反执行至确认时
     * 1、判断勾选工序的工序状态
     * 2、判断是否存在下游单据、内协加工工单、审核的工序转移单
     * 3、判断工序是否已开工倒冲
     *
     * @param orderByEntryId 生产工单分录ID对应的工单信息
     */
    private void validDonothingUnconfirm(Map<Long, Map<String, Object>> orderByEntryId) {
        // Same steps as validDonothingUnplan, including the downstream, internal order, transfer
        // bill and source-entry tests. Only the accepted statuses, D to G, and the message texts
        // differ.
        LinkedHashSet<Object> list = new LinkedHashSet<>();
        List<Object> selectedIds = CheckUtil.getManftechEntryID(this.getOption().getVariableValue("operateOption"));
        if(selectedIds == null){
            return;
        }
        Set<Object> existsIDSet = CheckUtil.getExistsIDSet(dataEntities);
        //允许反执行至确认的工序状态：下达,开工,完工,关闭
        Set<String> status = Sets.newHashSet("D","E","F","G");

        // As in the unplan check, these ids cover every entry of the batch, not only the selected
        // ones.
        Set<Long> oprEntryIds = new HashSet<>(16);
        Map<Long, Long> entrustedOrderMap = null;
        Map<Long, Long> proTransferBillMap = null;
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            oprEntryIds.addAll(entryCol.stream().map(x -> x.getLong("id")).collect(Collectors.toSet()));
        }
        //查询内协加工工单
        entrustedOrderMap = ManuftechUtil.getEntrustedOrderByOprEntryId(oprEntryIds, "pom_mftorder");
        //查询工序转移单
        proTransferBillMap = ManuftechUtil.getProTransferBillByOprEntryId(oprEntryIds, "sfc_protransferbill");
        // Built from the selected ids, as in the unplan check.
        Set<Long> bfEntryIdSet = getBFEntryIds(selectedIds);
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            if (!list.contains(billPK) && CheckUtil.getDynamicObjectTypeName(obj) != null) {
                if(!CheckUtil.isDataChange(errors, existsIDSet.contains(billPK))){
                    addErrorMessage(i, errors);
                }else{
                    if (!"C".equals(obj.get("billstatus"))) {
                        list.add(billPK);
                        this.addErrorMessage(dataEntities[i], ResManager.loadKDString("状态不为审核,不允许反执行至确认。", "SFCManuftechValidator_31", "mmc-sfc-opplugin", new Object[0]));
                    }else{
                        // 判断生产工单行状态
                        Map<String, Object> map = orderByEntryId.get(obj.getDynamicObject("mftentryseq").getLong("id"));
                        StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus",obj.getString("billno"),ResManager.loadKDString("反执行至确认", "SFCManuftechValidator_32", "mmc-sfc-opplugin", new Object[0]),map,  ResManager.loadKDString("生产","SFCManuftechValidator_145","mmc-sfc-opplugin",new Object[0]));
                        if(error.length() > 0){
                            this.addErrorMessage(dataEntities[i],error.toString());
                        }
                        DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
                        boolean isPush;
                        for (int j = 0; j < entryCol.size(); j++) {
                            DynamicObject entryObj = entryCol.get(j);
                            if (selectedIds.contains(entryObj.getPkValue())) {
                                if( entryObj.getBoolean("oprinvalid")){
                                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已作废,不允许反执行至确认。", "SFCManuftechValidator_33", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                }
                                // 委外加工工序暂不做额外校验
                                if ("1002".equals(entryObj.getString("machiningtype")) && "sfc_manftech".equals(obj.getDataEntityType().getName())) {
                                }
                                //判断工序状态
                                if(!status.contains(entryObj.getString("oprstatus"))){
                                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]状态不为[下达][开工][完工][关闭],不允许反执行至确认。", "SFCManuftechValidator_35", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                }
                                //判断是否被下游单据使用
                                isPush = BFTrackerServiceHelper.isPush(this.entityKey,"oprentryentity",obj.getLong("id"), entryObj.getLong("id"));
                                if(isPush){
                                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]存在下游单据,不允许反执行至确认。", "SFCManuftechValidator_151", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                }

                                //判断内协加工工单是否存在
                                if("1003".equals(entryObj.getString("machiningtype"))){
                                    if(entrustedOrderMap.containsValue(entryObj.getLong("id"))){
                                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]为内协加工，已生成内协加工工单，执行失败。", "SFCManuftechValidator_149", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                    }
                                    //判断工序转移单是否存在
                                    if(proTransferBillMap.containsValue(entryObj.getLong("id"))){
                                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]下游存在审核的工序转移单，不允许反执行至确认。", "SFCManuftechValidator_152", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                    }
                                }
                                //判断工序是否已开工倒冲
                                if(bfEntryIdSet.contains(entryObj.getPkValue())){
                                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已经开工倒冲，操作失败。", "SFCManuftechValidator_157", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void validDonothingUnrelease(Map<Long, Map<String, Object>> orderByEntryId) {
        // Reverses selected entries to released. The bill-level steps match unplan, but the
        // dependency tests differ. Process reports are looked up for every selected entry,
        // transfer bills only for machining type "1003", and the source-entry test follows. There
        // is no downstream-bill service call here, and the accepted statuses are E, F and G.
        LinkedHashSet<Object> list = new LinkedHashSet<>();
        List<Object> selectedIds = CheckUtil.getManftechEntryID(this.getOption().getVariableValue("operateOption"));
        if(selectedIds == null){
            return;
        }
        Set<Object> existsIDSet = CheckUtil.getExistsIDSet(dataEntities);
        //允许反执行至下达的工序状态：开工,完工,关闭
        Set<String> status = Sets.newHashSet("E","F","G");
        // Entry ids are kept as strings because ReportUtil.getProcessReportByOprEntryId takes them
        // that way. The report map's values are later matched against entryObj.getString("id").
        Set<String> oprEntryIds = new HashSet<>(16);
        Map<Long,String> processReportMap = null;
        Map<Long, Long> proTransferBillMap = null;
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            oprEntryIds.addAll(entryCol.stream().map(x -> x.getString("id")).collect(Collectors.toSet()));
        }
        //查询工序汇报单
        processReportMap = ReportUtil.getProcessReportByOprEntryId(oprEntryIds, "sfc_processreportbill");
        //查询工序转移单
        proTransferBillMap = ManuftechUtil.getProTransferBillByOprEntryId(oprEntryIds.stream().map(x-> NumberUtils.toLong(x)).collect(Collectors.toSet()), "sfc_protransferbill");
        // Taken from the selected ids. The transfer bill query above received the string ids
        // converted back with NumberUtils.toLong, where a non-numeric string becomes 0.
        Set<Long> bfEntryIdSet = getBFEntryIds(selectedIds);
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            if (!list.contains(billPK) && CheckUtil.getDynamicObjectTypeName(obj) != null) {
                if(!CheckUtil.isDataChange(errors, existsIDSet.contains(billPK))){
                    addErrorMessage(i, errors);
                }else{
                    if (!"C".equals(obj.get("billstatus"))) {
                        list.add(billPK);
                        this.addErrorMessage(dataEntities[i], ResManager.loadKDString("状态不为审核,不允许反执行至下达。", "SFCManuftechValidator_36", "mmc-sfc-opplugin", new Object[0]));
                    }else{
                        // 判断生产工单行状态
                        Map<String, Object> map = orderByEntryId.get(obj.getDynamicObject("mftentryseq").getLong("id"));
                        StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus",obj.getString("billno"),ResManager.loadKDString("反执行至下达", "SFCManuftechValidator_37", "mmc-sfc-opplugin", new Object[0]),map, ResManager.loadKDString("生产","SFCManuftechValidator_145","mmc-sfc-opplugin",new Object[0]));
                        if(error.length() > 0){
                            this.addErrorMessage(dataEntities[i],error.toString());
                        }
                        DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
                        for (int j = 0; j < entryCol.size(); j++) {
                            DynamicObject entryObj = entryCol.get(j);
                            if (selectedIds.contains(entryObj.getPkValue())) {
                                if( entryObj.getBoolean("oprinvalid")){
                                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已作废,不允许反执行至下达。", "SFCManuftechValidator_38", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                }
                                // 委外加工工序暂不做额外校验
                                if ("1002".equals(entryObj.getString("machiningtype")) && "sfc_manftech".equals(obj.getDataEntityType().getName())) {
                                }
                                //判断工序状态
                                if(!status.contains(entryObj.getString("oprstatus"))){
                                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]状态不为[开工][完工][关闭],不允许反执行至下达。", "SFCManuftechValidator_40", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                }
                                //判断工序汇报单是否存在
                                if(processReportMap.containsValue(entryObj.getString("id"))){
                                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已经汇报,不允许反执行至下达。", "SFCManuftechValidator_153", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                }

                                //判断是否存在审核的工序转移单
                                if("1003".equals(entryObj.getString("machiningtype"))) {
                                    // Only an entry of machining type "1003" is tested against the
                                    // transfer bill map; entries of other types skip this test.
                                    if(proTransferBillMap.containsValue(entryObj.getLong("id"))){
                                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]下游存在审核的工序转移单,不允许反执行至下达。", "SFCManuftechValidator_154", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));

                                    }
                                }
                                //判断工序是否已开工倒冲
                                if (bfEntryIdSet.contains(entryObj.getPkValue())) {
                                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已经开工倒冲，操作失败。", "SFCManuftechValidator_157", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                }
                            }
                        }

                    }
                }
            }
        }

    }

    /**
     * Collects srcbillentryid from the entries of im_mdc_mftproorder bills that have an entry
     * pointing at one of the selected operation entries. Callers only test selected entry ids
     * against the result, so any other ids in the set have no effect. An empty selectedIds list gives
     * an "in" filter with no values.
     */
    private Set<Long> getBFEntryIds(List<Object> selectedIds) {
        QFilter qfilter = new QFilter("billentry.srcbillentryid", "in", selectedIds);
        // Loads full bill objects with the listed fields rather than a DataSet, then reads the
        // billentry rows of each bill.
        DynamicObject[] mftProOrders = BusinessDataServiceHelper.load("im_mdc_mftproorder", "id,billno,billentry.srcbillid,billentry.srcbillentryid", new QFilter[]{qfilter});
        Set<Long> bfEntryIdSet = new HashSet<>(16);
        // When no bill matches, the loop adds nothing and the returned set is empty, so the
        // callers' source-entry test never adds a message.
        for(DynamicObject mftProOrder : mftProOrders){
            DynamicObjectCollection billentrys = mftProOrder.getDynamicObjectCollection("billentry");
            for(DynamicObject billentry : billentrys){
                bfEntryIdSet.add(billentry.getLong("srcbillentryid"));
            }
        }
        return bfEntryIdSet;
    }

    private void validDonothingUnstart(Map<Long, Map<String, Object>> orderByEntryId) {
        // Reverses selected entries to started. There are no dependency lookups; the bill must
        // have billstatus "C" and its order row must pass the task-status check only. Each
        // selected entry must be in F or G.
        LinkedHashSet<Object> list = new LinkedHashSet<>();
        List<Object> selectedIds = CheckUtil.getManftechEntryID(this.getOption().getVariableValue("operateOption"));
        if(selectedIds == null){
            return;
        }
        Set<Object> existsIDSet = CheckUtil.getExistsIDSet(dataEntities);
        //允许反执行至开工的工序状态：完工,关闭
        Set<String> status = Sets.newHashSet("F","G");
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            if (!list.contains(billPK) && CheckUtil.getDynamicObjectTypeName(obj) != null) {
                if(!CheckUtil.isDataChange(errors, existsIDSet.contains(billPK))){
                    addErrorMessage(i, errors);
                }else{
                    if (!"C".equals(obj.get("billstatus"))) {
                        list.add(billPK);
                        this.addErrorMessage(dataEntities[i], ResManager.loadKDString("状态不为审核,不允许反执行至开工。", "SFCManuftechValidator_41", "mmc-sfc-opplugin", new Object[0]));
                    }else{
                        // 判断生产工单行状态
                        Map<String, Object> map = orderByEntryId.get(obj.getDynamicObject("mftentryseq").getLong("id"));
                        StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus",obj.getString("billno"),ResManager.loadKDString("反执行至开工", "SFCManuftechValidator_42", "mmc-sfc-opplugin", new Object[0]),map, ResManager.loadKDString("生产","SFCManuftechValidator_145","mmc-sfc-opplugin",new Object[0]));
                        if(error.length() > 0){
                            this.addErrorMessage(dataEntities[i],error.toString());
                        }
                        DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
                        for (int j = 0; j < entryCol.size(); j++) {
                            DynamicObject entryObj = entryCol.get(j);
                            if (selectedIds.contains(entryObj.getPkValue())) {
                                if( entryObj.getBoolean("oprinvalid")){
                                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已作废,不允许反执行至开工。", "SFCManuftechValidator_43", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                }
                                // 委外加工工序暂不做额外校验
                                if ("1002".equals(entryObj.getString("machiningtype")) && "sfc_manftech".equals(obj.getDataEntityType().getName())) {
                                }
                                //判断工序状态
                                if(!status.contains(entryObj.getString("oprstatus"))){
                                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]状态不为[完工][关闭],不允许反执行至开工。", "SFCManuftechValidator_45", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    private void validDonothingUnfinish(Map<Long, Map<String, Object>> orderByEntryId) {
        // Reverses selected entries to finished. The order row gets only the task-status check,
        // and each selected entry must have oprstatus "G", tested with "G".contains.
        LinkedHashSet<Object> list = new LinkedHashSet<>();
        List<Object> selectedIds = CheckUtil.getManftechEntryID(this.getOption().getVariableValue("operateOption"));
        if(selectedIds == null){
            return;
        }
        Set<Object> existsIDSet = CheckUtil.getExistsIDSet(dataEntities);
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            if (!list.contains(billPK) && CheckUtil.getDynamicObjectTypeName(obj) != null) {
                if(!CheckUtil.isDataChange(errors, existsIDSet.contains(billPK))){
                    addErrorMessage(i, errors);
                }else{
                    if (!"C".equals(obj.get("billstatus"))) {
                        list.add(billPK);
                        this.addErrorMessage(dataEntities[i], ResManager.loadKDString("状态不为审核,不允许反执行至完工。", "SFCManuftechValidator_46", "mmc-sfc-opplugin", new Object[0]));
                    }else{
                        // 判断生产工单行状态
                        Map<String, Object> map = orderByEntryId.get(obj.getDynamicObject("mftentryseq").getLong("id"));
                        StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus",obj.getString("billno"),ResManager.loadKDString("反执行至完工", "SFCManuftechValidator_47", "mmc-sfc-opplugin", new Object[0]), map, ResManager.loadKDString("生产","SFCManuftechValidator_145","mmc-sfc-opplugin",new Object[0]));
                        if(error.length() > 0){
                            this.addErrorMessage(dataEntities[i],error.toString());
                        }
                        DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
                        for (int j = 0; j < entryCol.size(); j++) {
                            DynamicObject entryObj = entryCol.get(j);
                            if (selectedIds.contains(entryObj.getPkValue())) {
                                if( entryObj.getBoolean("oprinvalid")){
                                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已作废,不允许反执行至完工。", "SFCManuftechValidator_48", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                }
                                // 委外加工工序暂不做额外校验
                                if ("1002".equals(entryObj.getString("machiningtype")) && "sfc_manftech".equals(obj.getDataEntityType().getName())) {
                                }
                                //判断工序状态
                                if(!"G".contains(entryObj.getString("oprstatus"))){
                                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]状态不为[关闭],不允许反执行至完工。", "SFCManuftechValidator_50", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                                }
                            }
                        }

                    }
                }
            }
        }
    }


    /**
     * 执行操作：作废
     *
     * @param orderByEntryId 生产工单分录ID对应的工单信息
     */
    private void validDonothingCancel(Map<Long, Map<String, Object>> orderByEntryId) {
        // Voids selected entries. Unlike the move checks, neither billstatus nor the production
        // order row is tested, so orderByEntryId is not read. After the data-change test, each
        // selected entry must be in A, B or C and must not already be voided, and both messages
        // can appear for one entry.
        LinkedHashSet<Object> list = new LinkedHashSet<>();
        List<Object> selectedIds = CheckUtil.getManftechEntryID(this.getOption().getVariableValue("operateOption"));
        if(selectedIds == null){
            return;
        }
        Set<Object> existsIDSet = CheckUtil.getExistsIDSet(dataEntities);
        //允许作废的工序状态：创建，计划，确认
        Set<String> status = Sets.newHashSet("A","B","C");

        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            if (!list.contains(billPK) && CheckUtil.getDynamicObjectTypeName(obj) != null) {
                if(!CheckUtil.isDataChange(errors, existsIDSet.contains(billPK))){
                    addErrorMessage(i, errors);
                }else{
                    DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
                    for (int j = 0; j < entryCol.size(); j++) {
                        DynamicObject entryObj = entryCol.get(j);
                        if (selectedIds.contains(entryObj.getPkValue())) {
                            if(!status.contains(entryObj.getString("oprstatus"))){
                                this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]状态不为[创建][计划][确认],不允许作废。", "SFCManuftechValidator_51", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                            }
                            // 委外加工工序暂不做额外校验
                            if ("1002".equals(entryObj.getString("machiningtype")) && "sfc_manftech".equals(obj.getDataEntityType().getName())) {
                            }
                            //判断是否已作废
                            if(entryObj.getBoolean("oprinvalid")){
                                this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已作废,不允许重复作废。", "SFCManuftechValidator_53", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                            }
                        }
                    }
                }
            }
        }
    }


    private void validDonothingUnCancel(Map<Long, Map<String, Object>> orderByEntryId) {
        // Restores voided entries. After the data-change test, each selected entry must be voided
        // and must have an oprtotalsplitqty that is not above zero. For example, a voided entry
        // with oprtotalsplitqty 5 gets the split message and one with 0 passes. billstatus and the
        // order row are not tested.
        LinkedHashSet<Object> list = new LinkedHashSet<>();
        List<Object> selectedIds = CheckUtil.getManftechEntryID(this.getOption().getVariableValue("operateOption"));
        if(selectedIds == null){
            return;
        }
        Set<Object> existsIDSet = CheckUtil.getExistsIDSet(dataEntities);

        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            if (!list.contains(billPK) && CheckUtil.getDynamicObjectTypeName(obj) != null) {
                if(!CheckUtil.isDataChange(errors, existsIDSet.contains(billPK))){
                    addErrorMessage(i, errors);
                }else{
                    DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
                    for (int j = 0; j < entryCol.size(); j++) {
                        DynamicObject entryObj = entryCol.get(j);
                        if (selectedIds.contains(entryObj.getPkValue())) {
                            if(!entryObj.getBoolean("oprinvalid")){
                                this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]未作废,不允许反作废。", "SFCManuftechValidator_54", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                            }
                            // 委外加工工序暂不做额外校验
                            if ("1002".equals(entryObj.getString("machiningtype")) && "sfc_manftech".equals(obj.getDataEntityType().getName())) {
                            }
                            //判断是否发生过拆分
                            if(entryObj.getBigDecimal("oprtotalsplitqty").compareTo(BigDecimal.ZERO) > 0){
                                this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]发生过拆分,不允许反作废。", "SFCManuftechValidator_138", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Returns the parent's property set unchanged, so this validator asks for no fields beyond
     * that default.
     */
    @Override
    public Set<String> preparePropertys() {
        return super.preparePropertys();
    }


    /**
     * Save runs checkHead, which includes the unit conversion check, and then a shorter entry
     * check than submit. For each operation entry, headqty and operationqty must be set and
     * non-zero and headunit must be set. There must also be at least one activity row, each with a
     * processstage and both formula references.
     */
    private void saveCheck(String operate, int i, Map<Long, Map<String, Object>> map, Map<Object, DynamicObject> processRouteMap, Map<Long, Long> manftech) {
        DynamicObject obj = this.dataEntities[i].getDataEntity();
        this.checkHead(obj, operate, i, map, processRouteMap,manftech);

        DynamicObject material = obj.getDynamicObject("material");
        DynamicObject processroute = obj.getDynamicObject("processroute");
        DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
        if (entryCol.size() > 0) {
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject entryObj = entryCol.get(j);
                // isNull on the raw value covers a missing quantity, and compareTo then rejects
                // only zero. So 0 and 0.000 fail, while a negative value such as -1 passes this
                // check.
                if (this.isNull(entryObj.get("headqty")) || entryObj.getBigDecimal("headqty").compareTo(BigDecimal.ZERO) == 0) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“表头数量”不能为0。", "SFCManuftechValidator_56", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }

                if (this.isNull(entryObj.get("operationqty")) || entryObj.getBigDecimal("operationqty").compareTo(BigDecimal.ZERO) == 0) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“工序数量”不能为0。", "SFCManuftechValidator_57", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }

                if (this.isNull(entryObj.getDynamicObject("headunit"))) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下“工序”[%2$s]“表头单位”不能为空。", "SFCManuftechValidator_58", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }

                DynamicObjectCollection subEntryCol = entryObj.getDynamicObjectCollection("actsubentryentity");
                // A missing activity list gets one message per operation entry. The message names
                // the material number and route number from the bill header together with the
                // sequence and operation numbers.
                if (subEntryCol.size() == 0) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("物料【%1$s】工艺路线[%2$s]生成工序序列[%3$s]下“工序”[%4$s]至少录入一条“工序活动”。", "SFCManuftechValidator_59", "mmc-sfc-opplugin", new Object[0]), material.getString("number"), processroute.get("number"), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                for (int k = 0; k < subEntryCol.size(); k++) {
                    DynamicObject subEntryObj = subEntryCol.get(k);
                    // processstage is read as a string, so isNull also counts a whitespace-only
                    // value as missing.
                    if (this.isNull(subEntryObj.getString("processstage"))) {
                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下“工序”[%2$s]工序活动子分录,“工序阶段”不能为空。", "SFCManuftechValidator_60", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }

                    if (this.isNull(subEntryObj.getDynamicObject("actstandardformula"))) {
                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下“工序”[%2$s]工序活动子分录,“标准公式”不能为空。", "SFCManuftechValidator_61", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }

                    // Both formula fields use the same message key, so a row missing both shows
                    // the identical text twice.
                    if (this.isNull(subEntryObj.getDynamicObject("actstandardformula1"))) {
                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下“工序”[%2$s]工序活动子分录,“标准公式”不能为空。", "SFCManuftechValidator_61", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                }
            }
        }
    }

    /**
     * Head checks shared by save and submit. org, billno, the order entry row and billtype must be
     * set, the order entry row must not already carry another stored plan, and checkUnit then
     * verifies unit conversions. Each missing field adds its own message, and checking goes on
     * after a failure.
     */
    private void checkHead(DynamicObject obj, String operate, int i, Map<Long, Map<String, Object>> map, Map<Object, DynamicObject>processRouteMap, Map<Long, Long> manftech) {
        if (this.isNull(obj.getDynamicObject("org"))) {
            this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“生产组织”不能为空。", "SFCManuftechValidator_62", "mmc-sfc-opplugin", new Object[0])));
        }

        // billno is read as a String, so isNull treats a blank or whitespace-only number as
        // missing.
        if (this.isNull(obj.getString("billno"))) {
            this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“单据编码”不能为空。", "SFCManuftechValidator_63", "mmc-sfc-opplugin", new Object[0])));
        }

        if (this.isNull(obj.getDynamicObject("mftentryseq"))) {
            this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“生产工单行号”不能为空。", "SFCManuftechValidator_64", "mmc-sfc-opplugin", new Object[0])));
        }

        if (this.isNull(obj.getDynamicObject("billtype"))) {
            this.addErrorMessage(this.dataEntities[i], ResManager.loadKDString("“单据类型”不能为空。", "SFCManuftechValidator_65", "mmc-sfc-opplugin", new Object[0]));
        }

        // manftech comes from getSfcManftechByOrderEntryId, which leaves out the ids of the bills
        // being validated, so a bill never matches itself. Only plans stored outside this batch
        // count, and the null test on manftech lets the method run without a map.
        if (!isNull(obj.getDynamicObject("mftentryseq")) && manftech!= null && manftech.get(obj.getDynamicObject("mftentryseq").getLong("id")) != null) {
            this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("生产工单行号已存在工序计划。", "SFCManuftechValidator_66", "mmc-sfc-opplugin", new Object[0])));
        }
        this.checkUnit(obj,operate, i, map, processRouteMap);
    }

    /**
     * For every process entry of the bill's route, asks UnitRateConvertUtil for the rate between
     * the material's base unit and the route entry's head unit, and reports a zero rate as a
     * missing conversion. A bill with no route or no order entry row returns at once. One whose
     * row is absent from the map passes null for the material.
     */
    private void checkUnit(DynamicObject obj,String operate, int i, Map<Long, Map<String, Object>> map, Map<Object, DynamicObject> processRouteMap) {
        logger.info(String.format("工序计划保存校验：checkUnit：%1$s",map));
        DynamicObject processRoute = obj.getDynamicObject("processroute");
        if (processRoute == null) {
            return;
        }
        // Replaces the route reference from the bill with the cached route loaded in validate(),
        // which is the object whose processentry rows are read below.
        processRoute = processRouteMap.get(processRoute.getPkValue());
        DynamicObject mftEntrySeq = obj.getDynamicObject("mftentryseq");
        if (mftEntrySeq == null) {
            return;
        }
        DynamicObject baseUnit = obj.getDynamicObject("baseunit");
        Map<String, Object> object = map.get(mftEntrySeq.getLong("id"));
        logger.info(String.format("工序计划保存校验工单分录object：%1$s",object));
        // Falls back to a single space when the base unit or its name is missing, so the message
        // arguments are never null.
        String baseUnitName = baseUnit == null || baseUnit.getString("name") == null ? " " : baseUnit.getString("name");
        DynamicObjectCollection processEntry = processRoute.getDynamicObjectCollection("processentry");

        for (DynamicObject process : processEntry) {
            //调用换算公式查询基本单位和表头单位确保存在
            DynamicObject headUnit = process.getDynamicObject("headunit");
            String headUnitName = headUnit == null || headUnit.getString("name") == null ? " " : headUnit.getString("name");
            // Passes null for any id that is missing: the material from the order row field
            // treeentryentity.materielmasterid, the bill's base unit, or the route entry's head
            // unit.
            BigDecimal unitRateConvert = UnitRateConvertUtil.getUnitRateConvert(
                    object == null ? null : (Long) object.get("treeentryentity.materielmasterid"),
                    baseUnit == null ? null : baseUnit.getLong("id"),
                    headUnit == null ? null : headUnit.getLong("id"));
            // compareTo ignores scale, so 0 and 0.00 both count as no conversion. One message is
            // added for each route entry whose head unit fails, so a route with three entries on
            // the same unconvertible unit gives three messages.
            if (BigDecimal.ZERO.compareTo(unitRateConvert) == 0) {
                // OperateEnum.getValue turns the operation key into the text named at the end of
                // the message.
                String value = OperateEnum.getValue(operate);
                this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工艺路线表头单位:%1$s和物料基本单位:%2$s不存在单位换算关系，%3$s失败。", "SFCManuftechValidator_133", "mmc-sfc-opplugin", new Object[0]), headUnitName, baseUnitName, value));
            }
        }

    }


    /**
     * Unaudit is refused when another plan names this bill as its parent. It is also refused when
     * the order row's business status is not "A", or when the row's plan status is "C" and the
     * bill's transaction type has ismanufetchchange set. A bill without an order entry row, or
     * whose row is not in the map, gets only the first test.
     */
    private void unauditCheck(int i, Map<Long, Long> data, Map<Long, Map<String, Object>> map) {
        DynamicObject obj = this.dataEntities[i].getDataEntity();
        // data is keyed by parentplanid, so the lookup uses the bill's own primary key.
        if (data.containsKey(obj.getPkValue())) {
            this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("存在下游工序计划,不允许反审核。", "SFCManuftechValidator_68", "mmc-sfc-opplugin", new Object[0])));
        }

        if (obj.getDynamicObject("mftentryseq") != null) {
            Map<String, Object> order = map.get(obj.getDynamicObject("mftentryseq").getLong("id"));
            if(order != null) {
                if(!"A".equals(order.get("treeentryentity.bizstatus"))){
                    this.addErrorMessage(this.dataEntities[i],String.format(ResManager.loadKDString("生产工单[%1$s]第[%2$s]行的业务状态不为正常，不允许%3$s。","SFCManuftechValidator_130","mmc-sfc-opplugin",new Object[0]),order.get("billno"),order.get("treeentryentity.seq"),OperateEnum.getValue("unaudit")));
                }
                // A missing transaction type skips the plan-status rule below, even when the order
                // row's plan status is "C".
                DynamicObject transactiontype = obj.getDynamicObject("transactiontype");
                //事务类型启用工序计划变更且工单计划状态为下达时不允许反审核
                if("C".equals(order.get("treeentryentity.planstatus")) && transactiontype != null && transactiontype.getBoolean("ismanufetchchange")) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("生产事务类型启用工序计划变更且生产工单计划状态为下达，工序计划不允许反审核。", "SFCManuftechValidator_158", "mmc-sfc-opplugin", new Object[0])));
                }
            }
        }

    }

    /**
     * Delete needs every operation entry in status A, B or C and no downstream plan. Each entry
     * outside that set adds its own message naming the plan, sequence and operation. For example,
     * a bill with two released entries and a child plan gets three messages.
     */
    private void deleteCheck(int i, Map<Long, Long> sfcManftech) {
        DynamicObject obj = this.dataEntities[i].getDataEntity();
        DynamicObjectCollection oprentrys = obj.getDynamicObjectCollection("oprentryentity");
        Set<String> strs = Sets.newHashSet("A", "B", "C");
        for (DynamicObject opr : oprentrys) {
            if (!strs.contains(opr.getString("oprstatus"))) {
                String oprParent = opr.getString("oprparent");
                String oprNo = opr.getString("oprno");
                this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序计划[%1$s]的工序序列”[%2$s]下工序[%3$s]存在下达或后续操作,不允许删除。", "SFCManuftechValidator_71", "mmc-sfc-opplugin", new Object[0]), obj.getString("billno"), oprParent, oprNo));
            }
        }
        // The same parent-key lookup as in unauditCheck; the map was loaded once in validate() for
        // the whole batch.
        if (sfcManftech.containsKey(obj.getPkValue())) {
            this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("存在下游工序计划,不允许删除。", "SFCManuftechValidator_72", "mmc-sfc-opplugin", new Object[0])));
        }

    }

    //获得下游工序计划
    private Map<Long, Long> getSfcManftech(Set<String> parentPlanIds) {
        // Keys are parent plan ids. When several plans share a parent, later rows replace earlier
        // ones, and the callers only test whether the key is present.
        Map<Long, Long> result = new HashMap<>(16);
        QFilter filter = new QFilter("parentplanid", "in", parentPlanIds);
        // The DataSet is opened in try-with-resources, so it is closed even when reading a row
        // throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getSfcManftech", "sfc_manftech", "id,parentplanid", new QFilter[]{filter}, "")) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                // Upstream plan id to a downstream plan's id. deleteCheck and unauditCheck look up
                // the bill's own primary key in this map with containsKey.
                result.put(next.getLong("parentplanid"), next.getLong("id"));
            }
        }

        return result;
    }

    //按生产工单分录获得工序计划
    private Map<Long, Long> getSfcManftechByOrderEntryId(Set<Long> orderEntryId, Set<Long> ids) {
        // Maps an order entry id to one stored plan on it. A later row for the same entry replaces
        // the earlier one, and checkHead only tests for a non-null value.
        Map<Long, Long> result = new HashMap<>(16);
        QFilter filter = new QFilter("mftentryseq", "in", orderEntryId);
        //过滤当前操作数据
        QFilter filter1 = new QFilter("id", "not in", ids);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getSfcManftechByOrderEntryId", "sfc_manftech", "mftentryseq,id", new QFilter[]{filter,filter1}, "")) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                result.put(next.getLong("mftentryseq"), next.getLong("id"));
            }
        }

        return result;
    }

    /**
     * Audit needs the production order to be audited, meaning billstatus "C", unless the operation
     * option holds an autoAudit variable. The order row's business status must also be "A". When
     * the order row is not in the map, both tests are skipped.
     */
    private void auditCheck(int i, Map<Long, Map<String, Object>> map, Map<Object, DynamicObject> orgMap) {
        DynamicObject obj = this.dataEntities[i].getDataEntity();
        Map<String, Object> order = map.get(obj.getDynamicObject("mftentryseq").getLong("id"));
        if (order != null) {
            // containsVariable tests only that autoAudit is present, whatever its value.
            if (!"C".equals(order.get("billstatus")) && !this.getOption().containsVariable("autoAudit")) {
                this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("上游生产工单未审核。", "SFCManuftechValidator_73", "mmc-sfc-opplugin", new Object[0])));
            }
        }
        if(order != null) {
            if(!"A".equals(order.get("treeentryentity.bizstatus"))){
                this.addErrorMessage(this.dataEntities[i],String.format(ResManager.loadKDString("生产工单[%1$s]第[%2$s]行的业务状态不为正常，不允许%3$s。","SFCManuftechValidator_130","mmc-sfc-opplugin",new Object[0]),order.get("billno"),order.get("treeentryentity.seq"),OperateEnum.getValue("audit")));
            }
        }

    }


    /**
     * Submit first loads every work center referenced by the batch's operation entries. Then, for
     * each bill, it runs checkHead and checks the header fields, the sequence rows in
     * proentryentity, and each operation entry with its resource and activity rows. The two
     * collections are checked against each other: each sequence needs an operation whose oprparent
     * equals its processseq, and each oprparent must name an existing sequence.
     */
    private void submitCheck(String operate, Map<Long, Map<String, Object>> map, Map<Object, DynamicObject> processRouteMap, Map<Long, Long> mftech) {
        Set<Object> workCenterIds = new HashSet<Object>(16);
        // 收集工作中心ID
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            DynamicObjectCollection collection = obj.getDynamicObjectCollection("oprentryentity");
            // Entries without a work center are filtered out before the key is read. The loaded
            // map is later given to QueryOrderUtil.queryWorkCenter for each entry.
            workCenterIds.addAll(collection.stream().filter(x -> x.getDynamicObject("oprworkcenter") != null).map(x -> x.getDynamicObject("oprworkcenter").getPkValue()).collect(Collectors.toSet()));
        }
        Map<Object, DynamicObject> workCenter = WorkcenterQueryHelper.getDataCacheBySet(workCenterIds);
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            //判空
            this.checkHead(obj, operate, i, map, processRouteMap,mftech);
            // qty is read as a BigDecimal into an Object so that isNull can test it; null or zero
            // fails, while a negative quantity passes.
            Object billQty = obj.getBigDecimal("qty");
            if (this.isNull(billQty) || obj.getBigDecimal("qty").compareTo(BigDecimal.ZERO) == 0) {
                this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("数量不能为0。", "SFCManuftechValidator_75", "mmc-sfc-opplugin", new Object[0])));
            }

            // The transaction type, plan start and finish times and plan type are required only
            // here; saveCheck does not test them.
            if (this.isNull(obj.getDynamicObject("transactiontype"))) {
                this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("事务类型不能为空。", "SFCManuftechValidator_76", "mmc-sfc-opplugin", new Object[0])));
            }

            if (this.isNull(obj.get("planstarttime"))) {
                this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("计划开工时间不能为空。", "SFCManuftechValidator_77", "mmc-sfc-opplugin", new Object[0])));
            }

            if (this.isNull(obj.get("planfinishtime"))) {
                this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("计划完工时间不能为空。", "SFCManuftechValidator_78", "mmc-sfc-opplugin", new Object[0])));
            }

            if (this.isNull(obj.getString("plantype"))) {
                this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("计划类型不能为空。", "SFCManuftechValidator_79", "mmc-sfc-opplugin", new Object[0])));
            }

            //工序序列
            DynamicObjectCollection proEntry = obj.getDynamicObjectCollection("proentryentity");
            // An empty sequence list gets this message, and the loop below then has nothing to
            // walk.
            if (proEntry.size() == 0) {
                this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列不能为空。", "SFCManuftechValidator_80", "mmc-sfc-opplugin", new Object[0])));
            }

            // Messages for the relation fields number the row as j + 1, while the name message
            // uses the row's processseq.
            for (int j = 0; j < proEntry.size(); j++) {
                DynamicObject entryObj = proEntry.get(j);
                if (this.isNull(entryObj.getString("processseq"))) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列序列号不能为空。", "SFCManuftechValidator_81", "mmc-sfc-opplugin", new Object[0])));
                }

                if (this.isNull(entryObj.getString("processseqname"))) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列分录序列[%s],序列名称不能为空。", "SFCManuftechValidator_82", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("processseq")));
                }

                //序列类型为A时不检查该处
                if (!"A".equals(entryObj.getString("processseqtype"))) {
                    // These three fields and the in/out order are required only when
                    // processseqtype is not "A".
                    if (this.isNull(entryObj.getString("processrelation"))) {
                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”分录序列[%s],“并行关系”不能为空。", "SFCManuftechValidator_83", "mmc-sfc-opplugin", new Object[0]), j + 1));
                    }

                    if (this.isNull(entryObj.getString("processoutput"))) {
                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”分录序列[%s],“转出工序”不能为空。", "SFCManuftechValidator_84", "mmc-sfc-opplugin", new Object[0]), j + 1));
                    }

                    if (this.isNull(entryObj.getString("processinput"))) {
                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”分录序列[%s],“转入工序”不能为空。", "SFCManuftechValidator_85", "mmc-sfc-opplugin", new Object[0]), j + 1));
                    }

                    //工序列：若转入工序小于转出工序则提示
                    if (NumberUtils.toInt(entryObj.getString("processinput")) < NumberUtils.toInt(entryObj.getString("processoutput"))) {
                        // NumberUtils.toInt gives 0 for a blank or non-numeric value. For example,
                        // input 20 with output 10 passes and input 10 with output 20 fails. A
                        // blank input with output 20 compares 0 with 20, so it fails here as well
                        // as at the blank check above.
                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列分录序列[%s],“转入工序”不能小于“转出工序”。", "SFCManuftechValidator_86", "mmc-sfc-opplugin", new Object[0]), j + 1));
                    }
                }
                //检验工序是否存在
                Set<String> collect = (Set<String>) obj.getDynamicObjectCollection("oprentryentity").stream().filter(x -> StringUtils.isNotBlank(x.getString("oprparent"))).map(x -> x.getString("oprparent")).collect(Collectors.toSet());
                // The set of oprparent values is rebuilt from oprentryentity for each sequence
                // row, with blank values dropped. A sequence row whose processseq matches none of
                // them gets the message.
                if(!collect.contains(entryObj.getString("processseq"))){
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”分录序列[%s],至少需要录入一条“工序”。", "SFCManuftechValidator_87", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("processseq")));
                }
            }

            //工序列表
            DynamicObjectCollection oprEntry = obj.getDynamicObjectCollection("oprentryentity");
            // An empty operation list gets this message, and by this point the sequence loop has
            // also reported each sequence as having no operation.
            if (oprEntry.size() == 0) {
                this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序列表不能为空。", "SFCManuftechValidator_88", "mmc-sfc-opplugin", new Object[0])));
            }
            // The header org is compared below with each entry's oprorg.
            DynamicObject orgObject = obj.getDynamicObject("org");
          //检验工序-工序序列
            for (int j = 0; j < oprEntry.size(); j++) {
                DynamicObject entryObj = oprEntry.get(j);
                if (entryObj.getInt("oprno") % 1 != 0) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]工序号不合法。", "SFCManuftechValidator_89", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                String oprparent = entryObj.getString("oprparent");
                String machiningtype = entryObj.getString("machiningtype");
                // StringUtils.isBlank treats null, empty and whitespace-only as missing.
                if(StringUtils.isBlank(machiningtype)){
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]加工类型不能为空",
                            "SFCManuftechValidator_155", "mmc-sfc-opplugin", new Object[0]), oprparent, entryObj.getString("oprno")));

                }
                // A machiningtype of "1004" always gets a message.
                if(StringUtils.equals("1004", machiningtype)){
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]加工类型不能为[不限制]，请修改。",
                            "SFCManuftechValidator_140", "mmc-sfc-opplugin", new Object[0]), oprparent, entryObj.getString("oprno")));
                }
                DynamicObject oprorg = entryObj.getDynamicObject("oprorg");
                // For machining type "1003" the entry org must differ from the header org; for any
                // other type, blank included, it must match. Orgs are compared by the string form
                // of their primary keys. The rule is skipped when either org is null, and a
                // missing oprorg is reported further down.
                if(StringUtils.equals("1003",machiningtype)){
                    if( orgObject != null && oprorg != null &&  StringUtils.equals(oprorg.getPkValue().toString(), orgObject.getPkValue().toString())){
                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]加工类型为内协加工，加工组织不能与表头生产组织一致，请修改。",
                                "SFCManuftechValidator_156", "mmc-sfc-opplugin", new Object[0]), oprparent, entryObj.getString("oprno")));
                    }
                }else{
                    if( orgObject != null && oprorg != null &&  !StringUtils.equals(oprorg.getPkValue().toString(), orgObject.getPkValue().toString())){
                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]加工类型不为内协加工，加工组织需与表头生产组织一致，请修改。",
                                "SFCManuftechValidator_143", "mmc-sfc-opplugin", new Object[0]), oprparent, entryObj.getString("oprno")));
                    }
                }

                // Only machining type "1002" requires a purchase org; isNull on the raw value
                // treats a missing reference as empty.
                if("1002".equals(machiningtype) && isNull(entryObj.get("purchaseorg"))){
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]为委外加工,“采购组织”不能为空。","SFCManuftechValidator_90", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"),entryObj.getString("oprno")));
                }
                // A blank oprparent is reported as missing. Otherwise it must equal one processseq
                // of this bill, collected from proentryentity for each entry.
                if (this.isNull(entryObj.get("oprparent"))) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序[%s]“工序序列”不能为空。", "SFCManuftechValidator_94", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprno")));
                }else{
                    Set<String> collect = (Set<String>) obj.getDynamicObjectCollection("proentryentity").stream().filter(x -> StringUtils.isNotBlank(x.getString("processseq"))).map(x -> x.getString("processseq")).collect(Collectors.toSet());
                    if(!collect.contains(entryObj.get("oprparent"))){
                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%s]不存在。", "SFCManuftechValidator_95", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent")));
                    }

                }

                if (this.isNull(entryObj.getDynamicObject("oprorg"))) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“加工组织”不能为空。", "SFCManuftechValidator_159", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }

                if (this.isNull(entryObj.getDynamicObject("oprworkcenter"))) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]“工作中心”不能为空。", "SFCManuftechValidator_97", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }

                // oprno and oprdescription are read as strings, so a whitespace-only value counts
                // as missing.
                if (this.isNull(entryObj.getString("oprno"))) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]“工序号”不能为空。", "SFCManuftechValidator_98", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }

                if (this.isNull(entryObj.getString("oprdescription"))) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“工序说明”不能为空。", "SFCManuftechValidator_99", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }

                if (this.isNull(entryObj.getDynamicObject("oprctrlstrategy"))) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“工序控制策略”不能为空。", "SFCManuftechValidator_100", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }

                // oprstatus must be set at submit, while saveCheck does not require it.
                if (this.isNull(entryObj.getString("oprstatus"))) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“状态”不能为空。", "SFCManuftechValidator_101", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }

                // Null or zero fails, while a negative standard quantity passes this check.
                if (this.isNull(entryObj.get("oprstandardqty")) || entryObj.getBigDecimal("oprstandardqty").compareTo(BigDecimal.ZERO) == 0) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%s]下工序[%2$s]“工序标准数量”不能为0。", "SFCManuftechValidator_134", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }

                if (this.isNull(entryObj.getDynamicObject("oprunit"))) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]”工序单位“不能为空。", "SFCManuftechValidator_103", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }

                if (this.isNull(entryObj.get("oprplanbegintime"))) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“计划开始时间”不能为空。", "SFCManuftechValidator_104", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }

                if (this.isNull(entryObj.get("oprplanfinishtime"))) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%s]下工序[%2$s]“计划完成时间”不能为空。", "SFCManuftechValidator_135", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }

                // Zero is allowed here, and only a null or negative ratio fails. The quantity
                // checks nearby reject zero instead.
                if (this.isNull(entryObj.get("upperratio")) || entryObj.getBigDecimal("upperratio").compareTo(BigDecimal.ZERO) < 0) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“汇报上限比例”不能小于0。", "SFCManuftechValidator_106", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }

                if (this.isNull(entryObj.get("floorratio")) || entryObj.getBigDecimal("floorratio").compareTo(BigDecimal.ZERO) < 0) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“汇报下限比例”不能小于0。", "SFCManuftechValidator_107", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }

                // The same headqty and operationqty rules as saveCheck, with the same message
                // keys.
                if (this.isNull(entryObj.get("headqty")) || entryObj.getBigDecimal("headqty").compareTo(BigDecimal.ZERO) == 0) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“表头数量”不能为0。", "SFCManuftechValidator_56", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }

                if (this.isNull(entryObj.get("operationqty")) || entryObj.getBigDecimal("operationqty").compareTo(BigDecimal.ZERO) == 0) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“工序数量”不能为0。", "SFCManuftechValidator_57", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }

                if (this.isNull(entryObj.get("basebatchqty")) || entryObj.getBigDecimal("basebatchqty").compareTo(BigDecimal.ZERO) == 0) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“基本批量”不能为0。", "SFCManuftechValidator_108", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }

                if (this.isNull(entryObj.getDynamicObject("headunit"))) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“表头单位”不能为空。", "SFCManuftechValidator_109", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }

                // isBlank is used, so a whitespace-only inspection type counts as empty.
                if (StringUtils.isBlank(entryObj.getString("inspectiontype"))) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“检验方式”不能为空。", "SFCManuftechValidator_131", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }

                // 开启首检
                if (entryObj.getBoolean("firstinspection") && StringUtils.isBlank(entryObj.getString("firstinspectioncontrol"))) {
                    // Only entries with firstinspection set need a control mode.
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]开启首检“检验控制方式”不能为空。", "SFCManuftechValidator_132", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                // 最早开始时间 不能晚于 最晚开始时间
                if (entryObj.getDate("oprearliestbegintime") != null && entryObj.getDate("oprlatestbegintime") != null
                        && entryObj.getDate("oprearliestbegintime").after(entryObj.getDate("oprlatestbegintime"))) {
                    // Each of the four time-order checks runs only when both dates are set and
                    // uses after(), so equal times pass. For example, an earliest begin time equal
                    // to the latest begin time is accepted.
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“最早开始时间”不能晚于”最晚开始时间”。","SFCManuftechValidator_110","mmc-sfc-opplugin",new Object[0]),entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                // 最早完工时间 不能晚于 最晚完工时间
                if (entryObj.getDate("oprearliestfinishtime") != null && entryObj.getDate("oprlatestfinishtime") != null
                        && entryObj.getDate("oprearliestfinishtime").after(entryObj.getDate("oprlatestfinishtime"))) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“最早完工时间”不能晚于“最晚完工时间”。", "SFCManuftechValidator_111", "mmc-sfc-opplugin", new Object[0]),entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                // 最早开始时间 不能晚于 最早完工时间
                if (entryObj.getDate("oprearliestbegintime") != null && entryObj.getDate("oprearliestfinishtime") != null
                        && entryObj.getDate("oprearliestbegintime").after(entryObj.getDate("oprearliestfinishtime"))) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“最早开始时间”不能晚于”最早完工时间”。","SFCManuftechValidator_112","mmc-sfc-opplugin",new Object[0]),entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                // 最晚开始时间 不能晚于 最晚完工时间
                if (entryObj.getDate("oprlatestbegintime") != null && entryObj.getDate("oprlatestfinishtime") != null
                        && entryObj.getDate("oprlatestbegintime").after(entryObj.getDate("oprlatestfinishtime"))) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]“最晚开始时间”不能晚于”最晚完工时间“。","SFCManuftechValidator_113","mmc-sfc-opplugin",new Object[0]),entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }

                //拆分排程信息
                if(entryObj.getBoolean("oprissplit")){
                    // With oprissplit set, a zero suggested split quantity or minimum work time is
                    // reported. Without it, only negative values of the same two fields are
                    // reported.
                    BigDecimal qty = entryObj.getBigDecimal("oprsuggestsplitqty");
                    if(qty.compareTo(BigDecimal.ZERO) == 0){
                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%s]下工序[%2$s]已勾选了是否拆分排程,“建议拆分数量”必须大于0。","SFCManuftechValidator_136","mmc-sfc-opplugin",new Object[0]),entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }

                    qty = entryObj.getBigDecimal("oprminworktime");
                    if(qty.compareTo(BigDecimal.ZERO) == 0){
                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]已勾选了是否拆分排程,“最小加工时间”必须大于0。","SFCManuftechValidator_115","mmc-sfc-opplugin",new Object[0]),entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                }else{
                    BigDecimal qty = entryObj.getBigDecimal("oprsuggestsplitqty");
                    if(qty.compareTo(BigDecimal.ZERO) < 0){
                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]建议拆分数不能小于0。","SFCManuftechValidator_116","mmc-sfc-opplugin",new Object[0]),entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }

                    qty = entryObj.getBigDecimal("oprminworktime");
                    if(qty.compareTo(BigDecimal.ZERO) < 0){
                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]最小加工时间不能小于0。","SFCManuftechValidator_117","mmc-sfc-opplugin",new Object[0]),entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                }

                // The same split between the checked and unchecked flag as above, here for
                // oprminoverlaptime and oproverlapqty.
                if(entryObj.getBoolean("oprisprocessoverlap")){
                    BigDecimal qty = entryObj.getBigDecimal("oprminoverlaptime");
                    if(qty.compareTo(BigDecimal.ZERO) == 0){
                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]已勾选了是否工序重叠,“重叠最小时间”必须大于0。","SFCManuftechValidator_118","mmc-sfc-opplugin",new Object[0]),entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                    qty = entryObj.getBigDecimal("oproverlapqty");
                    if(qty.compareTo(BigDecimal.ZERO) == 0){
                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]已勾选了是否工序重叠,“重叠批量”必须大于0。","SFCManuftechValidator_137","mmc-sfc-opplugin",new Object[0]),entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                }else{
                    BigDecimal qty = entryObj.getBigDecimal("oprminoverlaptime");
                    if(qty.compareTo(BigDecimal.ZERO) < 0){
                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]重叠最小时间不能小于0。","SFCManuftechValidator_120","mmc-sfc-opplugin",new Object[0]),entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                    qty = entryObj.getBigDecimal("oproverlapqty");
                    if(qty.compareTo(BigDecimal.ZERO) < 0){
                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]重叠批量不能小于0。","SFCManuftechValidator_121","mmc-sfc-opplugin",new Object[0]),entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                }

                // Resource rows are optional, but each row that is present needs a schresource.
                DynamicObjectCollection resEntry = entryObj.getDynamicObjectCollection("ressubentryentity");
                for (int k = 0; k < resEntry.size(); k++) {
                    DynamicObject subEntryObj = resEntry.get(k);
                    if (this.isNull(subEntryObj.getDynamicObject("schresource"))) {
                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]工序排程子分录,“资源编码”不能为空。", "SFCManuftechValidator_122", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                }

                DynamicObjectCollection actEntry = entryObj.getDynamicObjectCollection("actsubentryentity");
                // Each operation entry needs at least one activity row.
                if (actEntry.size() == 0) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]至少录入一条“工序活动-计划”。", "SFCManuftechValidator_123", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }

                // queryWorkCenter maps activity ids to a Boolean using this entry and the cached
                // work centers. For an activity mapped to true, actqty must be above zero;
                // activities that are absent or mapped to false skip the quantity test.
                Map<Object, Boolean> queryWorkCenter = QueryOrderUtil.queryWorkCenter(entryObj, workCenter);
                for (int k = 0; k < actEntry.size(); k++) {
                    DynamicObject subEntryObj = actEntry.get(k);
                    if (this.isNull(subEntryObj.getString("processstage"))) {
                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]工序活动-计划子分录,“工序阶段”不能为空。", "SFCManuftechValidator_124", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }

                    if (this.isNull(subEntryObj.getDynamicObject("actactivity"))) {
                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]工序活动-计划子分录,“活动编码段”不能为空。", "SFCManuftechValidator_125", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }else if (queryWorkCenter.containsKey(subEntryObj.getDynamicObject("actactivity").getPkValue()) && queryWorkCenter.get(subEntryObj.getDynamicObject("actactivity").getPkValue())) {
                        // ZERO.compareTo(actqty) >= 0 means actqty is zero or negative. For
                        // example, actqty 0 gives 0 and fails, while actqty 2 gives -1 and passes.
                        // The row number in the message is k + 1.
                        if (BigDecimal.ZERO.compareTo(subEntryObj.getBigDecimal("actqty")) >= 0) {
                            this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]工序活动-计划子分录第[%3$s]行“基本数量”需要大于0。", "SFCManuftechValidator_126", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno"), k+1));
                        }
                    }

                    if (this.isNull(subEntryObj.getDynamicObject("actunit"))) {
                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]工序活动-计划子分录,“计量单位”不能为空。", "SFCManuftechValidator_127", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }

                    if (this.isNull(subEntryObj.getDynamicObject("actstandardformula"))) {
                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]工序活动-计划子分录,“标准公式”不能为空。", "SFCManuftechValidator_128", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }

                    // Both formula fields share one message key, so a row missing both shows the
                    // same text twice.
                    if (this.isNull(subEntryObj.getDynamicObject("actstandardformula1"))) {
                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]工序活动-计划子分录,“标准公式”不能为空。", "SFCManuftechValidator_128", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }

                    // 计划开始时间 不能晚于 计划完成时间
                    if (subEntryObj.getDate("actplanbegintime") != null && subEntryObj.getDate("actplanfinishtime") != null
                            && subEntryObj.getDate("actplanbegintime").after(subEntryObj.getDate("actplanfinishtime"))) {
                        // The same both-set and strict-after rule as the entry dates, applied to
                        // each activity row.
                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("“工序序列”[%1$s]下工序[%2$s]工序活动-计划子分录“计划开始时间”不能晚于”计划完成时间“。","SFCManuftechValidator_129","mmc-sfc-opplugin",new Object[0]),entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                }
            }
        }
    }

    /**
     * A String counts as null when it is blank after trim, so "  " is treated as null. Any other
     * type counts only when it is null. A null argument is not a String instance, so it takes the
     * else branch.
     */
    private boolean isNull(Object obj) {
        if (obj instanceof String) {
            return obj == null || obj.toString().trim().length() == 0;
        } else {
            return obj == null;
        }
    }



}
