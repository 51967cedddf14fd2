/*
 * Validates maintenance process-route bills before the platform runs an operation on them. Each
 * bill has a header, an operation entry list (oprentryentity) and a process-group entry list
 * (groentryentity), and every problem is reported as an error message on that bill. validate picks
 * a check from the operation key. Submit and audit-save check required fields and uniqueness,
 * delete checks operation statuses, and dispatch checks the selected rows. The many donothing_
 * keys go through row_operation and the group_ keys go through validDonothingGroup. Upstream
 * work-order rows are loaded once, keyed by the entry id held in mftentryseq, and handed down to
 * the per-status checks. Selected rows come from an option variable (operateOption for operation
 * rows, groupOperateOption for group rows) read through CheckUtil.getManftechEntryID, and two
 * paths also query daily plans for report records that have a begin time but no end time.
 */
package kd.mmc.sfc.opplugin.manuftech.validator;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.manuftech.MROManuftechUtil;
import kd.bd.mpdm.opplugin.manutemplet.AtomServiceUtilsOp;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.validate.AbstractValidator;
import kd.mmc.sfc.common.manuftech.utils.CheckManuOrderUtil;
import kd.mmc.sfc.common.manuftech.utils.CheckUtil;
import kd.mmc.sfc.common.utils.QueryOrderUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Runs inside the platform's validation step. Every check reads this.dataEntities and reports
 * through addErrorMessage, so one bill can collect many messages in a single pass rather than
 * stopping at the first.
 */
public class MROManuftechValidator extends AbstractValidator {

	/**
	 * 检修工艺操作控制
	 */
	@Override
	public void validate() {
		// The operation key alone decides which branch below runs. A key with no matching case
		// reaches default and adds no error, so the operation passes this validator unchanged.
		String operate = this.getOperateKey();
		// Collects the distinct upstream work-order entry ids so the order data can be fetched in
		// one call for all bills instead of once per bill. A bill without mftentryseq adds no id,
		// and two bills on the same entry add it once because this is a set.
		Set<Long> orderEntryIds = new HashSet<>(16);
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			if (obj.getDynamicObject("mftentryseq") != null) {
				orderEntryIds.add(obj.getDynamicObject("mftentryseq").getLong("id"));
			}
		}
		// Maps each order entry id to a field map of its work order. It is built for every
		// operation key, but only the submit, audit-save and donothing_ branches read it; delete,
		// dispatch and the group_ keys ignore it.
		Map<Long, Map<String, Object>> ordermap = QueryOrderUtil.getMroOrderByEntryId(orderEntryIds);
		switch (operate) {
		case "submit":
			this.submitCheck(operate, ordermap);
			break;
		// Audit-save runs the full submit checks first and then the group-status check, so
		// messages from both can appear on the same bill.
		case "auditsave":
			this.submitCheck(operate, ordermap);
			this.auditSaveCheck();
			break;
		// Delete is checked bill by bill through the array index because deleteCheck reports
		// against dataEntities[i].
		case "delete":
			for (int i = 0; i < this.dataEntities.length; i++) {
				this.deleteCheck(i);
			}
			break;
		case "processdispatch":
			this.processDispatchCheck();
			break;
		// 工序操作界面
		case "donothing_confirm":
			// Each operation-row key is passed to row_operation as the same literal. row_operation
			// runs the shared header and daily-plan checks and then the check that matches this
			// key.
			this.row_operation("donothing_confirm", ordermap);
			break;
		case "donothing_release":
			this.row_operation("donothing_release",ordermap);
			break;
		case "donothing_start":
			this.row_operation("donothing_start", ordermap);
			break;
		case "donothing_finish":
			this.row_operation("donothing_finish", ordermap);
			break;
		case "donothing_repairfinish":
			this.row_operation("donothing_repairfinish",ordermap);
			break;
		case "donothing_closed":
			this.row_operation("donothing_closed", ordermap);
			break;
		case "donothing_unplan":
			this.row_operation("donothing_unplan",ordermap);
			break;
		case "donothing_unconfirm":
			this.row_operation("donothing_unconfirm",ordermap);
			break;
		case "donothing_unrelease":
			this.row_operation("donothing_unrelease", ordermap);
			break;
		case "donothing_unstart":
			this.row_operation("donothing_unstart",ordermap);
			break;
		case "donothing_unfinish":
			this.row_operation("donothing_unfinish",ordermap);
			break;
		case "donothing_unrepairfinish":
			this.row_operation("donothing_unrepairfinish",ordermap);
			break;
		case "donothing_cancel":
			this.row_operation("donothing_cancel", ordermap);
			break;
		case "donothing_uncancel":
			this.row_operation("donothing_uncancel",ordermap);
			break;
		case "donothing_tocancel":
			this.row_operation("donothing_tocancel",ordermap);
			break;
		case "donothing_retain":
			this.row_operation("donothing_retain",ordermap);
			break;
		case "donothing_normal":
			this.row_operation("donothing_normal",ordermap);
			break;
		case "donothing_abnormal":
			this.row_operation("donothing_abnormal",ordermap);
			break;
		// 工序组操作界面
		case "group_start":
			// Group keys need only the group selection and the bill data, so the work-order map is
			// not passed on.
			this.validDonothingGroup("group_start");
			break;
		case "group_finish":
			this.validDonothingGroup("group_finish");
			break;
		case "group_cancel":
			this.validDonothingGroup("group_cancel");
			break;
		case "group_retain":
			this.validDonothingGroup("group_retain");
			break;
		case "group_unrelease":
			this.validDonothingGroup("group_unrelease");
			break;
		case "group_unstart":
			this.validDonothingGroup("group_unstart");
			break;
		default:
			break;
		}
	}

	// 保存提交
	private void submitCheck(String operate, Map<Long, Map<String, Object>> ordermap) {
		// Each bill is checked on its own, and every failing field on every row adds its own
		// message, so a user sees all gaps at once rather than one at a time.
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
			// An empty operation list is reported, but the method goes on. The row loop then
			// simply does nothing, and the upstream-order check below can still add a second
			// message.
			if (entryCol.isEmpty()) {
				this.addErrorMessage(this.dataEntities[i],
						ResManager.loadKDString("工序列表不能为空。", "MROManuftechValidator_0", "mmc-sfc-opplugin"));
			}
			//工序组 + 行业 非空唯一校验
			Set<String> keySet = new HashSet<>(entryCol.size());
			// keySet is created fresh for each bill, so group+industry uniqueness is enforced only
			// within one bill's operation list, not across bills in the same batch.
			for (int j = 0; j < entryCol.size(); j++) {
				DynamicObject entryObj = entryCol.get(j);
				// isNull treats a blank or whitespace-only string as missing. Each message is
				// formatted with the row's oprno, which is itself empty in the text when the
				// operation-number check below also fails.
				if (this.isNull(entryObj.getString("oprorg"))) {
					this.addErrorMessage(this.dataEntities[i], String.format(
							ResManager.loadKDString("工序[%s]“生产组织”不能为空。", "MROManuftechValidator_1", "mmc-sfc-opplugin"),
							entryObj.getString("oprno")));
				}
				if (this.isNull(entryObj.getString("oprno"))) {
					this.addErrorMessage(this.dataEntities[i], String.format(
							ResManager.loadKDString("工序[%s]“工序号”不能为空。", "MROManuftechValidator_2", "mmc-sfc-opplugin"),
							entryObj.getString("oprno")));
				}
				if (this.isNull(entryObj.getString("oprstatus"))) {
					this.addErrorMessage(this.dataEntities[i], String.format(
							ResManager.loadKDString("工序[%s]“状态”不能为空。", "MROManuftechValidator_3", "mmc-sfc-opplugin"),
							entryObj.getString("oprno")));
				}
				// The two plan times are read with get rather than getString, so isNull only tests
				// them for null; the blank-string rule does not apply to them.
				if (this.isNull(entryObj.get("oprplanbegintime"))) {
					this.addErrorMessage(this.dataEntities[i],
							String.format(ResManager.loadKDString("工序[%s]“计划开始时间”不能为空。", "MROManuftechValidator_4",
									"mmc-sfc-opplugin"), entryObj.getString("oprno")));
				}
				if (this.isNull(entryObj.get("oprplanfinishtime"))) {
					this.addErrorMessage(this.dataEntities[i],
							String.format(ResManager.loadKDString("工序[%s]“计划完成时间”不能为空。", "MROManuftechValidator_5",
									"mmc-sfc-opplugin"), entryObj.getString("oprno")));
				}
				if (this.isNull(entryObj.getString("oprprocessgroup"))) {
					this.addErrorMessage(this.dataEntities[i],
							String.format(ResManager.loadKDString("工序[%s]“工序組”不能为空。", "MROManuftechValidator_6",
									"mmc-sfc-opplugin"), entryObj.getString("oprno")));
				}
				if (this.isNull(entryObj.getString("oprprofessiona"))) {
					this.addErrorMessage(this.dataEntities[i],
							String.format(ResManager.loadKDString("工序[%s]“行业”不能为空。", "MROManuftechValidator_7",
									"mmc-sfc-opplugin"), entryObj.getString("oprno")));
				}
				if (this.isNull(entryObj.getString("oprworkhourunit"))) {
					this.addErrorMessage(this.dataEntities[i],
							String.format(ResManager.loadKDString("工序[%s]“工时单位”不能为空。", "MROManuftechValidator_8",
									"mmc-sfc-opplugin"), entryObj.getString("oprno")));
				}
				// Begin and finish are compared only when both exist, because a missing one has
				// already been reported above. Date.after is strict, so begin 10:00 with finish
				// 09:00 fails, while begin and finish both at 10:00 pass.
				if (entryObj.getDate("oprplanbegintime") != null && entryObj
						.getDate("oprplanfinishtime") != null) {
					if (entryObj.getDate("oprplanbegintime")
							.after(entryObj.getDate("oprplanfinishtime"))) {
						this.addErrorMessage(this.dataEntities[i],
								String.format(
										ResManager.loadKDString("工序[%s]”计划开始时间“不能晚于”计划完成时间“。",
												"MROManuftechValidator_10", "mmc-sfc-opplugin"),
										entryObj.getString("oprno")));
					}
				}
				// Rows missing the group or the industry are left out of the uniqueness test,
				// since they were already reported above. The key joins the two strings with '#':
				// group G1 and industry M give G1#M. The first row with a key is kept, and every
				// later row with the same key gets its own duplicate message naming its oprno.
				if(!isNull(entryObj.getString("oprprocessgroup")) &&
						!isNull(entryObj.getString("oprprofessiona"))){
					String key = entryObj.getString("oprprocessgroup")+
							"#"+entryObj.getString("oprprofessiona");
					if(keySet.contains(key)){
						this.addErrorMessage(this.dataEntities[i],
								String.format(
										ResManager.loadKDString("工序[%s]存在重复的工序组+行业。",
												"MROManuftechValidator_73", "mmc-sfc-opplugin"),
										entryObj.getString("oprno")));
					}else{
						keySet.add(key);
					}
				}
			}
			// The order state is tested only when the bill links an order entry and ordermap has a
			// row for it; otherwise this step adds nothing. An order billstatus of D, which the
			// message describes as voided upstream, blocks submission.
			if (null != obj.getDynamicObject("mftentryseq")) {
				Map<String, Object> order = ordermap.get(obj.getDynamicObject("mftentryseq")
						.getLong("id"));
				if (order != null) {
					if ("D".equals(order.get("billstatus"))) {
						this.addErrorMessage(this.dataEntities[i],
								ResManager.loadKDString("上游工单已作废，提交失败", "MROManuftechValidator_11", "mmc-sfc-opplugin"));
					}
				}
			}
		}
	}

	/**
	 * Reports every operation row whose status is outside A, B and C, one message per row, so a
	 * bill with three such rows lists three oprno values. A bill with no operation rows passes.
	 */
	private void deleteCheck(int i) {
		DynamicObject obj = this.dataEntities[i].getDataEntity();
		DynamicObjectCollection oprentrys = obj.getDynamicObjectCollection("oprentryentity");
		for (DynamicObject opr : oprentrys) {
			Set<String> strs = Sets.newHashSet("A", "B", "C");
			if (!strs.contains(opr.getString("oprstatus"))) {
				String oprNo = opr.getString("oprno");
				this.addErrorMessage(this.dataEntities[i], String.format(
						ResManager.loadKDString("工序[%s]存在下达或后续操作,不允许删除。", "MROManuftechValidator_12", "mmc-sfc-opplugin"),
						oprNo));
			}
		}
	}
	//审核保存校验
	private void auditSaveCheck() {
		// For each bill, indexes the group entries by process-group id, then flags operation rows
		// whose source type is D and whose matching group entry has group status D. One message is
		// added per such operation row, naming the group number.
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			DynamicObjectCollection groCols = obj.getDynamicObjectCollection("groentryentity");
			// Group entries without a process group are filtered out before the map is built.
			// Collectors.toMap throws IllegalStateException on a repeated key, so the
			// process-group ids in one bill's group entries must be distinct for this check to
			// complete.
			Map<Long, DynamicObject> groMap = groCols.stream().filter(x -> x.getDynamicObject("groprocessgroup") != null).collect(Collectors.toMap(x -> x.getLong("groprocessgroup.id"), r -> r));
			DynamicObjectCollection oprentryentityCol = obj.getDynamicObjectCollection("oprentryentity");
			for (DynamicObject oprentryentity : oprentryentityCol) {
				DynamicObject oprprocessgroup = oprentryentity.getDynamicObject("oprprocessgroup");
				// All four conditions must hold at once. An operation row with no process group,
				// or whose group has no entry in groMap, is skipped without a message.
				if ("D".equals(oprentryentity.getString("oprsourcetype")) &&
						null != oprprocessgroup && groMap.containsKey(oprprocessgroup.getLong("id")) &&
						"D".equals(groMap.get(oprprocessgroup.getLong("id")).getString("grogroupstatus"))) {
					this.addErrorMessage(this.dataEntities[i], String.format(
							ResManager.loadKDString("工序组%1$s状态不为“下达”、“开工”、“完工”。",
									"MROManuftechValidator_74", "mmc-sfc-opplugin"),
							oprprocessgroup.get("number")));
				}
			}
		}
	}

	//工序操作界面
	private void row_operation(String operateKey, Map<Long, Map<String, Object>> orderByEntryId) {
		//校验头界面数据是否发生变化
		Set<Object> existsIDSet = CheckUtil.getExistsIDSet(this.dataEntities);
		// Shared path for operation-row actions. The steps run in a fixed order: the selection
		// check, then per-bill header checks, then the daily-plan check for some keys, then the
		// per-key status check. existsIDSet comes from CheckUtil, and each bill's membership in it
		// is handed to isDataChange below.
		Set<Object> list = new HashSet<>(16);
		// These four keys (cancel, uncancel, abnormal, normal) may run on a bill whose billstatus
		// is not C. Every other key needs billstatus C before the project and task checks are
		// reached.
		Set<String> operateKeySets = Sets.newHashSet("donothing_cancel", "donothing_uncancel",
				"donothing_abnormal", "donothing_normal");

		//获取选中的工序id
		List<Object> selectedIds = CheckUtil.getManftechEntryID(getOption().getVariableValue("operateOption", StringUtils.EMPTY));
		// 判断是否选中行
		if (CollectionUtils.isEmpty(selectedIds)) {
			// With nothing selected, every bill gets the same message and the method returns at
			// once. The header, daily-plan and per-key checks never run, so the later selectedIds
			// == null tests are not reached with an empty selection from here.
			for (int i = 0; i < this.dataEntities.length; i++) {
				this.addErrorMessage(this.getDataEntities()[i], ResManager
						.loadKDString("请选中一行“工序”数据。", "MROManuftechValidator_15", "mmc-sfc-opplugin"));
			}
			return ;
		}

		//工单任务状态为完工、保留、取消、废弃时，不允许变更工序状态
		Set<String> orderTaskStatusSets = Sets.newHashSet("C", "E", "F", "J");
		// Header checks, per bill. The branches are tried in this order: the result of
		// isDataChange, then billstatus, then project state, then work-order task status. A bill
		// whose isDataChange check fails gets only those messages and skips the rest of the header
		// checks.
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Object billPK = obj.getPkValue();
			List<String> errors = new ArrayList<>();
			//校验界面数据是否有修改
			if(!list.contains(billPK) && 
					CheckUtil.getDynamicObjectTypeName(obj) != null){
				// When isDataChange returns false, the messages it placed in errors are attached
				// to bill i through the index-based addErrorMessage overload at the end of this
				// class. Its second argument is whether this bill's primary key is in existsIDSet.
				if(!CheckUtil.isDataChange(errors, existsIDSet.contains(billPK))){
					this.addErrorMessage(i, errors);
				} else{
					//单据状态不为审核且不是作废、反作废、异常、正常操作时，不允许操作
					if (!"C".equals(obj.get("billstatus")) && !operateKeySets.contains(operateKey)) {
						this.addErrorMessage(this.getDataEntities()[i],
								String.format(ResManager.loadKDString("状态不为审核,不允许执行操作。", "MROManuftechValidator_16", "mmc-sfc-opplugin")));
					
					} else {
						//项目状态为财务关闭时不允许操作
						if(null != obj.getDynamicObject("project")
								&& null != obj.getDynamicObject("project").getDynamicObject("prjstate")) {
							
							// The project state is matched on its number. FINANCIALCLOSURE_S adds
							// a message and then uses continue to skip the work-order task check
							// for this bill only; the loop moves on to the next bill.
							String pstatus = obj.getDynamicObject("project").getDynamicObject("prjstate").getString("number");
							if ("FINANCIALCLOSURE_S".equals(pstatus)) {
								this.addErrorMessage(this.getDataEntities()[i],
										String.format(ResManager.loadKDString("项目状态为 “财务关闭”时，不允许变更工序状态。",
												"MROManuftechValidator_68", "mmc-sfc-opplugin")));
								continue;
							}
						}
						if(null != obj.getDynamicObject("mftentryseq")) {
							// The task status is read directly from the linked order entry, not
							// from the order map. Any status in orderTaskStatusSets, which the
							// message describes as finished, retained, cancelled or voided, blocks
							// the change.
							String orderTaskStatus = obj.getDynamicObject("mftentryseq")
									.getString("taskstatus");
							if(orderTaskStatusSets.contains(orderTaskStatus)) {
								this.addErrorMessage(this.dataEntities[i],
										ResManager.loadKDString(
												"工单任务状态为完工、保留、取消、废弃时，不允许变更工序状态。",
												"MROManuftechValidator_69", "mmc-sfc-opplugin"));
							}
						}
					}
				}
			}
		}
		//校验日计划中是否存在未收工记录
		Set<String> checkDailyPlanKeySets = Sets.newHashSet("donothing_retain","donothing_tocancel","donothing_finish","donothing_closed");
		// Retain, to-cancel, finish and closed must not leave open report records in any daily
		// plan. A report sub-entry counts as open when its begin time is set and its end time is
		// null.
		if (checkDailyPlanKeySets.contains(operateKey)) {
			// Messages are collected per source bill id so that each bill receives one combined
			// message, however many open records it has.
			Map<Object,String> errorMaps= new HashMap<>(16);
			SqlBuilder sql = new SqlBuilder();
			// Joins the daily-plan operation rows to this route's operation entries through
			// fsrcbillentryid, then to their report sub-entries and to the daily-plan header.
			// distinct keeps a row listed once even if several report records match it.
			sql.append("select distinct h.fbillno,h.ftaskname,o.fentryid,o.fsrcbillid,t.foprno\r\n");
	    	sql.append("from t_sfc_dpentry_opr o \r\n");
	    	sql.append("inner join t_sfc_mromanftechentry t on t.fentryid = o.fsrcbillentryid ");
	    	sql.append("inner join t_sfc_dpsubentry_rpt g on g.fentryid = o.fentryid\r\n");
	    	sql.append("inner join t_sfc_dailyplan_new h on o.fid = h.fid where\r\n");
	    	// Restricts the query to the operation entry ids the user selected. The text appended
	    	// next continues the same where clause with and.
	    	sql.appendIn("t.fentryid",selectedIds.toArray());
	    	sql.append("and g.freportbegintime is not null and g.freportendtime is null");
	    	// The query runs on the scm route. The DataSet is closed in the finally block, so it
	    	// is released even if formatting a row throws.
	    	DataSet dataSet = DB.queryDataSet(AtomServiceUtilsOp.class.getName(), DBRoute.of("scm"), sql);
	    	try {
	    		for (Row row : dataSet) {
	    			String info = String.format(
							ResManager.loadKDString("工序%1$s在日计划%2$s任务%3$s存在未收工记录，不允许将任务状态变成“保留”、“取消”、“检验完工”、“关闭”。",
												  "MROManuftechValidator_72", "mmc-sfc-opplugin"),
							row.get("foprno"),row.get("fbillno"),row.get("ftaskname")) + "\n";
	    			// merge with String::concat appends each row's text, each ending in a newline.
	    			// For example, two open records for one bill produce a two-line string under
	    			// one key. Keys are the fsrcbillid values as returned from the query.
	    			errorMaps.merge(row.get("fsrcbillid"), info, String::concat);
				}
			} finally {
				if (dataSet != null) {
					dataSet.close();
				}
			}
			for (int i = 0; i < this.dataEntities.length; i++) {
				DynamicObject obj = this.dataEntities[i].getDataEntity();
				Object pkValue = obj.getPkValue();
				// containsKey matches the bill primary key against those fsrcbillid objects
				// through equals, so both must be the same boxed type for a bill to receive its
				// message.
				if(errorMaps.containsKey(pkValue)){
					this.addErrorMessage(this.dataEntities[i], errorMaps.get(pkValue));
				}
			}
		}
		// The per-key check runs even when the header or daily-plan checks above have already
		// added messages, so one bill can collect both kinds. donothing_normal and
		// donothing_abnormal have no case here and get only the selection and header checks.
		switch (operateKey) {
			case "donothing_confirm":{
				this.validDonothingConfirm(orderByEntryId);
				break;
			}
			case "donothing_release":{
				this.validDonothingRelease(orderByEntryId);
				break;
			}
			case "donothing_start":{
				this.validDonothingStart(orderByEntryId);
				break;
			}
			case "donothing_finish":{
				this.validDonothingFinish(orderByEntryId);
				break;
			}
			case "donothing_repairfinish":{
				this.validDonothingRepairFinish(orderByEntryId);
				break;
			}
			case "donothing_tocancel":{
				this.validDonothingToCancel(orderByEntryId);
				break;
			}
			case "donothing_retain":
				this.validDonothingRetain(orderByEntryId);
				break;
			case "donothing_closed":{
				this.validDonothingClosed(orderByEntryId);
				break;
			}
			case "donothing_unplan":{
				this.validDonothingUnplan(orderByEntryId);
				break;
			}
			case "donothing_unconfirm":{
				this.validDonothingUnconfirm(orderByEntryId);
				break;
			}
			case "donothing_unrelease":{
				this.validDonothingUnrelease(orderByEntryId);
				break;
			}
			case "donothing_unstart":{
				this.validDonothingUnstart(orderByEntryId);
				break;
			}
			case "donothing_unfinish":{
				this.validDonothingUnfinish(orderByEntryId);
				break;
			}
			case "donothing_unrepairfinish":{
				this.validDonothingUnRepairfinish(orderByEntryId);
				break;
			}
			case "donothing_cancel":{
				this.validDonothingCancel(orderByEntryId);
				break;
			}
			case "donothing_uncancel":{
				this.validDonothingUnCancel(orderByEntryId);
				break;
			}
			default:{
				break;
			}
		}
	}

	//工序组操作界面
	private void validDonothingGroup(String key) {
		// Reads the group selection from groupOperateOption, which is separate from the
		// operation-row option. Its entries are compared with the primary keys of groentryentity
		// rows.
		List<Object> selectedIds = CheckUtil.getManftechEntryID(getOption().getVariableValue("groupOperateOption", StringUtils.EMPTY));
		// 判断是否选中行
		if (CollectionUtils.isEmpty(selectedIds)) {
			// With no group selected, every bill gets the same message and nothing else is
			// checked.
			for (int i = 0; i < this.dataEntities.length; i++) {
				this.addErrorMessage(this.getDataEntities()[i], ResManager
						.loadKDString("请选中一行“工序组”数据。", "MROManuftechValidator_17", "mmc-sfc-opplugin"));
			}
			return ;
		}
		//反执行至下达、反执行至开工
		Set<String> groupOpSet = Sets.newHashSet("group_unrelease","group_unstart");
		//工序组状态：完工、取消、保留
		Set<String> closedGroupStatuses = Sets.newHashSet("C", "D", "E");
		//执行至完工、取消、保留时需校验日计划收工记录
		Set<String> operationKeys = Sets.newHashSet("group_finish","group_cancel",
				"group_retain");

		// Group finish is allowed only from A or B; the message names these started and released.
		Set<String> openGroupStatuses = Sets.newHashSet("A", "B");
		// Collects, across all bills, the operation entries whose process group was selected for
		// finish, cancel or retain. These feed one daily-plan query after the loop.
		Set<Object> oprentryids = new HashSet<>(16);

		//工单任务状态为完工、保留、取消、废弃时，不允许变更工序组状态
		Set<String> orderTaskStatusSets = Sets.newHashSet("C", "E", "F", "J");
		// For each bill, the checks run in order: project state, then order task status, then the
		// selected group rows. Either of the first two failures uses continue, so that bill
		// contributes no rows to the daily-plan query.
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			// Reset for each bill so that a bill maps only its own selected groups back to its own
			// operation rows.
			Set<Object> oprprocessgroupids = new HashSet<>(16);
			
			//项目状态校验
			if(null != obj.getDynamicObject("project")
					&& null != obj.getDynamicObject("project").getDynamicObject("prjstate")) {
				// FINANCIALCLOSURE_S on the project's state number blocks every group action on
				// this bill.
				String pstatus = obj.getDynamicObject("project").getDynamicObject("prjstate").getString("number");
				if ("FINANCIALCLOSURE_S".equals(pstatus)) {
					this.addErrorMessage(this.getDataEntities()[i],
							String.format(ResManager.loadKDString("项目状态为 “财务关闭”时，不允许变更工序组状态。",
									"MROManuftechValidator_70", "mmc-sfc-opplugin")));
					continue;
				}
			}
			if(null != obj.getDynamicObject("mftentryseq")) {
				// Reads the task status from the linked order entry. A status in
				// orderTaskStatusSets adds a message and skips this bill's group rows.
				String orderTaskStatus = obj.getDynamicObject("mftentryseq").getString("taskstatus");
				if(orderTaskStatusSets.contains(orderTaskStatus)) {
					this.addErrorMessage(this.dataEntities[i], ResManager.loadKDString(
							"工单任务状态为完工、保留、取消、废弃时，不允许变更工序组状态。",
							"MROManuftechValidator_71", "mmc-sfc-opplugin"));
					continue;
				}
			}
			
			// Only group rows whose primary key is in the selection are examined; each one can add
			// its own message.
			DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("groentryentity");
			for (int j = 0; j < entryCol.size(); j++) {
				DynamicObject entryObj = entryCol.get(j);
				if(selectedIds.contains(entryObj.getPkValue())) {
					// Forward keys (start, finish, cancel, retain) take this branch. A group
					// already in C, D or E, which the message names finished, cancelled or
					// retained, blocks all of them.
					if(!groupOpSet.contains(key)) {
						if(operationKeys.contains(key)) {
							DynamicObject groprocessgroup = entryObj.getDynamicObject("groprocessgroup");
							// The group id is recorded before any status test, so a group that
							// fails the status checks still has its operation rows sent to the
							// daily-plan query.
							oprprocessgroupids.add(groprocessgroup.getPkValue());
						}

						if(closedGroupStatuses.contains(entryObj.getString("grogroupstatus"))) {
							this.addErrorMessage(this.dataEntities[i],
									ResManager.loadKDString(
											"工序组状态为[完工][取消][保留]时，不允许操作“行执行”。",
											"MROManuftechValidator_18", "mmc-sfc-opplugin"));
						} else {
							//执行至开工,工序组状态只能为A
							if("group_start".equals(key)) {
								if(!"A".equals(entryObj.getString("grogroupstatus"))) {
									// The message shows j+1, the group row's one-based position in
									// groentryentity, not a group number. A failing third row is
									// shown as [3].
									this.addErrorMessage(this.dataEntities[i],
											String.format(ResManager.loadKDString(
													"工序组[%1$s]状态不为[下达],不允许执行至开工。",
													"MROManuftechValidator_19", "mmc-sfc-opplugin"), j+1));
								}
							}
							
							//执行至完工,工序组状态应该为A,B
							if("group_finish".equals(key)) {
								// Finish accepts A or B. Any other status not already caught by
								// the closed check above adds this message.
								if(!openGroupStatuses.contains(entryObj.getString("grogroupstatus"))) {
									this.addErrorMessage(this.dataEntities[i],
											String.format(ResManager.loadKDString(
													"工序组[%1$s]状态不为[开工][下达],不允许执行至完工。",
													"MROManuftechValidator_20", "mmc-sfc-opplugin"), j+1));
								}
							}
						}
						
					} else {
						//反执行至开工,工序组状态只能为完工、取消、保留
						if("group_unstart".equals(key)) {
							// Unstart requires the group to be in C, D or E. It is the reverse of
							// the closed-status rule on the forward branch.
							if(!closedGroupStatuses.contains(entryObj.getString("grogroupstatus"))) {
								this.addErrorMessage(this.dataEntities[i],
										String.format(ResManager.loadKDString(
												"工序组[%1$s]状态不为[完工][取消][保留],不允许反执行至开工。",
												"MROManuftechValidator_21", "mmc-sfc-opplugin"), j+1));
							}
						}
						if("group_unrelease".equals(key)) {
							// Unrelease refuses only status A. Every other status, including the
							// closed ones, passes this check.
							if("A".equals(entryObj.getString("grogroupstatus"))) {
								this.addErrorMessage(this.dataEntities[i],
										String.format(ResManager.loadKDString(
												"工序组[%1$s]状态为[下达],不允许反执行至下达。",
												"MROManuftechValidator_75", "mmc-sfc-opplugin"), j+1));
							}
						}
					}
				}
			}
			
			// Maps the selected group ids back to operation rows by comparing the primary key of
			// each row's oprprocessgroup.
			if(oprprocessgroupids.size() > 0) {
				DynamicObjectCollection oprentrys = obj.getDynamicObjectCollection("oprentryentity");
				for (DynamicObject oprentry : oprentrys) {
					Object pkValue = oprentry.getPkValue();
					DynamicObject oprprocessgroup = oprentry.getDynamicObject("oprprocessgroup");
					if(oprprocessgroupids.contains(oprprocessgroup.getPkValue())) {
						oprentryids.add(pkValue);
					}
				}
			}
		}
		// The daily-plan query runs only when at least one bill contributed operation rows, so
		// start and the reverse keys never query.
		if (!oprentryids.isEmpty()) {
			Map<Object,String> errorMaps= new HashMap<>(16);
			SqlBuilder sql = new SqlBuilder();
			// The query is similar to the one in row_operation, but it joins t_mpdm_progroup so
			// the group number (gonum) can appear in the message. It filters on fsrcbillentryid
			// against the collected operation entries.
			sql.append("select distinct o.fid,h.fbillno,o.fentryid,o.fsrcbillid,o.ftechno,go.fnumber gonum\r\n");
	    	sql.append("from t_sfc_dpentry_opr o \r\n");
	    	sql.append("inner join t_mpdm_progroup go on o.fprocessgroupid = go.fid \r\n");
	    	sql.append("inner join t_sfc_dpsubentry_rpt g on g.fentryid = o.fentryid\r\n");
	    	sql.append("inner join t_sfc_dailyplan_new h on o.fid = h.fid where\r\n");
	    	sql.appendIn("o.fsrcbillentryid",oprentryids.toArray());
	    	sql.append("and g.freportbegintime is not null and g.freportendtime is null");
	    	DataSet dataSet = DB.queryDataSet(AtomServiceUtilsOp.class.getName(), DBRoute.of("scm"), sql);
	    	try {
	    		for (Row row : dataSet) {
	    			String info = String.format(
							ResManager.loadKDString("工序组%1$s在日计划%2$s，存在未收工记录，不允许将任务状态变成“保留”、“取消”、“完工”。",
													"MROManuftechValidator_67", "mmc-sfc-opplugin"),
							row.get("gonum"),row.get("fbillno")) + "\n";
	    			// Messages are concatenated per source bill id, one newline-terminated line
	    			// per open record, as in row_operation.
	    			errorMaps.merge(row.get("fsrcbillid"), info, String::concat);
				}
			} finally {
				if (dataSet != null) {
					dataSet.close();
				}
			}
			// Each bill whose primary key equals a collected fsrcbillid gets the combined text as
			// a single message.
			for (int i = 0; i < this.dataEntities.length; i++) {
				DynamicObject obj = this.dataEntities[i].getDataEntity();
				Object pkValue = obj.getPkValue();
				if(errorMaps.containsKey(pkValue)){
					this.addErrorMessage(this.dataEntities[i], errorMaps.get(pkValue));
				}
			}
		}
	}
	//确认
	private void validDonothingConfirm(Map<Long, Map<String, Object>> orderByEntryId) {
		// Reads the selection again from operateOption. When reached through row_operation, an
		// empty selection has already ended validation.
		List<Object> selectedIds = CheckUtil.getManftechEntryID(getOption().getVariableValue("operateOption"));
		if(selectedIds == null) {
			return;
		}
		// A selected row passes only if its status is A or B, which the message names created and
		// planned, and it is not voided. The status test does not depend on the voided test, so
		// one row can get both messages.
		Set<String> status = Sets.newHashSet("B", "A");
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			// map is null when the bill has no linked order entry or the order map has no row for
			// it. That null is passed to CheckManuOrderUtil as is.
			Map<String, Object> map = obj.getDynamicObject("mftentryseq") == null ? null : orderByEntryId.get(obj.getDynamicObject("mftentryseq")
					.getLong("id"));
			// checkTaskStatus checks the order's task state for the action named in the message
			// label. Whatever text it returns is added as one message for the whole bill, not per
			// row.
			StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus",
					obj.getString("billno"),
					ResManager.loadKDString("执行至确认", "MROManuftechValidator_23", "mmc-sfc-opplugin"), map,
					ResManager.loadKDString("检修", "MROManuftechValidator_63", "mmc-sfc-opplugin"));
			if (error.length() > 0) {
				this.addErrorMessage(this.dataEntities[i], error.toString());
			}
			DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
			for (int j = 0; j < entryCol.size(); j++) {
				DynamicObject entryObj = entryCol.get(j);
				// Only rows whose primary key is in the selection are checked. Unselected rows in
				// the same bill are never reported, whatever their state.
				if(selectedIds.contains(entryObj.getPkValue())) {
					if (entryObj.getBoolean("oprinvalid")) {
						this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString(
								"工序序列[%1$s]下工序[%2$s]已作废,不允许执行至确认。", "MROManuftechValidator_24", "mmc-sfc-opplugin"),
								entryObj.getString("oprparent"),
								entryObj.getString("oprno")));
					}
					if (!status.contains(entryObj.getString("oprstatus"))) {
						this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString(
								"工序序列[%1$s]下工序[%2$s]状态不为[创建][计划],不允许执行至确认。", "MROManuftechValidator_25",
								"mmc-sfc-opplugin"), entryObj.getString("oprparent"),
								entryObj.getString("oprno")));
					}
				}
			}
		}
	}
	//下达
	private void validDonothingRelease(Map<Long, Map<String, Object>> orderByEntryId) {
		// Same selection read as confirm. Release also checks the order's business state through
		// checkBizStatus.
		List<Object> selectedIds = CheckUtil.getManftechEntryID(getOption().getVariableValue("operateOption"));
		if(selectedIds == null) {
			return;
		}
		// Rows in E or F, which the message names started and inspection-finished, cannot be
		// released; any other status is accepted.
		Set<String> status = Sets.newHashSet("E", "F");
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Map<String, Object> map = obj.getDynamicObject("mftentryseq") == null ? null : orderByEntryId.get(obj.getDynamicObject("mftentryseq")
																			.getLong("id"));
			StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus",
					obj.getString("billno"),
					ResManager.loadKDString("执行至下达", "MROManuftechValidator_26", "mmc-sfc-opplugin"), map,
					ResManager.loadKDString("检修", "MROManuftechValidator_63", "mmc-sfc-opplugin"));
			if (error.length() > 0) {
				this.addErrorMessage(this.dataEntities[i], error.toString());
			}
			//校验工单业务状态
			StringBuffer error1 = CheckManuOrderUtil.checkManuOrderEntryStatus("checkBizStatus",
					obj.getString("billno"),
					ResManager.loadKDString("执行至下达", "MROManuftechValidator_26", "mmc-sfc-opplugin"), map,
					ResManager.loadKDString("检修", "MROManuftechValidator_63", "mmc-sfc-opplugin"));
			if (error1.length() > 0) {
				this.addErrorMessage(this.dataEntities[i], error1.toString());
			}
			DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
			for (int j = 0; j < entryCol.size(); j++) {
				DynamicObject entryObj = entryCol.get(j);
				if(selectedIds.contains(entryObj.getPkValue())) {
					if (entryObj.getBoolean("oprinvalid")) {
						this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString(
								"工序序列[%1$s]下工序[%2$s]已作废,不允许执行至下达。", "MROManuftechValidator_27",
								"mmc-sfc-opplugin"), entryObj.getString("oprparent"),
								entryObj.getString("oprno")));
					}
					if (status.contains(entryObj.getString("oprstatus"))) {
						this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString(
								"工序序列[%1$s]下工序[%2$s]状态为[开工][检验完工],不允许执行至下达。", "MROManuftechValidator_28",
								"mmc-sfc-opplugin"), entryObj.getString("oprparent"),
								entryObj.getString("oprno")));
					}
				}
			}
		}
	}
	//开工
	private void validDonothingStart(Map<Long, Map<String, Object>> orderByEntryId) {
		// Start checks both the order task state and the order business state, then the selected
		// rows.
		List<Object> selectedIds = CheckUtil.getManftechEntryID(getOption().getVariableValue("operateOption"));
		if(selectedIds == null) {
			return;
		}
		// Only status F, which the message names inspection-finished, blocks start; voided rows
		// are refused separately.
		Set<String> status = Sets.newHashSet("F");
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Map<String, Object> map = obj.getDynamicObject("mftentryseq") == null ? null : orderByEntryId.get(obj.getDynamicObject("mftentryseq")
					.getLong("id"));
			StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus",
					obj.getString("billno"),
					ResManager.loadKDString("执行至开工", "MROManuftechValidator_29", "mmc-sfc-opplugin"), map,
					ResManager.loadKDString("检修", "MROManuftechValidator_63", "mmc-sfc-opplugin"));
			if (error.length() > 0) {
				this.addErrorMessage(this.dataEntities[i], error.toString());
			}
			//校验工单业务状态
			StringBuffer error1 = CheckManuOrderUtil.checkManuOrderEntryStatus("checkBizStatus",
					obj.getString("billno"),
					ResManager.loadKDString("执行至开工", "MROManuftechValidator_29", "mmc-sfc-opplugin"), map,
					ResManager.loadKDString("检修", "MROManuftechValidator_63", "mmc-sfc-opplugin"));
			if (error1.length() > 0) {
				this.addErrorMessage(this.dataEntities[i], error1.toString());
			}
			DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
			for (int j = 0; j < entryCol.size(); j++) {
				DynamicObject entryObj = entryCol.get(j);
				if(selectedIds.contains(entryObj.getPkValue())) {
					if (entryObj.getBoolean("oprinvalid")) {
						this.addErrorMessage(this.dataEntities[i], String.format(
								ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已作废,不允许执行至开工。", "MROManuftechValidator_30",
										"mmc-sfc-opplugin"),
								entryObj.getString("oprparent"),
								entryObj.getString("oprno")));
					}
					if (status.contains(entryObj.getString("oprstatus"))) {
						this.addErrorMessage(this.dataEntities[i],
								String.format(
										ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]状态为[检验完工],不允许执行至开工。",
												"MROManuftechValidator_64", "mmc-sfc-opplugin"),
										entryObj.getString("oprparent"),
										entryObj.getString("oprno")));
					}
				}
			}
		}
	}
	//维修完工
	private void validDonothingRepairFinish(Map<Long, Map<String, Object>> orderByEntryId) {
		// Repair finish uses the same finish-action label as validDonothingFinish for both
		// order-level checks. Its own row messages speak of repair finish.
		List<Object> selectedIds = CheckUtil.getManftechEntryID(getOption().getVariableValue("operateOption"));
		if(selectedIds == null) {
			return;
		}
		// Status F blocks repair finish. Rows in any other status pass unless they are voided.
		Set<String> status = Sets.newHashSet("F");
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Map<String, Object> map = obj.getDynamicObject("mftentryseq") == null ? null : orderByEntryId.get(obj.getDynamicObject("mftentryseq")
					.getLong("id"));
			StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus", obj.getString("billno"),
					ResManager.loadKDString("执行至完工", "MROManuftechValidator_31", "mmc-sfc-opplugin"), map, ResManager.loadKDString("检修", "MROManuftechValidator_63", "mmc-sfc-opplugin"));
			if (error.length() > 0) {
				this.addErrorMessage(this.dataEntities[i], error.toString());
			}
			//校验工单业务状态
			StringBuffer error1 = CheckManuOrderUtil.checkManuOrderEntryStatus("checkBizStatus",
					obj.getString("billno"),
					ResManager.loadKDString("执行至完工", "MROManuftechValidator_31", "mmc-sfc-opplugin"), map,
					ResManager.loadKDString("检修", "MROManuftechValidator_63", "mmc-sfc-opplugin"));
			if (error1.length() > 0) {
				this.addErrorMessage(this.dataEntities[i], error1.toString());
			}
			DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
			for (int j = 0; j < entryCol.size(); j++) {
				DynamicObject entryObj = entryCol.get(j);
				if(selectedIds.contains(entryObj.getPkValue())) {
					if (entryObj.getBoolean("oprinvalid")) {
						this.addErrorMessage(this.dataEntities[i], String.format(
								ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已作废,不允许执行至维修完工。", "MROManuftechValidator_32",
										"mmc-sfc-opplugin"),
								entryObj.getString("oprparent"),
								entryObj.getString("oprno")));
					}
					if (status.contains(entryObj.getString("oprstatus"))) {
						this.addErrorMessage(this.dataEntities[i], String.format(
								ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]状态为[检验完工],不允许执行至维修完工。", "MROManuftechValidator_33",
										"mmc-sfc-opplugin"),
								entryObj.getString("oprparent"),
								entryObj.getString("oprno")));
					}
				}
			}
		}
		
	}
	/**
	 * Finish checks the order's task and business state, then refuses voided selected rows. It
	 * sets no condition on the row status itself.
	 */
	private void validDonothingFinish(Map<Long, Map<String, Object>> orderByEntryId) {
		List<Object> selectedIds = CheckUtil.getManftechEntryID(getOption().getVariableValue("operateOption"));
		if(selectedIds == null) {
			return;
		}
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Map<String, Object> map = obj.getDynamicObject("mftentryseq") == null ? null : orderByEntryId.get(obj.getDynamicObject("mftentryseq")
					.getLong("id"));
			StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus",
					obj.getString("billno"),
					ResManager.loadKDString("执行至完工", "MROManuftechValidator_31", "mmc-sfc-opplugin"), map,
					ResManager.loadKDString("检修", "MROManuftechValidator_63", "mmc-sfc-opplugin"));
			if (error.length() > 0) {
				this.addErrorMessage(this.dataEntities[i], error.toString());
			}
			//校验工单业务状态
			StringBuffer error1 = CheckManuOrderUtil.checkManuOrderEntryStatus("checkBizStatus",
					obj.getString("billno"),
					ResManager.loadKDString("执行至完工", "MROManuftechValidator_31", "mmc-sfc-opplugin"), map,
					ResManager.loadKDString("检修", "MROManuftechValidator_63", "mmc-sfc-opplugin"));
			if (error1.length() > 0) {
				this.addErrorMessage(this.dataEntities[i], error1.toString());
			}
			DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
			for (int j = 0; j < entryCol.size(); j++) {
				DynamicObject entryObj = entryCol.get(j);
				// 作废的工序不可完工
				if(selectedIds.contains(entryObj.getPkValue())) {
					if (entryObj.getBoolean("oprinvalid")) {
						this.addErrorMessage(this.dataEntities[i], String.format(
								ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已作废,不允许执行至完工。", "MROManuftechValidator_65", "mmc-sfc-opplugin"),
								entryObj.getString("oprparent"),
								entryObj.getString("oprno")));
					}
				}
			}
		}
	}
	//取消
	private void validDonothingToCancel(Map<Long, Map<String, Object>> orderByEntryId) {
		// To-cancel checks only the selected rows: voided rows and rows in F are refused. No
		// order-level check is made here.
		List<Object> selectedIds = CheckUtil.getManftechEntryID(getOption().getVariableValue("operateOption"));
		if(selectedIds == null) {
			return;
		}
		Set<String> status = Sets.newHashSet("F");
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
			for (int j = 0; j < entryCol.size(); j++) {
				DynamicObject entryObj = entryCol.get(j);
				if(selectedIds.contains(entryObj.getPkValue())) {
					if (entryObj.getBoolean("oprinvalid")) {
						this.addErrorMessage(this.dataEntities[i], String.format(
								ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已作废,不允许执行至取消。", "MROManuftechValidator_34", "mmc-sfc-opplugin"),
								entryObj.getString("oprparent"),
								entryObj.getString("oprno")));
					}
					if (status.contains(entryObj.getString("oprstatus"))) {
						this.addErrorMessage(this.dataEntities[i], String.format(
								ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]状态为[检验完工],不允许执行至取消。", "MROManuftechValidator_35", "mmc-sfc-opplugin"),
								entryObj.getString("oprparent"),
								entryObj.getString("oprno")));
					}
				}
			}
		}
	}
	//保留
	private void validDonothingRetain(Map<Long, Map<String, Object>> orderByEntryId) {
		// Retain applies the same two row rules as to-cancel: no voided rows and no rows in F.
		// Again no order-level check is made.
		List<Object> selectedIds = CheckUtil.getManftechEntryID(getOption().getVariableValue("operateOption"));
		if(selectedIds == null) {
			return;
		}
		Set<String> status = Sets.newHashSet("F");
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
			for (int j = 0; j < entryCol.size(); j++) {
				DynamicObject entryObj = entryCol.get(j);
				if(selectedIds.contains(entryObj.getPkValue())) {
					if (entryObj.getBoolean("oprinvalid")) {
						this.addErrorMessage(this.dataEntities[i], String.format(
								ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已作废,不允许执行至保留。", "MROManuftechValidator_36", "mmc-sfc-opplugin"),
								entryObj.getString("oprparent"),
								entryObj.getString("oprno")));
					}
					if (status.contains(entryObj.getString("oprstatus"))) {
						this.addErrorMessage(this.dataEntities[i], String.format(
								ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]状态为[检验完工],不允许执行至保留。", "MROManuftechValidator_37", "mmc-sfc-opplugin"),
								entryObj.getString("oprparent"),
								entryObj.getString("oprno")));
					}
				}
			}
		}
	}
	//关闭
	private void validDonothingClosed(Map<Long, Map<String, Object>> orderByEntryId) {
		// Closing checks the order's task and business state. The selected rows must not be voided
		// and must be in F.
		List<Object> selectedIds = CheckUtil.getManftechEntryID(getOption().getVariableValue("operateOption"));
		if(selectedIds == null) {
			return;
		}
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Map<String, Object> map = obj.getDynamicObject("mftentryseq") == null ? null : orderByEntryId.get(obj.getDynamicObject("mftentryseq")
					.getLong("id"));
			StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus",
					obj.getString("billno"),
					ResManager.loadKDString("执行至关闭", "MROManuftechValidator_38", "mmc-sfc-opplugin"), map,
					ResManager.loadKDString("检修", "MROManuftechValidator_63", "mmc-sfc-opplugin"));
			if (error.length() > 0) {
				this.addErrorMessage(this.dataEntities[i], error.toString());
			}
			//校验工单业务状态
			StringBuffer error1 = CheckManuOrderUtil.checkManuOrderEntryStatus("checkBizStatus",
					obj.getString("billno"),
					ResManager.loadKDString("执行至关闭", "MROManuftechValidator_38", "mmc-sfc-opplugin"), map,
					ResManager.loadKDString("检修", "MROManuftechValidator_63", "mmc-sfc-opplugin"));
			if (error1.length() > 0) {
				this.addErrorMessage(this.dataEntities[i], error1.toString());
			}
			DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
			for (int j = 0; j < entryCol.size(); j++) {
				DynamicObject entryObj = entryCol.get(j);
				if(selectedIds.contains(entryObj.getPkValue())) {
					if (entryObj.getBoolean("oprinvalid")) {
						this.addErrorMessage(this.dataEntities[i], String.format(
								ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已作废,不允许执行至关闭。", "MROManuftechValidator_39", "mmc-sfc-opplugin"),
								entryObj.getString("oprparent"),
								entryObj.getString("oprno")));
					}
					// String.contains is used as the test here, so the row must be in F for no
					// message to be added.
					if (!"F".contains(entryObj.getString("oprstatus"))) {
						this.addErrorMessage(this.dataEntities[i], String.format(
								ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]状态不为[检验完工],不允许执行至关闭。", "MROManuftechValidator_40",
										"mmc-sfc-opplugin"),
								entryObj.getString("oprparent"),
								entryObj.getString("oprno")));
					}
				}
			}
		}
	}

	//反执行计划
	private void validDonothingUnplan(Map<Long, Map<String, Object>> orderByEntryId) {
		List<Object> selectedIds = CheckUtil.getManftechEntryID(getOption().getVariableValue("operateOption"));
		if(selectedIds == null) {
			return;
		}
		Set<String> status = Sets.newHashSet("I", "J");
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Map<String, Object> map = obj.getDynamicObject("mftentryseq") == null ? null : orderByEntryId.get(obj.getDynamicObject("mftentryseq")
					.getLong("id"));
			StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus",
					obj.getString("billno"),
					ResManager.loadKDString("反执行至计划", "MROManuftechValidator_41", "mmc-sfc-opplugin"), map,
					ResManager.loadKDString("检修", "MROManuftechValidator_63", "mmc-sfc-opplugin"));
			if (error.length() > 0) {
				this.addErrorMessage(this.dataEntities[i], error.toString());
			}
			DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
			for (int j = 0; j < entryCol.size(); j++) {
				DynamicObject entryObj = entryCol.get(j);
				if(selectedIds.contains(entryObj.getPkValue())) {
					if (entryObj.getBoolean("oprinvalid")) {
						this.addErrorMessage(this.dataEntities[i], String.format(
								ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已作废,不允许反执行至计划。", "MROManuftechValidator_42", "mmc-sfc-opplugin"),
								entryObj.getString("oprparent"),
								entryObj.getString("oprno")));
					}
					if (status.contains(entryObj.getString("oprstatus"))) {
						this.addErrorMessage(this.dataEntities[i], String.format(
								ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]状态为[取消][保留],不允许反执行至计划。",
										"MROManuftechValidator_76", "mmc-sfc-opplugin"),
								entryObj.getString("oprparent"),
								entryObj.getString("oprno")));
					}
				}
			}
		}
	}
	//反执行确认
	private void validDonothingUnconfirm(Map<Long, Map<String, Object>> orderByEntryId) {
		List<Object> selectedIds = CheckUtil.getManftechEntryID(getOption().getVariableValue("operateOption"));
		if(selectedIds == null) {
			return;
		}
		Set<String> status = Sets.newHashSet("B", "I", "J");
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Map<String, Object> map = obj.getDynamicObject("mftentryseq") == null ? null : orderByEntryId.get(obj.getDynamicObject("mftentryseq")
					.getLong("id"));
			StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus",
					obj.getString("billno"),
					ResManager.loadKDString("反执行至确认", "MROManuftechValidator_44", "mmc-sfc-opplugin"), map,
					ResManager.loadKDString("检修", "MROManuftechValidator_63", "mmc-sfc-opplugin"));
			if (error.length() > 0) {
				this.addErrorMessage(this.dataEntities[i], error.toString());
			}
			DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
			for (int j = 0; j < entryCol.size(); j++) {
				DynamicObject entryObj = entryCol.get(j);
				if(selectedIds.contains(entryObj.getPkValue())) {
					if (entryObj.getBoolean("oprinvalid")) {
						this.addErrorMessage(this.dataEntities[i], String.format(
								ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已作废,不允许反执行至确认。", "MROManuftechValidator_45", "mmc-sfc-opplugin"),
								entryObj.getString("oprparent"),
								entryObj.getString("oprno")));
					}
					if (status.contains(entryObj.getString("oprstatus"))) {
						this.addErrorMessage(this.dataEntities[i], String.format(
								ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]状态为[计划][取消][保留],不允许反执行至确认。", "MROManuftechValidator_46", "mmc-sfc-opplugin"),
								entryObj.getString("oprparent"),
								entryObj.getString("oprno")));
					}
				}
			}
		}
	}
	
	//反执行下达
	private void validDonothingUnrelease(Map<Long, Map<String, Object>> orderByEntryId) {
		// Unrelease refuses rows in B or C, which the message names planned and plan-confirmed.
		// Only the order task state is checked.
		List<Object> selectedIds = CheckUtil.getManftechEntryID(getOption().getVariableValue("operateOption"));
		if(selectedIds == null) {
			return;
		}
		Set<String> status = Sets.newHashSet("B", "C");
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Map<String, Object> map = obj.getDynamicObject("mftentryseq") == null ? null : orderByEntryId.get(obj.getDynamicObject("mftentryseq")
					.getLong("id"));
			StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus",
					obj.getString("billno"),
					ResManager.loadKDString("反执行至下达", "MROManuftechValidator_47", "mmc-sfc-opplugin"), map,
					ResManager.loadKDString("检修", "MROManuftechValidator_63", "mmc-sfc-opplugin"));
			if (error.length() > 0) {
				this.addErrorMessage(this.dataEntities[i], error.toString());
			}
			
			DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
			for (int j = 0; j < entryCol.size(); j++) {
				DynamicObject entryObj = entryCol.get(j);
				if(selectedIds.contains(entryObj.getPkValue())) {
					if (entryObj.getBoolean("oprinvalid")) {
						this.addErrorMessage(this.dataEntities[i], String.format(
								ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已作废,不允许反执行至下达。", "MROManuftechValidator_48", "mmc-sfc-opplugin"),
								entryObj.getString("oprparent"),
								entryObj.getString("oprno")));
					}
					if (status.contains(entryObj.getString("oprstatus"))) {
						this.addErrorMessage(this.dataEntities[i], String.format(
								ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]状态为[计划][计划确认],不允许反执行至下达。", "MROManuftechValidator_49", "mmc-sfc-opplugin"),
								entryObj.getString("oprparent"),
								entryObj.getString("oprno")));
					}
				}
			}
		}
	}
	//反执行开工
	private void validDonothingUnstart(Map<Long, Map<String, Object>> orderByEntryId) {
		List<Object> selectedIds = CheckUtil.getManftechEntryID(getOption().getVariableValue("operateOption"));
		if(selectedIds == null) {
			return;
		}
		Set<String> status = Sets.newHashSet("B", "C", "D", "I", "J");
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Map<String, Object> map = obj.getDynamicObject("mftentryseq") == null ? null : orderByEntryId.get(obj.getDynamicObject("mftentryseq")
					.getLong("id"));
			StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus",
					obj.getString("billno"),
					ResManager.loadKDString("反执行至开工", "MROManuftechValidator_50", "mmc-sfc-opplugin"), map,
					ResManager.loadKDString("检修", "MROManuftechValidator_63", "mmc-sfc-opplugin"));
			if (error.length() > 0) {
				this.addErrorMessage(this.dataEntities[i], error.toString());
			}
			DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
			for (int j = 0; j < entryCol.size(); j++) {
				DynamicObject entryObj = entryCol.get(j);
				if(selectedIds.contains(entryObj.getPkValue())) {
					if (entryObj.getBoolean("oprinvalid")) {
						this.addErrorMessage(this.dataEntities[i], String.format(
								ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已作废,不允许反执行至开工。", "MROManuftechValidator_51", "mmc-sfc-opplugin"),
								entryObj.getString("oprparent"),
								entryObj.getString("oprno")));
					}
					if (status.contains(entryObj.getString("oprstatus"))) {
						this.addErrorMessage(this.dataEntities[i], String.format(
								ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]状态为[计划][计划确认][下达][取消][保留],不允许反执行至开工。", "MROManuftechValidator_52", "mmc-sfc-opplugin"),
								entryObj.getString("oprparent"),
								entryObj.getString("oprno")));
					}
				}
			}
		}
	}
	//反执行完工
	private void validDonothingUnfinish(Map<Long, Map<String, Object>> orderByEntryId) {
		List<Object> selectedIds = CheckUtil.getManftechEntryID(getOption().getVariableValue("operateOption"));
		if(selectedIds == null) {
			return;
		}
		Set<String> status = Sets.newHashSet("B", "C", "D", "E", "H", "I", "J");
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Map<String, Object> map = obj.getDynamicObject("mftentryseq") == null ? null : orderByEntryId.get(obj.getDynamicObject("mftentryseq")
					.getLong("id"));
			StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus",
					obj.getString("billno"),
					ResManager.loadKDString("反执行至完工", "MROManuftechValidator_53", "mmc-sfc-opplugin"), map,
					ResManager.loadKDString("检修", "MROManuftechValidator_63", "mmc-sfc-opplugin"));
			if (error.length() > 0) {
				this.addErrorMessage(this.dataEntities[i], error.toString());
			}
			DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
			for (int j = 0; j < entryCol.size(); j++) {
				DynamicObject entryObj = entryCol.get(j);
				if(selectedIds.contains(entryObj.getPkValue())) {
					if (entryObj.getBoolean("oprinvalid")) {
						this.addErrorMessage(this.dataEntities[i], String.format(
								ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已作废,不允许反执行至检验完工。", "MROManuftechValidator_54", "mmc-sfc-opplugin"),
								entryObj.getString("oprparent"),
								entryObj.getString("oprno")));
					}
					if (status.contains(entryObj.getString("oprstatus"))) {
						this.addErrorMessage(this.dataEntities[i], String.format(
								ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]状态为[计划][计划确认][下达][开工][维修完工][取消][保留],不允许反执行至检验完工。",
										"MROManuftechValidator_55", "mmc-sfc-opplugin"),
								entryObj.getString("oprparent"),
								entryObj.getString("oprno")));
					}
				}
			}
		}
	}

	/**
	 * Repair unfinish uses the same set as unfinish but without H. For example, a row in H passes
	 * here but is refused by validDonothingUnfinish.
	 */
	private void validDonothingUnRepairfinish(Map<Long, Map<String, Object>> orderByEntryId) {
		List<Object> selectedIds = CheckUtil.getManftechEntryID(getOption().getVariableValue("operateOption"));
		if(selectedIds == null) {
			return;
		}
		Set<String> status = Sets.newHashSet("B", "C", "D", "E", "I", "J");
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			Map<String, Object> map = obj.getDynamicObject("mftentryseq") == null ? null : orderByEntryId.get(obj.getDynamicObject("mftentryseq")
					.getLong("id"));
			StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus",
					obj.getString("billno"),
					ResManager.loadKDString("反执行至完工", "MROManuftechValidator_53", "mmc-sfc-opplugin"), map,
					ResManager.loadKDString("检修", "MROManuftechValidator_63", "mmc-sfc-opplugin"));
			if (error.length() > 0) {
				this.addErrorMessage(this.dataEntities[i], error.toString());
			}
			DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
			for (int j = 0; j < entryCol.size(); j++) {
				DynamicObject entryObj = entryCol.get(j);
				if(selectedIds.contains(entryObj.getPkValue())) {
					if (entryObj.getBoolean("oprinvalid")) {
						this.addErrorMessage(this.dataEntities[i], String.format(
								ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已作废,不允许反执行至维修完工。", "MROManuftechValidator_56", "mmc-sfc-opplugin"),
								entryObj.getString("oprparent"),
								entryObj.getString("oprno")));
					}
					if (status.contains(entryObj.getString("oprstatus"))) {
						this.addErrorMessage(this.dataEntities[i], String.format(
								ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]状态为[计划][计划确认][下达][开工][取消][保留],不允许反执行至维修完工。", "MROManuftechValidator_57", "mmc-sfc-opplugin"),
								entryObj.getString("oprparent"),
								entryObj.getString("oprno")));
					}
				}
			}
		}
	}
	//作废
	private void validDonothingCancel(Map<Long, Map<String, Object>> orderByEntryId) {
		// Cancel (void) makes no order-level check. A selected row must be in A, B or C and must
		// not already be voided; failing both adds two messages.
		List<Object> selectedIds = CheckUtil.getManftechEntryID(getOption().getVariableValue("operateOption"));
		if(selectedIds == null) {
			return;
		}
		Set<String> status = Sets.newHashSet("A", "B", "C");
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
			for (int j = 0; j < entryCol.size(); j++) {
				DynamicObject entryObj = entryCol.get(j);
				if(selectedIds.contains(entryObj.getPkValue())) {
					if (!status.contains(entryObj.getString("oprstatus"))) {
						this.addErrorMessage(this.dataEntities[i],
								String.format(
										ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]状态不为[创建][计划][确认],不允许作废。",
												"MROManuftechValidator_58", "mmc-sfc-opplugin"),
										entryObj.getString("oprparent"),
										entryObj.getString("oprno")));
					}
					if (entryObj.getBoolean("oprinvalid")) {
						this.addErrorMessage(this.dataEntities[i],
								String.format(
										ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已作废,不允许重复作废。",
												"MROManuftechValidator_59", "mmc-sfc-opplugin"),
										entryObj.getString("oprparent"),
										entryObj.getString("oprno")));
					}
				}
			}
		}
	}
	/**
	 * Uncancel makes no order-level check either. A selected row must currently be voided, and its
	 * total split quantity must not be above zero.
	 */
	private void validDonothingUnCancel(Map<Long, Map<String, Object>> orderByEntryId) {
		List<Object> selectedIds = CheckUtil.getManftechEntryID(getOption().getVariableValue("operateOption"));
		if(selectedIds == null) {
			return;
		}
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
			for (int j = 0; j < entryCol.size(); j++) {
				DynamicObject entryObj = entryCol.get(j);
				if(selectedIds.contains(entryObj.getPkValue())) {
					if (!entryObj.getBoolean("oprinvalid")) {
						this.addErrorMessage(this.dataEntities[i],
								String.format(
										ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]未作废,不允许反作废。",
												"MROManuftechValidator_60", "mmc-sfc-opplugin"),
										entryObj.getString("oprparent"),
										entryObj.getString("oprno")));
					}
					// compareTo ignores scale, so 0 and 0.00 both pass, while any positive amount
					// such as 0.5 blocks uncancel.
					if (entryObj.getBigDecimal("oprtotalsplitqty").compareTo(BigDecimal.ZERO) > 0) {
						this.addErrorMessage(this.dataEntities[i],
								String.format(
										ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]发生过拆分,不允许反作废。",
												"MROManuftechValidator_61", "mmc-sfc-opplugin"),
										entryObj.getString("oprparent"),
										entryObj.getString("oprno")));
					}
				}
			}
		}
	}
	//工序派工
	private void processDispatchCheck() {
		// Dispatch reads the operation-row option like row operations, but it runs none of
		// row_operation's header or daily-plan checks.
		List<Object> selectedIds = CheckUtil.getManftechEntryID(getOption().getVariableValue("operateOption", StringUtils.EMPTY));
		// 判断是否选中行
		if (CollectionUtils.isEmpty(selectedIds)) {
			for (int i = 0; i < this.dataEntities.length; i++) {
				this.addErrorMessage(this.getDataEntities()[i], ResManager
						.loadKDString("请选中一行“工序”数据。", "MROManuftechValidator_15", "mmc-sfc-opplugin"));
			}
			return ;
		}
		// Rows in F or G, which the message names inspection-finished and closed, cannot be
		// dispatched. One message is added per such selected row.
		Set<String> status = Sets.newHashSet("F", "G");
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			DynamicObjectCollection groEntryCol = obj.getDynamicObjectCollection("groentryentity");
			DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
			for (int j = 0; j < entryCol.size(); j++) {
				DynamicObject entryObj = entryCol.get(j);
				if(selectedIds.contains(entryObj.getPkValue())) {
					if (status.contains(entryObj.getString("oprstatus"))) {
						this.addErrorMessage(this.getDataEntities()[i], ResManager.loadKDString(
								"【检验完工】、【关闭】状态下不允许工序派工。",
								"MROManuftechValidator_62", "mmc-sfc-opplugin"));
					} else {
						// Other selected rows with a process group are checked against this bill's
						// group entries by MROManuftechUtil.checkGroupStatus, using the group id
						// as a string. A non-blank result becomes the message. Rows without a
						// group pass.
						DynamicObject processgroup = entryObj.getDynamicObject("oprprocessgroup");
						if(null != processgroup) {
							String result = MROManuftechUtil.checkGroupStatus(groEntryCol, processgroup.getString("id"));
							if(StringUtils.isNotBlank(result)) {
								this.addErrorMessage(this.getDataEntities()[i], result);
							}
						}
					}
				}
			}
		}
	}
	//非空校验
	private boolean isNull(Object obj) {
		// A String counts as null when it is empty after trim, so "  " is null. Any other type
		// counts as null only when it is null, so a Date, a zero or false never does.
		if (obj instanceof String) {
			return obj == null || obj.toString().trim().length() == 0;
		}
		return obj == null;
	}
	/**
	 * 为dataEntities指定行添加多条错误信息
	 */
	private void addErrorMessage(int i, List<String> errors) {
		// Attaches each string as its own message on bill i, in list order. An empty list adds
		// nothing.
		for (String error : errors) {
			this.addErrorMessage(this.getDataEntities()[i], error);
		}
	}
}
