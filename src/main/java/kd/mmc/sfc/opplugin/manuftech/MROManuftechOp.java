/*
 * Operation service plugin for an MRO manufacturing technics bill. Inside the operation
 * transaction it adjusts the bill's operation rows (oprentryentity) and process-group rows
 * (groentryentity) according to the operation key, and it pushes operation hours to other bills.
 * onPreparePropertys makes sure the fields read later are loaded. beginOperationTransaction then
 * takes one branch per key: save fills default units, submit fetches milestone dates from a remote
 * service, auditsave moves rows from status A to D and syncs groups and hours, and the donothing_
 * and group_ keys change the statuses of rows whose ids arrive as JSON in operation options. The
 * save, submit and auditsave branches each gather order-entry hours into a map that updateNRCHour
 * writes once per batch; bills are changed in place and handed back at the end.
 */
package kd.mmc.sfc.opplugin.manuftech;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.manuftech.ManuftechUtil;
import kd.bd.mpdm.common.manuftech.utils.ManuftechCreateBillUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.common.dailyplan.utils.MydailyPlanUtil;
import kd.mmc.sfc.common.manuftech.utils.ChangeTechnicsBillEntryStatus;
import kd.mmc.sfc.common.manuftech.utils.MroManuftechUtil;
import kd.mmc.sfc.opplugin.manuftech.validator.MROManuftechValidator;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MROManuftechOp extends AbstractOperationServicePlugIn {
	private static final Log logger = LogFactory.getLog(MROManuftechOp.class);

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		// Every operation this plugin is bound to is checked by MROManuftechValidator.
		args.addValidator(new MROManuftechValidator());
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// The shared column set comes first, and the keys below add the MRO operation-row and
		// group-row fields; a field that is listed neither here nor by setEntityColumn may be
		// absent from the loaded bills that the transaction code reads and writes.
		ManuftechUtil.setEntityColumn(e);
		// oprentryentity
		e.getFieldKeys().add("project");
		e.getFieldKeys().add("workcard");
		e.getFieldKeys().add("workhourunit");
		e.getFieldKeys().add("opractualbegintime");
		e.getFieldKeys().add("opractualendtime");
		e.getFieldKeys().add("oprassignor");
		e.getFieldKeys().add("oprfunctionlocation");
		e.getFieldKeys().add("oprmodifier");
		e.getFieldKeys().add("oprmodifytime");
		e.getFieldKeys().add("oprmulreceiver");
		e.getFieldKeys().add("oprprocessgroup");
		e.getFieldKeys().add("oprprofessiona");
		e.getFieldKeys().add("oprstudystatus");
		e.getFieldKeys().add("oprtask");
		e.getFieldKeys().add("oprwbs");
		e.getFieldKeys().add("oprworkgroup");
		e.getFieldKeys().add("oprworkhourunit");
		e.getFieldKeys().add("oprworkhours");
		e.getFieldKeys().add("oprcancelworkhours");
		// 工艺异常状态(OprAbnormalStatus)
		e.getFieldKeys().add("abnormalstatus");

		// groentryentity
		e.getFieldKeys().add("groprocessgroup");
		e.getFieldKeys().add("grogroupstatus");
		e.getFieldKeys().add("gromodifier");
		e.getFieldKeys().add("gromodifytime");
		e.getFieldKeys().add("groremark");
		e.getFieldKeys().add("groentryentity.seq");


	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		String operateKey = e.getOperationKey();
		DynamicObject[] bills = e.getDataEntities();
		// Keyed by the pk of a bill's mftentryseq, with the value being one operation row's
		// oprworkhours. Because the key is per bill, a later source-type E row overwrites an
		// earlier one: rows with 2 and then 5 hours leave 5.
		Map<Object, BigDecimal> orderMap = new HashMap<>(16);
		switch (operateKey) {
		case "save":
			// One unit record is read from the cache before the loop and shared as the default for
			// every row whose headunit or oprunit is empty; rows that already have a unit keep it.
			DynamicObject unit = BusinessDataServiceHelper.loadSingleFromCache(10L, "bd_measureunits");
			for (int i = 0; i < bills.length; i++) {
				// Each bill's group rows are handed the current time and the current user id
				// before its operation rows are examined.
				ManuftechCreateBillUtil.setGroEntryEntityValue(bills[i], new Date(), RequestContext.get().getCurrUserId());
				DynamicObjectCollection dynamicObjectCollection = bills[i].getDynamicObjectCollection("oprentryentity");
				for (DynamicObject objects : dynamicObjectCollection) {
					if (null == objects.get("headunit")) {// 主工时单位;
						objects.set("headunit", unit);
					}
					if (null == objects.get("oprunit")) {// 主工时单位;
						objects.set("oprunit", unit);
					}
					if ("E".equals(objects.getString("oprsourcetype")) && bills[i].getDynamicObject("mftentryseq") != null) {
						orderMap.put(bills[i].getDynamicObject("mftentryseq").getPkValue(), objects.getBigDecimal("oprworkhours"));
					}
				}
			}
			// Runs once after all bills are processed; if no row had source type E and an
			// mftentryseq, the map is empty and nothing is loaded or saved.
			updateNRCHour(orderMap);
			break;
		case "auditsave":
			this.auditSave(bills);
			break;
		case "submit":
			// Group ids and project ids are collected across the whole batch, so a single remote
			// call serves every bill.
			Set<Long> processGroupIdList = new HashSet<>(16);
			for (int i = 0; i < bills.length; i++) {
				ManuftechCreateBillUtil.setGroEntryEntityValue(bills[i], new Date(), RequestContext.get().getCurrUserId());
				processGroupIdList.addAll(bills[i].getDynamicObjectCollection("oprentryentity").stream().filter(
						x -> x.getDynamicObject("oprprocessgroup") != null).map(x -> x.getDynamicObject("oprprocessgroup").getLong("id")).collect(Collectors.toSet()));
			}
			Set<Long> projectIds = Arrays.stream(bills).filter(x -> x.getDynamicObject("project") != null).
					map(x -> x.getDynamicObject("project").getLong("id")).collect(Collectors.toSet());
			Map<Long, Map<String, List>> result = new HashMap<>(16);
			try {
				// The result maps a process group id to lists under "premilepostnodes" and
				// "postmilepostnodes", whose elements carry "planstartdate". Any Throwable from
				// the service is rethrown as a KDException carrying its message, or its toString
				// when the message is null, which aborts the submit.
				result = (Map<Long, Map<String, List>>) DispatchServiceHelper.invokeBizService("mmc", "fmm",
						"ProjectPhaseMilepostService", "getProjectPhaseMilepost", new Object[]{new ArrayList<>(projectIds), new ArrayList<>(processGroupIdList), null});
			} catch (Throwable ex) {
				throw new KDException(ex, new ErrorCode("getProjectPhaseMilepost", ex.getMessage() != null ? ex.getMessage() : ex.toString()));
			}
			for (int j = 0; j < bills.length; j++) {
				DynamicObjectCollection dynamicObjectCollection = bills[j].getDynamicObjectCollection("oprentryentity");
				// Both entry collections are sorted before the operation rows are walked and
				// planned times are written.
				MroManuftechUtil.oprentryentitySort(dynamicObjectCollection);
				MroManuftechUtil.groentryentitySort(bills[j].getDynamicObjectCollection("groentryentity"));

				for (DynamicObject objects : dynamicObjectCollection) {
					// 自基订单的工序累计
					if ("E".equals(objects.getString("oprsourcetype")) && bills[j].getDynamicObject("mftentryseq") != null) {
						orderMap.put(bills[j].getDynamicObject("mftentryseq").getPkValue(), objects.getBigDecimal("oprworkhours"));
					}
					// 计划开始时间取工序组的第一个前里程碑节点的计划开始日期；
					// 计划完成时间取工序组的第一个后里程碑节点的计划开始日期；
					DynamicObject project = bills[j].getDynamicObject("project");
					DynamicObject processGroup = objects.getDynamicObject("oprprocessgroup");
					// The lookup uses only the group id; the project only has to be present. A
					// missing, empty or null-headed node list leaves the corresponding planned
					// time as it was.
					if (processGroup != null && project != null && result != null && result.containsKey(processGroup.getLong("id"))) {
						Map<String, List> map = result.get(processGroup.getLong("id"));
						List<Map<String, Object>> premilepostnodes = map.get("premilepostnodes");
						List<Map<String, Object>> postmilepostnodes = map.get("postmilepostnodes");
						if (CollectionUtils.isNotEmpty(premilepostnodes) && premilepostnodes.get(0) != null) {
							objects.set("oprplanbegintime", premilepostnodes.get(0).get("planstartdate"));
						}
						if (CollectionUtils.isNotEmpty(postmilepostnodes) && postmilepostnodes.get(0) != null) {
							objects.set("oprplanfinishtime", postmilepostnodes.get(0).get("planstartdate"));
						}
					}
				}
			}
			// Same single batch write as in the save branch, using hours gathered while the submit
			// rows were walked.
			updateNRCHour(orderMap);
			break;
		case "donothing_cancel":// 取消
			// changeStatus reads its row ids from the operateOption variable. Cancel and uncancel
			// pass an empty status and differ only in the cancel flag.
			changeStatus("", true, "donothing_cancel", bills);
			break;
		case "donothing_uncancel":// 反取消
			changeStatus("", false, "donothing_uncancel", bills);
			break;
		case "donothing_confirm":// 确认
			changeStatus("C", false, "donothing_confirm", bills);
			break;
		case "donothing_release":// 生效
			changeStatus("D", false, "donothing_release", bills);
			break;
		case "donothing_start":// 开始
			changeStatus("E", false, "donothing_start", bills);
			break;
		case "donothing_finish":// 完成
			changeStatus("F", false, "donothing_finish", bills);
			break;
		case "donothing_closed":// 关闭
			changeStatus("G", false, "donothing_closed", bills);
			break;
		case "donothing_repairfinish":// 检修完成
			changeStatus("H", false, "donothing_closed", bills);
			break;
		case "donothing_tocancel":// 转取消
			changeStatus("I", false, "donothing_closed", bills);
			break;
		case "donothing_retain":// 保留
			changeStatus("J", false, "donothing_closed", bills);
			break;
		case "donothing_unconfirm":// 反確認
			changeStatus("C", false, "donothing_unconfirm", bills);
			break;
		case "donothing_unrelease":// 反生效
			changeStatus("D", false, "donothing_unrelease", bills);
			break;
		case "donothing_unstart":// 反開始
			changeStatus("E", false, "donothing_unstart", bills);
			break;
		case "donothing_unfinish":// 反完成
			changeStatus("F", false, "donothing_unfinish", bills);
			break;
		case "donothing_unplan":// 反計划
			changeStatus("B", false, "donothing_unplan", bills);
			break;
		case "donothing_unrepairfinish":// 检修反完成
			// Passes status H with the key "donothing_unplan", the same key the unplan case uses
			// with status B.
			changeStatus("H", false, "donothing_unplan", bills);
			break;
		case "donothing_normal":// 标记异常\正常
			changeStatus("", false, "donothing_normal", bills);
			break;
		case "donothing_abnormal":// 标记异常\正常
			// Normal and abnormal both send an empty status; only the cancel flag (false, then
			// true) and the key tell them apart.
			changeStatus("", true, "donothing_abnormal", bills);
			break;
		case "donothing_abandon":// 报废
			changeStatus("K", false, "donothing_abandon", bills);
			break;
		case "group_start":// 开始
			// group_start and group_unstart below both set status B; the row ids come from
			// groupOperateOption, not operateOption.
			changeGroupStatus("B", bills);
			break;
		case "group_finish":// 完成
			changeGroupStatus("C", bills);
			break;
		case "group_cancel":// 取消
			changeGroupStatus("D", bills);
			break;
		case "group_retain":// 保留
			changeGroupStatus("E", bills);
			break;
		case "group_unrelease":// 反生效
			changeGroupStatus("A", bills);
			break;
		case "group_unstart":// 反开始
			changeGroupStatus("B", bills);
			break;
		default:
			break;
		}
		// The array is the same one received, changed in place by the chosen branch.
		e.setDataEntities(bills);
	}

	private void changeStatus(String status, boolean cancel, String operateKey, DynamicObject[] bills) {
		// The option holds a JSON array of operation-row ids. A null or empty value, or null
		// bills, makes the operation change nothing. A value that is not a JSON array of numbers
		// makes parseArray throw.
		String optionValue = this.getOption().getVariableValue("operateOption");
		if (optionValue == null || "".equals(optionValue) || bills == null) {
			return;
		}
		List<Long> ids = JSON.parseArray(optionValue, Long.class);
		// Duplicates collapse here, for example "[101,102,101]" becomes {101, 102}.
		HashSet<Long> oprentryids = Sets.newHashSet(ids);
		// 状态同步流程编辑到工艺单;
		ChangeTechnicsBillEntryStatus.changeEntryStatus2(status, cancel, operateKey, oprentryids, bills);
		// 完成时同步到调度
		if (StringUtils.equals("donothing_finish", operateKey)) {
			// Only the exact finish key reaches this point with status F; repair-finish uses
			// another key and is not synced.
			MydailyPlanUtil.syncDailyPlan(status, oprentryids);
		}
	}

	private void changeGroupStatus(String status, DynamicObject[] bills) {
		// Same contract as operateOption, but the ids are group rows (groentryentity pks).
		String optionValue = this.getOption().getVariableValue("groupOperateOption");
		// With an empty option nothing is parsed and no group row changes.
		if (optionValue == null || "".equals(optionValue) || bills == null) {
			return;
		}
		List<Long> ids = JSON.parseArray(optionValue, Long.class);
		HashSet<Long> processids = Sets.newHashSet(ids);
		// 更改工序组状态
		ChangeTechnicsBillEntryStatus.changeGroupEntryStatus(status, processids, bills);
	}

	private void auditSave(DynamicObject[] bills) {
		Map<Object, BigDecimal> orderMap = new HashMap<>(16);
		// The user is loaded with only its id and is stamped as modifier on each row changed
		// below.
		DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(RequestContext.get().getCurrUserId(), "bos_user", "id");
		// Collects hours for every operation row of every bill, not only the rows changed here, so
		// all of them are pushed to downstream bills.
		Map<Long, BigDecimal> oprHourMap = new HashMap<>(16);
		for (int index = 0; index < bills.length; index++) {
			DynamicObject manuftechBill = bills[index];
			DynamicObjectCollection groentryentityCol = manuftechBill.getDynamicObjectCollection("groentryentity");
			Set<Long> processGroupIdList = groentryentityCol.stream().filter(x -> x.getDynamicObject("groprocessgroup") != null).map(x -> x.getDynamicObject("groprocessgroup").getLong("id")).collect(Collectors.toSet());
			DynamicObjectCollection oprentryentityCol = manuftechBill.getDynamicObjectCollection("oprentryentity");
			for (int i = 0; i < oprentryentityCol.size(); i++) {
				DynamicObject oprentryentity = oprentryentityCol.get(i);
				Long id = oprentryentity.getLong("id");
				oprHourMap.put(id, oprentryentity.getBigDecimal("oprworkhours"));
				// Only source-type D rows still in status A are moved to D. Their process group
				// must then have a group row with status A, either by resetting a C row or by
				// adding a new one.
				if ("D".equals(oprentryentity.getString("oprsourcetype")) && "A".equals(oprentryentity.getString("oprstatus"))) {
					oprentryentity.set("oprstatus", "D");
					oprentryentity.set("oprmodifier", user);
					oprentryentity.set("oprmodifytime", new Date());
					//同步工序组 
					DynamicObject oprprocessgroup = oprentryentity.getDynamicObject("oprprocessgroup");
					if (null == oprprocessgroup) {
						// Skipping here only bypasses the order-hour check below, which a D row
						// would fail anyway.
						continue;
					}
					if (processGroupIdList.contains(oprprocessgroup.getLong("id"))) {
						for (DynamicObject groentryentity : groentryentityCol) {
							DynamicObject groprocessgroup = groentryentity.getDynamicObject("groprocessgroup");
							// A group row without a process group maps to 0 and so only matches a
							// group id of 0.
							Long groprocessgroupId = (null == groprocessgroup) ? 0L : groprocessgroup.getLong("id");
							// Only the first matching group row in status C is reset; rows of that
							// group in any other status are left as they are.
							if (groprocessgroupId.equals(oprprocessgroup.getLong("id")) && groentryentity.getString("grogroupstatus").equals("C")) {
								groentryentity.set("grogroupstatus", "A");
								break;
							}
						}

					} else {
						DynamicObject newEntryObj = groentryentityCol.addNew();
						newEntryObj.set("groprocessgroup", oprprocessgroup);
						newEntryObj.set("grogroupstatus", "A");
						newEntryObj.set("gromodifier", user);
						newEntryObj.set("gromodifytime", new Date());
						// Recording the new id means a later row of the same group takes the reset
						// path instead of adding a duplicate group row.
						processGroupIdList.add(oprprocessgroup.getLong("id"));
					}
				}
				// 自基订单的工序累计
				if ("E".equals(oprentryentity.getString("oprsourcetype")) && manuftechBill.getDynamicObject("mftentryseq") != null) {
					orderMap.put(manuftechBill.getDynamicObject("mftentryseq").getPkValue(), oprentryentity.getBigDecimal("oprworkhours"));
				}
			}
			// Sorting happens after rows are appended, so new group rows end up in order too.
			MroManuftechUtil.oprentryentitySort(oprentryentityCol);
			MroManuftechUtil.groentryentitySort(groentryentityCol);
		}
		// Downstream hours are written first, then the order-entry hours, both once for the whole
		// batch.
		updateDownBillHour(oprHourMap);
		updateNRCHour(orderMap);
	}

	private void updateDownBillHour(Map<Long, BigDecimal> oprHourMap) {
		if (oprHourMap.isEmpty()) {
			return;
		}
		Boolean dailyplanUpdate = Boolean.FALSE;
		// Matches daily-plan operation rows whose srcbillentryid is one of the collected
		// operation-row ids. Only the id, source id and workhour fields are loaded and written
		// back.
		QFilter filter = new QFilter("oprentryentity.srcbillentryid", "in", oprHourMap.keySet());
		DynamicObject[] dailyplans = BusinessDataServiceHelper.load("sfc_dailyplan", "id,oprentryentity.srcbillentryid,oprentryentity.workhour",
				new QFilter[]{filter});
		for (DynamicObject dailyplan : dailyplans) {
			DynamicObjectCollection dailyplanOprCol = dailyplan.getDynamicObjectCollection("oprentryentity");
			for (DynamicObject dailyplanOpr : dailyplanOprCol) {
				// The primitive long is autoboxed to Long, so it matches the map's Long keys.
				long srcbillentryid = dailyplanOpr.getLong("srcbillentryid");
				if (oprHourMap.containsKey(srcbillentryid)) {
					dailyplanOpr.set("workhour", oprHourMap.get(srcbillentryid));
					dailyplanUpdate = Boolean.TRUE;
				}
			}
		}
		// Saving is skipped when no loaded row matched, which avoids a needless update call.
		if (dailyplanUpdate) {
			SaveServiceHelper.update(dailyplans);
		}

		Boolean processreportUpdate = Boolean.FALSE;
		// oprentryid on process-report rows is stored as text, so keys are turned into strings for
		// the filter and parsed back below. For example, 123L becomes "123" in the filter, and
		// "123" is read back as 123L for the lookup.
		Set<String> oprentryIdList = oprHourMap.keySet().stream().map(x -> x.toString()).collect(Collectors.toSet());
		QFilter filter1 = new QFilter("sumentry.oprentryid", "in", oprentryIdList);
		DynamicObject[] processreports = BusinessDataServiceHelper.load("sfc_processreportbill", "id,sumentry.oprentryid,sumentry.standardhours",
				new QFilter[]{filter1});
		for (DynamicObject processreport : processreports) {
			DynamicObjectCollection sumentryCol = processreport.getDynamicObjectCollection("sumentry");
			for (DynamicObject sumentry : sumentryCol) {
				// A non-numeric oprentryid would make parseLong throw and fail the operation.
				long oprentryid = Long.parseLong(sumentry.getString("oprentryid"));
				if (oprHourMap.containsKey(oprentryid)) {
					sumentry.set("standardhours", oprHourMap.get(oprentryid));
					processreportUpdate = Boolean.TRUE;
				}
			}
		}
		if (processreportUpdate) {
			SaveServiceHelper.update(processreports);
		}
	}

	/**
	 * 更新订单工时
	 */
	private void updateNRCHour(Map<Object, BigDecimal> orderHourMap) {
		// A null or empty map does nothing. Keys are pk values of order tree entries, taken from
		// each bill's mftentryseq.
		if (MapUtils.isNotEmpty(orderHourMap)) {
			QFilter filter = new QFilter("treeentryentity.id", "in", orderHourMap.keySet());
			// Only orders with at least one tree entry among the keys are loaded. Inside them,
			// entries not in the map keep their planhours.
			DynamicObject[] pom_mronrcs = BusinessDataServiceHelper.load("pom_mroorder", "id,planhours", new QFilter[]{filter});
			for (DynamicObject pom_mronrc : pom_mronrcs) {
				DynamicObjectCollection treeentryentity = pom_mronrc.getDynamicObjectCollection("treeentryentity");
				for (DynamicObject object : treeentryentity) {
					if (orderHourMap.containsKey(object.getPkValue())) {
						object.set("planhours", orderHourMap.get(object.getPkValue()));
					}
				}
			}
			// Uses save rather than update, and runs whenever the map is non-empty, even if the
			// filter loaded no orders.
			SaveServiceHelper.save(pom_mronrcs);
		}
	}
}
