/*
 * Reacts to a business event about inspection results by recomputing quantities on the source
 * production report or process transfer bill entries and on their linked operation-plan entries.
 * handleEvent parses the event source as JSON and passes one object to updateSumEntry.
 * updateSumEntry collects source entry ids from "srcbills", loads the bills named by
 * "ck_srcentitynumber" and the linked sfc_manftech plans, then dispatches to updateProcessReport
 * or updateProTransfer. Both paths convert base quantities into operation-unit quantities through
 * OprUnitHelper.getOprQty and save the bills and plans. The report path also sets first-inspection
 * status and start/completion times, and queues operation-entry status changes that are applied
 * after the reports are saved.
 */
package kd.mmc.sfc.opplugin.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.manuftech.OprUnitHelper;
import kd.bd.mpdm.common.manuftech.bean.ManuFetchEntryBean;
import kd.bd.mpdm.common.manuftech.bean.ManuFetchEntryBeanUtils;
import kd.bd.mpdm.common.manuftech.utils.ChangeEntryStartOrCompletionTimeUtil;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.common.manuftech.utils.ChangeTechnicsBillEntryStatus;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance state, so each event is processed independently of earlier ones.
 */
public class InspResultAuditWbReportPlugin implements IEventServicePlugin {

  private static Log logger = LogFactory.getLog(InspResultAuditWbReportPlugin.class);

  @Override
  public Object handleEvent(KDBizEvent e) {
    Object jParamObject = JSONObject.parse(e.getSource());
    if (jParamObject == null) {
      return e.getEventId();
    }
    JSONObject param = new JSONObject();
    // For an array source only element 0 is used and later elements are ignored. A source that is
    // neither an array nor an object leaves param as an empty JSONObject.
    if (jParamObject instanceof JSONArray) {
      param = ((JSONArray) jParamObject).getJSONObject(0);
    } else if (jParamObject instanceof JSONObject) {
      param = (JSONObject) jParamObject;
    }

    this.updateSumEntry(param);

    return e.getEventId();
  }

  /**
   * 更新生产汇报/工序转移单及工序计划的数量和状态
   */
  private void updateSumEntry(JSONObject param) {
    // entryIds collects every source entry to load. updateEntryIds collects the entries whose
    // first-inspection status must change. In data, the row is result_entryid, the column is
    // samplingresult and the value is srcbillentryid; later code reads only column "Y".
    Set<Long> entryIds = new HashSet<>();
    Set<Long> updateEntryIds = new HashSet<>();
    Table<Long, String, Long> data = HashBasedTable.create();
    JSONArray array = param.getJSONArray("srcbills");
    for (int i = 0; i < array.size(); i++) {
      if (array.getJSONObject(i).getLong("srcbillentryid") != null) {
        entryIds.add(array.getJSONObject(i).getLong("srcbillentryid"));
      }
      // Inspection-status bookkeeping applies only to one fixed biztype and only to rows with a
      // non-blank samplingresult. For example, {result_entryid: 5, samplingresult: "Y",
      // srcbillentryid: 9} puts data(5,"Y")=9 and adds 9 to updateEntryIds.
      if ("960042738642880512".equals(param.getString("biztype"))
          && StringUtils
              .isNotBlank(array.getJSONObject(i).getString("samplingresult"))) {
        updateEntryIds.add(array.getJSONObject(i).getLong("srcbillentryid"));
        data.put(
            array.getJSONObject(i).getLong("result_entryid"), array
            .getJSONObject(i).getString("samplingresult"),
            array.getJSONObject(i).getLong("srcbillentryid"));
      }
    }
    // Any entity other than the two handled here leaves objects empty. The plans are then loaded
    // with an empty id set, and no update method runs.
    String entity = param.getString("ck_srcentitynumber");
    Set<Long> oprEntryIds = new HashSet<>(16);
    DynamicObject[] objects = new DynamicObject[0];
    if ("sfc_processreportbill".equals(entity)) {
      // Only the listed fields are loaded, so any field read or written later in
      // updateProcessReport must be added to this list.
      QFilter filter = new QFilter("sumentry.id", "in", entryIds);
      objects = BusinessDataServiceHelper.load(entity,
          String.join(",", "reportdate", "oprentryid",
              "warehousepoint", "qualifyqty",
              "qualifybaseqty", "receiveqty",
              "receivebaseqty", "confirmoprstatus",
              "workwasteqty", "workwastebaseqty",
              "scrapqty", "scrapbaseqty",
              "junkqty", "junkbaseqty",
              "repairqty", "repairbaseqty",
              "checkreworkqty", "checkreworkbaseqty",
              "subentryentity1.conformityqty3",
              "subentryentity1.qualifyqty3",
              "subentryentity1.scrapqty3",
              "subentryentity1.badqualifyqty3",
              "subentryentity1.discardqty3",
              "subentryentity1.badconformityqty3",
              "subentryentity1.matertype3",
              "repsubentryentity.repactualbegintime",
              "repsubentryentity.repactualfinishtime"),
          new QFilter[] {filter});
      // oprentryid on each report entry is the id of an operation-plan entry; these ids select
      // which sfc_manftech plans are loaded next.
      for (DynamicObject object : objects) {
        DynamicObjectCollection collection =
            object.getDynamicObjectCollection("sumentry");
        for (DynamicObject dynamicObject : collection) {
          oprEntryIds.add(dynamicObject.getLong("oprentryid"));
        }
      }
    } else if ("sfc_protransferbill".equals(entity)) {
      // Only the listed transfer fields are loaded; a field used later by updateProTransfer or
      // updateProTransferQty must appear here.
      QFilter filter = new QFilter("outentryentity.id", "in", entryIds);
      objects = BusinessDataServiceHelper.load(entity,
          String.join(",",
              "outprocessid",
              "outqualifyqty",
              "outreceiveqty",
              "outworkwasteqty",
              "outscrapqty",
              "outjunkqty",
              "outreworkqty",
              "outqualifybaseqty",
              "outreceivebaseqty",
              "outworkwastebaseqty",
              "outscrapbaseqty",
              "outreworkbaseqty",
              "outjunkbaseqty",
              "conformityqty",
              "badconformityqty",
              "discardqty"),
          new QFilter[] {filter});
      for (DynamicObject object : objects) {
        DynamicObjectCollection collection =
            object.getDynamicObjectCollection("outentryentity");
        for (DynamicObject dynamicObject : collection) {
          // Transfer entries without an outprocessid reference add no operation id, and
          // updateProTransfer skips them later.
          if (dynamicObject.getDynamicObject("outprocessid") != null) {
            oprEntryIds.add(dynamicObject
                .getDynamicObject("outprocessid").getLong("id"));
          }
        }
      }

    }

    // 关联的工序计划
    DynamicObject[] datas = BusinessDataServiceHelper.load("sfc_manftech", String.join(",",
        "baseunit", "material", "operationqty", "headqty", "headunit", "oprunit",
        "firstinspectionstatus", "oprtotalqualifiedqty",
        "oprtotalqualifiedbaseqty", "oprtotalreceiveqty",
        "receivebaseqty",
        "oprtotalreceivebaseqty", "oprtotalwasteqty",
        "oprtotalwastebaseqty", "oprtotalmaterialqty",
        "floorqty",
        "oprtotalmaterialbaseqty", "oprtotaljunkqty",
        "oprtotaljunkbaseqty", "oprtotalreworkqty",
        "oprtotalreworkbaseqty",
        "oprrepairedqty", "oprrepairedbaseqty",
        "actualstarttime", "actualcompletiontime",
        "transactiontype", "mftentryseq",
        "modifier", "modifytime",
        "machiningtype", "oprstatus"),
        new QFilter[] {new QFilter("oprentryentity.id", "in", oprEntryIds)});

    // The plans are loaded before this dispatch for both entity types, so both update methods
    // receive the same datas array.
    if ("sfc_processreportbill".equals(entity)) {
      this.updateProcessReport(objects, datas, data, param, updateEntryIds);
    } else if ("sfc_protransferbill".equals(entity)) {
      this.updateProTransfer(objects, datas);
    }

  }

  /**
   * Works in three phases. First it builds one date range per operation entry from the reporting
   * sub-entries. Next it matches each report entry to its operation entries, recomputes
   * quantities, sets inspection status, and records status changes in table. Last it saves the
   * reports and either saves the plans directly or hands them to the status helper.
   */
  private void updateProcessReport(DynamicObject[] objects, DynamicObject[] datas,
      Table<Long, String, Long> data, JSONObject param, Set<Long> updateEntryIds) {
    // Row is the operation entry id; the column is one of "row_unstart", "row_finish" or
    // "row_start"; the value is the status code.
    Table<Long, String, String> table = HashBasedTable.create();
    List<ManuFetchEntryBean> list = new ArrayList<>(10);
    for (DynamicObject object : objects) {
      DynamicObjectCollection collection =
          object.getDynamicObjectCollection("sumentry");
      for (DynamicObject obj : collection) {
        // Entries without an operation link contribute no date range.
        if (StringUtils.isNotBlank(obj.getString("oprentryid"))) {
          DynamicObjectCollection dynamicObjectCollection = obj
              .getDynamicObjectCollection("repsubentryentity");
          // Takes the earliest begin time and the latest finish time across the entry's reporting
          // sub-entries. An empty sub-entry collection yields empty Optionals, which are passed on
          // unchanged.
          Optional<DynamicObject> min = dynamicObjectCollection.stream().min(
              Comparator.comparing(x -> x.getDate("repactualbegintime")));
          Optional<DynamicObject> max = dynamicObjectCollection.stream().max(Comparator
              .comparing(x -> x.getDate("repactualfinishtime")));
          list.add(ManuFetchEntryBeanUtils.buildBean(
              obj.getLong("oprentryid"), min, max,
              object.getDate("reportdate")));
        }
      }
    }
    // Several report entries, possibly across bills, can point to the same operation entry.
    // Grouping merges them so each operation entry ends up with a single date range.
    Map<Long, List<ManuFetchEntryBean>> beanListMap = list.stream()
        .collect(Collectors.groupingBy(ManuFetchEntryBean::getOprEntry));
    Map<Long, ManuFetchEntryBean> dateMap = new HashMap<>(16);
    beanListMap.forEach((k, v) -> {
      // The merged bean takes the earliest min and the latest max across the group. For example,
      // beans (t1, t4) and (t2, t5), where t1<t2 and t4<t5, merge to (t1, t5).
      ManuFetchEntryBean latest = v.stream().max(Comparator.comparing(ManuFetchEntryBean::getMax))
          .orElseGet(ManuFetchEntryBean::new);
      ManuFetchEntryBean earliest = v.stream().min(Comparator.comparing(ManuFetchEntryBean::getMin))
          .orElseGet(ManuFetchEntryBean::new);
      ManuFetchEntryBean bean = new ManuFetchEntryBean();
      bean.setOprEntry(k);
      bean.setMin(earliest.getMin());
      bean.setMax(latest.getMax());
      dateMap.put(k, bean);
    });


    // Each report entry is compared with every operation entry of every loaded plan. The match is
    // made by comparing the string form of oprentryid with the entry's primary key.
    for (DynamicObject object : objects) {
      DynamicObjectCollection collection =
          object.getDynamicObjectCollection("sumentry");
      for (DynamicObject dynamicObject : collection) {
        for (DynamicObject manFtech : datas) {
          DynamicObjectCollection dynamicObjectCollection =
              manFtech.getDynamicObjectCollection("oprentryentity");
          for (DynamicObject oprObject : dynamicObjectCollection) {
            if (dynamicObject.getString("oprentryid")
                .equals(oprObject.getPkValue().toString())) {
              // The same conversion map serves both the report entry and the operation entry, so
              // both are converted with identical unit information.
              Map<String, Object> map = OprUnitHelper.getManftechMap(manFtech, oprObject);
              ManuFetchEntryBean manuFetchEntryBean =
                  dateMap.get(dynamicObject.getLong("oprentryid"));
              // Quantities are converted before the status checks below. Those checks compare
              // floorqty against the oprtotalqualifiedqty and oprtotalreceiveqty values written by
              // updateManftechQty on this pass.
              this.updateProcessReportQty(dynamicObject, map);
              this.updateManftechQty(oprObject, map);
              // Only entries flagged in updateSumEntry change status. On audit, an entry gets "C"
              // when its id is a value under sampling result "Y", otherwise "N". For example, with
              // data(5,"Y")=9, entry 9 gets "C".
              if (updateEntryIds.contains(dynamicObject.getLong("id"))) {
                if ("audit".equals(param.getString("operate"))) {
                  oprObject.set("firstinspectionstatus",
                      data.column("Y").values().contains(dynamicObject.getLong("id")) ? "C" : "N");
                } else if ("unaudit"
                    .equals(param.getString("operate"))) {
                  oprObject.set("firstinspectionstatus", "A");
                }
              }
              // On audit with confirmoprstatus "10070", floorqty is compared with qualified plus
              // received totals. Floor 100 against 80+20 gives 100 ≤ 100, so the row is marked "F"
              // with finish times. Floor 100 against 90 is marked "E" with only a start time.
              // Other confirmoprstatus values queue no change.
              if ("audit".equals(param.getString("operate"))) {
                if (StringUtils.equals("10070",
                    dynamicObject.getString("confirmoprstatus"))) {
                  if (oprObject.getBigDecimal("floorqty").compareTo(
                      oprObject.getBigDecimal("oprtotalqualifiedqty").add(
                          oprObject.getBigDecimal("oprtotalreceiveqty"))) <= 0) {
                    table.put(oprObject.getLong("id"), "row_finish", "F");
                    ChangeEntryStartOrCompletionTimeUtil
                        .changeEntryStartOrCompletionTimeToFinish(oprObject,
                            manuFetchEntryBean.getMin(), manuFetchEntryBean.getMax());
                  } else {
                    table.put(oprObject.getLong("id"), "row_start", "E");
                    ChangeEntryStartOrCompletionTimeUtil
                        .changeEntryStartOrCompletionTimeToStart(oprObject,
                            manuFetchEntryBean.getMin());
                  }
                } else if (StringUtils.equals("10080",
                    dynamicObject.getString("confirmoprstatus"))) {
                  table.put(oprObject.getLong("id"), "row_finish", "F");
                  ChangeEntryStartOrCompletionTimeUtil.changeEntryStartOrCompletionTimeToFinish(
                      oprObject, manuFetchEntryBean.getMin(), manuFetchEntryBean.getMax());
                }
              } else if ("unaudit".equals(param.getString("operate"))) {
                // On unaudit, totals below floorqty mark the row "E" under row_unstart and clear
                // its completion time; otherwise the row is left as it is.
                if (oprObject.getBigDecimal("floorqty").compareTo(
                    oprObject.getBigDecimal("oprtotalqualifiedqty").add(
                        oprObject.getBigDecimal("oprtotalreceiveqty"))) > 0) {
                  table.put(oprObject.getLong("id"), "row_unstart", "E");
                  oprObject.set("actualcompletiontime", null);
                }
              }
            }
          }
        }
        // Conformity sub-rows are refreshed only when warehousepoint is true and only for rows
        // with matertype3 "C". Since the unit quantities were converted earlier in this loop, the
        // conformity fields use the refreshed values when the entry matched an operation.
        DynamicObjectCollection dynamicObjectCollection = dynamicObject
            .getDynamicObjectCollection("subentryentity1");
        if (dynamicObject.getBoolean("warehousepoint")
            && CollectionUtils.isNotEmpty(dynamicObjectCollection)) {
          for (DynamicObject dyObject : dynamicObjectCollection) {
            if ("C".equals(dyObject.getString("matertype3"))) {
              // For example, qualifybaseqty 8 and receivebaseqty 2 give qualifyqty3 10; the *3
              // quantity fields take base values, while the conformity fields take unit values.
              dyObject.set("qualifyqty3",
                  dynamicObject.getBigDecimal("qualifybaseqty")
                      .add(dynamicObject.getBigDecimal("receivebaseqty")));
              dyObject.set("scrapqty3",
                  dynamicObject.getBigDecimal("junkbaseqty"));
              dyObject.set("badqualifyqty3",
                  dynamicObject.getBigDecimal("repairbaseqty")
                      .add(dynamicObject.getBigDecimal("checkreworkbaseqty")));
              dyObject.set("conformityqty3",
                  dynamicObject.getBigDecimal("qualifyqty")
                      .add(dynamicObject.getBigDecimal("receiveqty")));
              dyObject.set("discardqty3",
                  dynamicObject.getBigDecimal("junkqty"));
              dyObject.set("badconformityqty3",
                  dynamicObject.getBigDecimal("repairqty")
                      .add(dynamicObject.getBigDecimal("checkreworkqty")));
            }
          }
        }
      }
    }
    // 更新生产汇报
    SaveServiceHelper.save(objects);
    // 无状态变更时直接保存工序计划
    if (table.isEmpty()) {
      // When status changes were queued, the plans are not saved here. Instead they are passed,
      // with their recomputed quantities, to changeEntryStatus2.
      SaveServiceHelper.save(datas);
    }
    // 状态未下达
    Map<Long, String> unstartRows = table.column("row_unstart");
    // Status updates run in this order: unstart, then finish, then start. An operation entry
    // listed in more than one column receives each call in that order.
    if (CollectionUtils.isNotEmpty(unstartRows.keySet())) {
      ChangeTechnicsBillEntryStatus.changeEntryStatus2("E", false, "row_unstart", unstartRows.keySet(),
          datas);
    }
    // 状态已完工
    Map<Long, String> finishRows = table.column("row_finish");
    // Finish rows are keyed by operation entry id and passed with status "F".
    if (CollectionUtils.isNotEmpty(finishRows.keySet())) {
      ChangeTechnicsBillEntryStatus.changeEntryStatus2("F", false, "row_finish", finishRows.keySet(),
          datas);
    }
    // 状态已下达
    Map<Long, String> startRows = table.column("row_start");
    // Start rows are passed with status "E" and the "row_start" marker, after the finish rows.
    if (CollectionUtils.isNotEmpty(startRows.keySet())) {
      ChangeTechnicsBillEntryStatus.changeEntryStatus2("E", false, "row_start", startRows.keySet(),
          datas);
    }
  }

  /**
   * Transfer bills get no status or time changes. Each out entry is matched to an operation entry
   * by the primary key of outprocessid, and then both arrays are saved.
   */
  private void updateProTransfer(DynamicObject[] objects, DynamicObject[] datas) {
    for (DynamicObject object : objects) {
      DynamicObjectCollection collection =
          object.getDynamicObjectCollection("outentryentity");
      for (DynamicObject dynamicObject : collection) {
        DynamicObject outProcess = dynamicObject.getDynamicObject("outprocessid");
        if (outProcess == null) {
          continue;
        }
        for (DynamicObject manFtech : datas) {
          DynamicObjectCollection dynamicObjectCollection =
              manFtech.getDynamicObjectCollection("oprentryentity");
          for (DynamicObject oprObject : dynamicObjectCollection) {
            if (Objects.equals(oprObject.getPkValue(), outProcess.getPkValue())) {
              Map<String, Object> map = OprUnitHelper.getManftechMap(manFtech, oprObject);
              this.updateProTransferQty(dynamicObject, map);
              this.updateManftechQty(oprObject, map);
            }
          }
        }
      }
    }
    SaveServiceHelper.save(objects);
    SaveServiceHelper.save(datas);
  }


  /**
   * Overwrites seven unit-quantity fields with conversions of their base-quantity fields; the base
   * fields are left unchanged.
   */
  private void updateProcessReportQty(DynamicObject dynamicObject, Map<String, Object> map) {
    dynamicObject
        .set("qualifyqty",
            OprUnitHelper
                .getOprQty(map, dynamicObject.getBigDecimal("qualifybaseqty")));
    dynamicObject.set("receiveqty",
        OprUnitHelper.getOprQty(map, dynamicObject.getBigDecimal("receivebaseqty")));
    dynamicObject.set("workwasteqty",
        OprUnitHelper.getOprQty(map, dynamicObject.getBigDecimal("workwastebaseqty")));
    dynamicObject
        .set("scrapqty", OprUnitHelper.getOprQty(map, dynamicObject.getBigDecimal("scrapbaseqty")));
    dynamicObject.set("junkqty",
        OprUnitHelper.getOprQty(map, dynamicObject.getBigDecimal("junkbaseqty")));
    dynamicObject
        .set("repairqty", OprUnitHelper.getOprQty(map, dynamicObject.getBigDecimal("repairbaseqty")));
    dynamicObject.set("checkreworkqty",
        OprUnitHelper.getOprQty(map, dynamicObject.getBigDecimal("checkreworkbaseqty")));
  }

  /**
   * The derived fields read the converted values, so they must be set after the conversions. For
   * example, outqualifyqty 6 and outreceiveqty 4 give conformityqty 10, and discardqty is
   * outworkwasteqty plus outscrapqty, without outjunkqty.
   */
  private void updateProTransferQty(DynamicObject dynamicObject, Map<String, Object> map) {
    dynamicObject
        .set("outqualifyqty", OprUnitHelper
            .getOprQty(map, dynamicObject.getBigDecimal("outqualifybaseqty")));
    dynamicObject.set("outreceiveqty",
        OprUnitHelper.getOprQty(map, dynamicObject.getBigDecimal("outreceivebaseqty")));
    dynamicObject.set("outworkwasteqty",
        OprUnitHelper.getOprQty(map, dynamicObject.getBigDecimal("outworkwastebaseqty")));
    dynamicObject.set("outscrapqty",
        OprUnitHelper.getOprQty(map, dynamicObject.getBigDecimal("outscrapbaseqty")));
    dynamicObject
        .set("outjunkqty", OprUnitHelper.getOprQty(map, dynamicObject.getBigDecimal("outjunkbaseqty")));
    dynamicObject.set("outreworkqty",
        OprUnitHelper.getOprQty(map, dynamicObject.getBigDecimal("outreworkbaseqty")));
    dynamicObject.set("conformityqty", dynamicObject.getBigDecimal("outqualifyqty")
        .add(dynamicObject.getBigDecimal("outreceiveqty")));
    dynamicObject.set("badconformityqty",
        dynamicObject.getBigDecimal("outreworkqty"));
    dynamicObject.set("discardqty", dynamicObject.getBigDecimal("outworkwasteqty")
        .add(dynamicObject.getBigDecimal("outscrapqty")));
  }

  /**
   * Recomputes the operation entry's cumulative unit quantities from its cumulative base
   * quantities; the report path's floorqty checks depend on these values.
   */
  private void updateManftechQty(DynamicObject oprObject, Map<String, Object> map) {
    oprObject.set("oprtotalqualifiedqty", OprUnitHelper
        .getOprQty(map, oprObject.getBigDecimal("oprtotalqualifiedbaseqty")));
    oprObject.set("oprtotalreceiveqty", OprUnitHelper
        .getOprQty(map, oprObject.getBigDecimal("oprtotalreceivebaseqty")));
    oprObject.set("oprtotalwasteqty",
        OprUnitHelper.getOprQty(map, oprObject.getBigDecimal("oprtotalwastebaseqty")));
    oprObject.set("oprtotalmaterialqty", OprUnitHelper
        .getOprQty(map, oprObject.getBigDecimal("oprtotalmaterialbaseqty")));
    oprObject
        .set("oprtotaljunkqty",
            OprUnitHelper.getOprQty(map, oprObject.getBigDecimal("oprtotaljunkbaseqty")));
    oprObject.set("oprtotalreworkqty",
        OprUnitHelper.getOprQty(map, oprObject.getBigDecimal("oprtotalreworkbaseqty")));
    oprObject.set("oprrepairedqty",
        OprUnitHelper.getOprQty(map, oprObject.getBigDecimal("oprrepairedbaseqty")));
  }


}
