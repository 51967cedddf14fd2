/*
 * On save or submit of change bills, marks the sfc_manftech source bills they reference and writes
 * one change log per source bill. endOperationTransaction gathers source ids from the
 * proentryentity rows and sets their changestatus to "B". afterExecuteOperationTransaction, which
 * the platform runs afterwards, gathers source ids from the oprentryentity rows and pairs each
 * source with the change bill that referenced it. It then replaces the matching sfc_xmanftechlog
 * record with one holding the difference text built by SFCXManfteLogHelper. Each step rebuilds its
 * state from the data entities, and both are skipped when the isFromAudit option is "true".
 */
package kd.mmc.sfc.opplugin.manuftech;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.CommonUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.sfc.business.manuftech.SFCXManfteLogHelper;

public class SFCXManftechSaveOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
	}
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
	}
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// An unset option defaults to "false", so only the exact string "true" skips the status
		// update.
		String isFromAudit = this.getOption().getVariableValue("isFromAudit","false");
		if("true".equals(isFromAudit)){
			return;
		}
		if (("save".equals(e.getOperationKey()) || "submit".equals(e.getOperationKey()))
				&& !CommonUtils.isNull(e.getDataEntities())) {
			DynamicObject[] bills = e.getDataEntities();
			Set<Long> srcBillIds = new HashSet<>(16);
			for (DynamicObject bill : bills) {
				// 同步表体
				DynamicObjectCollection entryColl = bill.getDynamicObjectCollection("proentryentity");
				for (DynamicObject proEntry : entryColl) {
					// The reference field may come back as a bare Long id or as a loaded
					// DynamicObject; any other value, such as null, leaves 0, which the check
					// below drops.
					Long srcBillID = 0L;
					Object promanftechObj = proEntry.get("promanftechid");
					if (promanftechObj instanceof Long) {
						srcBillID = (Long) promanftechObj;
					}
					if (promanftechObj instanceof DynamicObject) {
						srcBillID = ((DynamicObject) promanftechObj).getLong("id");
					}
					if (srcBillID != 0) {
						// Collecting into a set means a source bill named by several rows or bills
						// is loaded and updated only once.
						srcBillIds.add(srcBillID);
					}
				}
			}
			QFilter[] qFilters = new QFilter[] { new QFilter("id", "in", srcBillIds)};
			// Only changestatus is selected because it is the only field this step changes.
			DynamicObject[] srcBills = BusinessDataServiceHelper.load("sfc_manftech", "changestatus", qFilters);
			if (srcBills != null) {
				for (DynamicObject srcBill : srcBills) {
					if (srcBill != null) {
						srcBill.set("changestatus", "B");
					}
				}
				SaveServiceHelper.update(srcBills);
			}

		}
		
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		String isFromAudit = this.getOption().getVariableValue("isFromAudit","false");
		if("true".equals(isFromAudit)){
			return;
		}
		if (("save".equals(e.getOperationKey()) || "submit".equals(e.getOperationKey()))
				&& !CommonUtils.isNull(e.getDataEntities())) {
			DynamicObject[] bills = e.getDataEntities();
			ArrayList<DynamicObject> xBillLogs = new ArrayList<>(16);

			// These maps link change bill rows to source rows, each source bill to its change
			// bill, and each change bill id to its entity, for the lookups in the log loop below.
			Map<Long, Long> xbillEntryId_srcBillEntryIdMap = new HashMap<>(16);
			Map<Long, Long> srcBillId_xbillIdMap = new HashMap<>(16);
			Map<Long, DynamicObject> xBillId_DyObjMap = new HashMap<>(16);
			Set<Long> srcBillIds = new HashSet<>(16);
			for (DynamicObject bill : bills) {
				Long xbillId = bill.getLong("id");
				xBillId_DyObjMap.put(xbillId, bill);

				// 同步表体
				DynamicObjectCollection entryColl = bill.getDynamicObjectCollection("oprentryentity");
				for (DynamicObject oprEntry : entryColl) {
					Long xbillEntryid = oprEntry.getLong("id");
					Long srcBillID = 0L;
					Long srcBillEntryID = 0L;
					Object oprmanftechObj = oprEntry.get("oprmanftechid");
					if (oprmanftechObj instanceof DynamicObject) {
						srcBillID = ((DynamicObject) oprmanftechObj).getLong("id");
					} else if (oprmanftechObj instanceof Long) {
						srcBillID = (Long) oprmanftechObj;
					}
					
					// Unlike the source bill, a missing or unrecognised source row reference is
					// still recorded, mapped to 0, as long as the source bill id is set.
					Object oprentryidObj = oprEntry.get("oprentryid");
					if (oprentryidObj instanceof DynamicObject) {
						srcBillEntryID = ((DynamicObject) oprentryidObj).getLong("id");
					}
					if (oprentryidObj instanceof Long) {
						srcBillEntryID = (Long) oprentryidObj;
					}
					if (srcBillID != 0) {
						srcBillIds.add(srcBillID);
						xbillEntryId_srcBillEntryIdMap.put(xbillEntryid, srcBillEntryID);
						// 这里有个假设，一个srcbill，一个单据内,也只能修改一次
						srcBillId_xbillIdMap.put(srcBillID, xbillId);
					}
				}
			}
			QFilter[] qFilters = new QFilter[] { new QFilter("id", "in", srcBillIds) };

			// 需要的字段
			String sels = SFCXManfteLogHelper.getSrcBillSelects();
			DynamicObject[] srcBills = BusinessDataServiceHelper.load("sfc_manftech", sels, qFilters);
			if (srcBills != null) {
				for (DynamicObject srcBill : srcBills) {
					Long srcBillId = srcBill.getLong("id");
					// 获取对应的变更单
					Long xbillId = srcBillId_xbillIdMap.get(srcBillId);
					//对应的变更单
					DynamicObject xbill =  xBillId_DyObjMap.get(xbillId);
					//删除旧的日志
					QFilter qFilter1 = new QFilter("srcbillid", "=", srcBillId);
					QFilter qFilter2 = new QFilter("xbillid", "=", xbillId);
					QFilter qFilter3 = new QFilter("srcbillversion", "=", srcBill.getString("version"));
					// Deleting by source id, change bill id and the source's current version makes
					// a repeated save replace the log: saving change bill 7 twice against source 3
					// at version "2" leaves one record, while logs for other source versions
					// remain.
					DeleteServiceHelper.delete("sfc_xmanftechlog", new QFilter[]{qFilter1,qFilter2,qFilter3});
					
					// 开始创建日志
					MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("sfc_xmanftechlog");
					DynamicObject xBillLog = new DynamicObject(dataEntityType);
					xBillLog.set("mftorg", srcBill.get("org"));
					xBillLog.set("srcbillid", srcBill.getPkValue());
					xBillLog.set("srcbillno", srcBill.getString("billno"));
					xBillLog.set("srcbillversion", srcBill.getString("version"));
				
					xBillLog.set("xbillid", xbill.getPkValue());
					xBillLog.set("xbillno", xbill.getString("billno"));
					
					// The creator is the current user, read from the cache as a bos_user object
					// rather than stored as a raw id.
					xBillLog.set("creator", BusinessDataServiceHelper.loadSingleFromCache(UserServiceHelper.getCurrentUserId(), "bos_user"));
					
					xBillLog.set("biztime", xbill.getDate("changedate"));		
					xBillLog.set("xreason", xbill.getString("reason"));
					// 修改项目和旧值
					Map<String,String> map = SFCXManfteLogHelper.compareOrderBillNXOrderBill(srcBill,xbill,xbillEntryId_srcBillEntryIdMap);
					// The three difference sections are joined in a fixed order: header, then
					// proentryentity rows, then oprentryentity rows.
					String xmdlog = map.get("sfc_xmanftech") + map.get("proentryentity") + map.get("oprentryentity");
					xBillLog.set("xmdjson_tag", xmdlog);
					xBillLogs.add(xBillLog);
				}

			}

			// 保存日志
			if (xBillLogs.size() != 0) {
				SaveServiceHelper.save(xBillLogs.toArray(new DynamicObject[0]));
			}
		}
		
	}
}
