/*
 * When process transfer bills are audited, their transfer quantities are written back into the
 * operation rows of the referenced process route documents, and the statuses of those operations
 * are updated. afterExecuteOperationTransaction first collects route ids and indexes in-entries by
 * the id of their out-entry. It then loads each route once into a map and has reserveTechnics
 * change the cached routes in memory, entry by entry, calling rewriteReportQty and
 * changeTechnicsStatus. changeTechnicsStatus adds MO entry ids to a shared set. All routes are
 * saved in one update before the MO status refresh, the outsourcing push and the MO inbound push
 * run, and the inbound push reuses the same route map.
 */
package kd.mmc.sfc.opplugin.protransfer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.manuftech.OprUnitHelper;
import kd.bd.mpdm.common.consts.ProtransferBillConsts;
import kd.bd.mpdm.common.enums.ProtransferBiztypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.business.manuftech.PushMftManuInBillUtils;
import kd.mmc.sfc.common.manuftech.utils.CheckManuOrderUtil;
import kd.mmc.sfc.common.manuftech.utils.ManuftechUtil;
import kd.mmc.sfc.common.utils.ProtransferBillUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 工序转移单-审核
 *
 */
public class ProtransferBillAuditOp extends AbstractOperationServicePlugIn {

    /**
     * Adds every bill field that later steps of this plugin read, so those values are present on
     * the audited data entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The list belongs to the event, so adding to it widens what the operation loads.
        List<String> fieldkeys = e.getFieldKeys();
        // bizdate becomes the actual start or completion time that changeTechnicsStatus writes.
        fieldkeys.add("bizdate");
        fieldkeys.add("outentryentity");
        fieldkeys.add("outentryentity.outprocessplan");
        fieldkeys.add("outentryentity.outprocess");
        fieldkeys.add("outentryentity.outprocessid");
        fieldkeys.add("outentryentity.biztype");
        fieldkeys.add("outentryentity.transferqty");
        fieldkeys.add("outentryentity.transferbaseqty");
        // The six base quantities from outqualifybaseqty to outreworkbaseqty are the amounts
        // rewriteReportQty subtracts on reverse transfers.
        fieldkeys.add("outentryentity.outqualifybaseqty");
        fieldkeys.add("outentryentity.outreceivebaseqty");
        fieldkeys.add("outentryentity.outworkwastebaseqty");
        fieldkeys.add("outentryentity.outscrapbaseqty");
        fieldkeys.add("outentryentity.outjunkbaseqty");
        fieldkeys.add("outentryentity.outreworkbaseqty");
        // inspectiontype and transfertype decide whether report quantities are reversed, and
        // transfertype also gates the inbound push.
        fieldkeys.add("outentryentity.inspectiontype");
        fieldkeys.add("outentryentity.transfertype");
        // warehousepoint is one of the conditions autoPushMftManuInBill checks before pushing an
        // inbound bill.
        fieldkeys.add("outentryentity.warehousepoint");
        fieldkeys.add("inentryentity");
        fieldkeys.add("inentryentity.inprocessplan");
        fieldkeys.add("inentryentity.inprocess");
        fieldkeys.add("inentryentity.inprocessid");
        // outentryentityid links an in-entry to its out-entry and is the key of inEntryMap.
        fieldkeys.add("inentryentity.outentryentityid");
    }

    /**
     * Runs after the operation's transaction and does its work only for the audit operation key.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        if ("audit".equals(e.getOperationKey())) {
            // A set, so a route shared by many out-entries or bills is loaded only once.
            Set<Object> ids = new HashSet<>(16);
            // Filled by changeTechnicsStatus with MO entry ids whose status must be refreshed
            // after the save.
            Set<Object> orderEntryIds = new HashSet<>();
            // One map spans all audited bills, and put overwrites, so when two in-entries name the
            // same out-entry only the last one read is kept.
            Map<String, DynamicObject> inEntryMap = new HashMap<>(16);
            DynamicObject[] dynamicObjects = e.getDataEntities();
            // The first pass only gathers ids and the index, so that all routes can be fetched in
            // a single call before any quantities change.
            for (DynamicObject protransInfo : dynamicObjects) {
                // 取转移单-转出单据体
                DynamicObjectCollection outentrys = protransInfo.getDynamicObjectCollection("outentryentity");
                for (DynamicObject outentry : outentrys) {
                    // 记录转出工艺路线ID
                    ids.add(outentry.getDynamicObject("outprocessplan").getPkValue());
                }
                // 取转移单-转入单据体
                DynamicObjectCollection inentrys = protransInfo.getDynamicObjectCollection("inentryentity");
                // 按对应的转出分录ID索引转入分录
                for (DynamicObject inentry : inentrys) {
                    // Keyed by the string form of the out-entry id, which matches the
                    // outentry.getString("id") lookup in the second pass.
                    inEntryMap.put(inentry.getString("outentryentityid"), inentry);
                }
            }
            // 加载工艺路线缓存
            Map<Object, DynamicObject> manftechs = ProtransferBillUtil.getManftechs(ids);
            // 遍历转移单
            for (DynamicObject protransInfo : dynamicObjects) {
                // 取转移单-转出单据体
                DynamicObjectCollection outentrys = protransInfo.getDynamicObjectCollection("outentryentity");
                // 取转移单-转入单据体
                DynamicObjectCollection inentrys = protransInfo.getDynamicObjectCollection("inentryentity");
                // 回写工序路线数量，更新状态
                for (int j = 0; j < outentrys.size(); j++) {
                    // Stays null when no in-entry refers to this out-entry, and reserveTechnics
                    // then treats the transfer as having no target operation.
                    DynamicObject inentry = null;
                    // 取出转移单-转出单据体行
                    DynamicObject outentry = outentrys.get(j);
                    // 取出转移单-转入单据体行
                    if (inentrys.size() > 0 && inEntryMap.containsKey(outentry.getString("id"))) {
                        // Every out-entry of every bill gets passed to reserveTechnics, so a route
                        // referenced by several entries builds up all their changes in the one
                        // cached object.
                        inentry = inEntryMap.get(outentry.getString("id"));
                    }
                    // 回写工序路线数量，更新状态
                    reserveTechnics(protransInfo, manftechs.get(outentry.getDynamicObject("outprocessplan").getPkValue()),
                        outentry, inentry, orderEntryIds);
                }
            }
            // 保存回写数据
            List<DynamicObject> updateTechnics = new ArrayList<>(manftechs.values());
            // A single batch save of every loaded route after all bills are applied, so each route
            // is written once with its combined changes.
            SaveServiceHelper.update(updateTechnics.toArray(new DynamicObject[0]));
            // 更新MO工艺状态
            CheckManuOrderUtil.updateManuOrderEntryStatus2("pom_mftorder", "sfc_manftech", "E", "start", orderEntryIds,
                updateTechnics.toArray(new DynamicObject[0]));
            // 自动下推委外申请
            autoPushManftech(dynamicObjects);
            // 同步MO入库单
            autoPushMftManuInBill(dynamicObjects, manftechs);
        }
    }

    /**
     * 存在顺序转移分录时，对加工类型为1002的转入工序自动下推委外申请
     */
    private void autoPushManftech(DynamicObject[] dynamicObjects) {
        // 转入工艺路线ID集合
        Set<Object> inIds = new HashSet<>(16);
        // Operation row ids of the qualifying in-entries, alongside inIds, which holds their route
        // ids.
        Set<Object> entryInIds = new HashSet<>(16);
        for (DynamicObject protransInfo : dynamicObjects) {
            // 是否存在顺序转移的转出分录
            boolean isSequence = false;
            // 转移单-转出单据体
            DynamicObjectCollection outentrys = protransInfo.getDynamicObjectCollection("outentryentity");
            for (DynamicObject outentry : outentrys) {
                // A single sequence out-entry flags the whole bill, and then every in-entry with
                // machining type 1002 qualifies, whichever out-entry it belongs to.
                if (ProtransferBiztypeEnum.SEQUENCE.getValue().equals(outentry.getString("biztype"))) {
                    isSequence = true;
                }
            }
            if (isSequence) {
                DynamicObjectCollection inentrys = protransInfo.getDynamicObjectCollection("inentryentity");
                for (DynamicObject inentry : inentrys) {
                    // The machining type comes from the referenced route operation row, not from
                    // the bill entry itself.
                    String machiningType = inentry.getDynamicObject("inprocessid").getString("machiningtype");
                    if (StringUtils.equals("1002", machiningType)) {
                        inIds.add(inentry.getDynamicObject("inprocessplan").getPkValue());
                        entryInIds.add(inentry.getDynamicObject("inprocessid").getPkValue());
                    }
                }
            }
        }
        // With no qualifying in-entry on any bill, no routes are loaded and nothing is pushed.
        if (CollectionUtils.isEmpty(inIds)) {
            return;
        }
        // Routes are loaded again from storage after the batch save, so the push sees the
        // quantities and statuses just written.
        DynamicObject[] bills =
            BusinessDataServiceHelper.load(inIds.toArray(), EntityMetadataCache.getDataEntityType("sfc_manftech"));
        // Only the operation rows whose ids are in entryInIds, within the oprentryentity
        // collection of the loaded routes, are passed for the outsourcing push.
        ManuftechUtil.autoPushOmApply(bills, "C", "oprentryentity", entryInIds);
    }

    /**
     * 回写工序路线数量，更新状态
     *
     * @param protransInfo 转移单
     * @param manTechicsInfo 工序路线
     * @param outentry 转出单据体行
     * @param inentry 转入单据体行
     * @param orderEntryIds Mo单分录ID集合
     */
    private void reserveTechnics(DynamicObject protransInfo, DynamicObject manTechicsInfo, DynamicObject outentry,
        DynamicObject inentry, Set<Object> orderEntryIds) {
        // 转出工艺路线行
        DynamicObject outprocessid = outentry.getDynamicObject("outprocessid");
        // 转入工艺路线行
        DynamicObject inprocessid = null;
        // Without an in-entry only the source operation is matched in either branch below.
        if (null != inentry) {
            inprocessid = inentry.getDynamicObject("inprocessid");
        }
        // 取出工艺路线-作业单据体
        DynamicObjectCollection manTechEntryInfos = manTechicsInfo.getDynamicObjectCollection("oprentryentity");
        // 业务类型
        String biztype = outentry.getString("biztype");
        // 转移数量
        BigDecimal transferqty = outentry.getBigDecimal("transferqty");
        // 转移基本数量
        BigDecimal transferbaseqty = outentry.getBigDecimal("transferbaseqty");
        // Sequence adds and reverse sequence subtracts, and any other business type leaves the
        // route unchanged. Example of a sequence transfer with transferqty 10 and transferbaseqty
        // 20: the source operation's oprtotaloutqty goes from 5 to 15 and its base total rises by
        // 20. The target's oprtotalinbaseqty rises by 20, and its oprtotalinqty rises by
        // getOprQty(map, 20) in that operation's own unit.
        if (biztype.equals(ProtransferBiztypeEnum.SEQUENCE.getValue())) {
            // 回写工艺路线“工序累计转入数量”、“工序累计转出数量”，同时更新工序状态
            for (DynamicObject techisInfo : manTechEntryInfos) {
                // 转入工序-工序累计转入数量+=转移数量
                if (null != inprocessid && (techisInfo.getPkValue().toString()
                    .equals(inprocessid.getPkValue().toString()))) {
                    // 单位换算参数
                    Map<String, Object> map = OprUnitHelper.getManftechMap(manTechicsInfo, techisInfo);
                    // 转入数量-转移基本数量换算为工序单位数量
                    techisInfo.set("oprtotalinqty",
                        techisInfo.getBigDecimal("oprtotalinqty").add(OprUnitHelper.getOprQty(map, transferbaseqty)));
                    // 转入基本数量-转移基本数量
                    techisInfo.set("oprtotalinbaseqty", techisInfo.getBigDecimal("oprtotalinbaseqty").add(transferbaseqty));
                }
                // 转出工序-累计转出数量
                if (techisInfo.getPkValue().toString().equals(outprocessid.getPkValue().toString())) {
                    // 累计转出数量+=转移数量
                    techisInfo.set("oprtotaloutqty", techisInfo.getBigDecimal("oprtotaloutqty").add(transferqty));
                    // 转出基本数量-转移基本数量
                    techisInfo.set("oprtotaloutbaseqty", techisInfo.getBigDecimal("oprtotaloutbaseqty").add(transferbaseqty));
                    // 更新工序状态
                    changeTechnicsStatus(protransInfo, manTechicsInfo, techisInfo, orderEntryIds);
                }
            }
        } else if (biztype.equals(ProtransferBiztypeEnum.REVERSESEQUENCE.getValue())) {
            // The conversion map is built for each operation row because unit conversion depends
            // on the row, and the row's own map is then used for both its quantity and report
            // reversals.
            for (DynamicObject techisInfo : manTechEntryInfos) {
                // 单位换算参数
                Map<String, Object> map = OprUnitHelper.getManftechMap(manTechicsInfo, techisInfo);
                // 回写工艺路线“工序累计转入数量”、“工序累计转出数量”，同时更新工序状态
                // 转出工序
                if (techisInfo.getPkValue().toString().equals(outprocessid.getPkValue().toString())) {
                    // 无转入工序
                    if (null == inprocessid) {
                        // 转出数量-=转出数量
                        techisInfo.set("oprtotaloutqty", techisInfo.getBigDecimal("oprtotaloutqty").subtract(transferqty));
                        // 转出基本数量-转移基本数量
                        techisInfo.set("oprtotaloutbaseqty",
                            techisInfo.getBigDecimal("oprtotaloutbaseqty").subtract(transferbaseqty));
                        // 扣减工序累计报工数量
                        rewriteReportQty(techisInfo, outentry, map);
                    } else {
                        // 转入基本数量-=转移基本数量
                        techisInfo.set("oprtotalinbaseqty",
                            techisInfo.getBigDecimal("oprtotalinbaseqty").subtract(transferbaseqty));
                        // 转入数量-=转移数量
                        techisInfo.set("oprtotalinqty", techisInfo.getBigDecimal("oprtotalinqty").subtract(transferqty));
                    }
                }
                // 目标工序累计转出数量扣减转移数量
                if (null != inprocessid && (techisInfo.getPkValue().toString()
                    .equals(inprocessid.getPkValue().toString()))) {
                    // 目标工序累计转出数量-=转出数量
                    techisInfo.set("oprtotaloutqty", techisInfo.getBigDecimal("oprtotaloutqty")
                        .subtract(OprUnitHelper.getOprQty(map, transferbaseqty)));
                    // 目标工序累计转出基本单位数量-=转出基本单位数量
                    techisInfo.set("oprtotaloutbaseqty", techisInfo.getBigDecimal("oprtotaloutbaseqty").subtract(transferbaseqty));
                    // 扣减工序累计报工数量
                    rewriteReportQty(techisInfo, outentry, map);
                    // 更新工序状态
                    changeTechnicsStatus(protransInfo, manTechicsInfo, techisInfo, orderEntryIds);
                }
            }
        }
    }

    /**
     * 将转移单行的报工数量（合格品、接收、报废、材料不良、废品、返工）从工序累计数量中扣减
     *
     * @param techisInfo 工序路线
     * @param outentry 转移单行
     * @param map 基本单位与生产单位转换
     */
    private void rewriteReportQty(DynamicObject techisInfo, DynamicObject outentry, Map<String, Object> map) {
        // 转移类型
        String transfertype = outentry.getString("transfertype");
        // 检验类型
        String inspectiontype = outentry.getString("inspectiontype");
        // 转移类型属于反向转出类型，检验类型为1011，汇报数量来源为B
        if (ProtransferBillConsts.OUT_REVERSE_TRANSFERTYPE.contains(transfertype)
            && "1011".equals(inspectiontype)
            && "B".equals(techisInfo.getString("reportqtysource"))) {
            // 合格品数量（基本数量）
            if (outentry.getBigDecimal("outqualifybaseqty").compareTo(BigDecimal.ZERO) != 0) {
                // 工序累计合格品基本数量-=合格品数量（基本数量）
                techisInfo.set("oprtotalqualifiedbaseqty", techisInfo.getBigDecimal("oprtotalqualifiedbaseqty")
                    .subtract(outentry.getBigDecimal("outqualifybaseqty")));
                // 转换为生产单位
                // 工序累计合格品数量-=合格品数量（生产单位）
                techisInfo.set("oprtotalqualifiedqty",
                    techisInfo.getBigDecimal("oprtotalqualifiedqty")
                        .subtract(OprUnitHelper.getOprQty(map, outentry.getBigDecimal("outqualifybaseqty"))));
            }
            // 接收数量（基本数量）
            if (outentry.getBigDecimal("outreceivebaseqty").compareTo(BigDecimal.ZERO) != 0) {
                // 工序累计接收基本数量-=接收数量（基本数量）
                techisInfo.set("oprtotalreceivebaseqty",
                    techisInfo.getBigDecimal("oprtotalreceivebaseqty").subtract(outentry.getBigDecimal("outreceivebaseqty")));
                // 转换为生产单位
                // 工序累计接收数量-=接收数量（生产单位）
                techisInfo.set("oprtotalreceiveqty", techisInfo.getBigDecimal("oprtotalreceiveqty")
                    .subtract(OprUnitHelper.getOprQty(map, outentry.getBigDecimal("outreceivebaseqty"))));
            }
            // 报废（基本数量）
            if (outentry.getBigDecimal("outworkwastebaseqty").compareTo(BigDecimal.ZERO) != 0) {
                // 工序累计报废基本数量-=报废（基本数量）
                techisInfo.set("oprtotalwastebaseqty",
                    techisInfo.getBigDecimal("oprtotalwastebaseqty").subtract(outentry.getBigDecimal("outworkwastebaseqty")));
                // 转换为生产单位
                // 工序累计报废数量-=报废（生产单位）
                techisInfo.set("oprtotalwasteqty", techisInfo.getBigDecimal("oprtotalwasteqty")
                    .subtract(OprUnitHelper.getOprQty(map, outentry.getBigDecimal("outworkwastebaseqty"))));
            }
            // 材料不良（基本数量）
            if (outentry.getBigDecimal("outscrapbaseqty").compareTo(BigDecimal.ZERO) != 0) {
                // 工序累计材料不良基本数量-=材料不良（基本数量）
                techisInfo.set("oprtotalmaterialbaseqty",
                    techisInfo.getBigDecimal("oprtotalmaterialbaseqty").subtract(outentry.getBigDecimal("outscrapbaseqty")));
                // 转换为生产单位
                // 工序累计材料不良数量-=材料不良（生产单位）
                techisInfo.set("oprtotalmaterialqty",
                    techisInfo.getBigDecimal("oprtotalmaterialqty")
                        .subtract(OprUnitHelper.getOprQty(map, outentry.getBigDecimal("outscrapbaseqty"))));
            }
            // 废品（基本数量）
            if (outentry.getBigDecimal("outjunkbaseqty").compareTo(BigDecimal.ZERO) != 0) {
                // 工序累计废品基本数量-=废品（基本数量）
                techisInfo.set("oprtotaljunkbaseqty",
                    techisInfo.getBigDecimal("oprtotaljunkbaseqty").subtract(outentry.getBigDecimal("outjunkbaseqty")));
                // 转换为生产单位
                // 工序累计废品数量-=废品（生产单位）
                techisInfo.set("oprtotaljunkqty",
                    techisInfo.getBigDecimal("oprtotaljunkqty")
                        .subtract(OprUnitHelper.getOprQty(map, outentry.getBigDecimal("outjunkbaseqty"))));
            }
            // 返工数量（基本数量）
            if (outentry.getBigDecimal("outreworkbaseqty").compareTo(BigDecimal.ZERO) != 0) {
                // 工序累计返工基本数量-=返工数量（基本数量）
                techisInfo.set("oprtotalreworkbaseqty",
                    techisInfo.getBigDecimal("oprtotalreworkbaseqty").subtract(outentry.getBigDecimal("outreworkbaseqty")));
                // 转换为生产单位
                // 工序累计返工数量-=返工数量（生产单位）
                techisInfo.set("oprtotalreworkqty", techisInfo.getBigDecimal("oprtotalreworkqty")
                    .subtract(OprUnitHelper.getOprQty(map, outentry.getBigDecimal("outreworkbaseqty"))));
            }
        }
    }

    /**
     * 更新工序路线状态
     *
     * @param protransInfo 转移单
     * @param manTechicsInfo 工序路线
     * @param techisInfo 工序路线作业行
     * @param orderEntryIds MO单分录ID集合
     */
    private void changeTechnicsStatus(DynamicObject protransInfo, DynamicObject manTechicsInfo,
        DynamicObject techisInfo, Set<Object> orderEntryIds) {
        // 累计合格品数量与接收数量之和达到完工数量时状态为F，否则为E
        // 仅处理加工类型为1002、1003且状态不为G的工序
        if (("1002".equals(techisInfo.getString("machiningtype"))
            || "1003".equals(techisInfo.getString("machiningtype")))
            && !"G".equals(techisInfo.getString("oprstatus"))) {
            // Completion test: floorqty at or below qualified plus received. For example, floorqty
            // 100 with qualified 60 and received 40 gives 100 <= 100, so the status becomes F,
            // while received 30 gives 90 and the status becomes E.
            if (techisInfo.getBigDecimal("floorqty")
                .compareTo(techisInfo.getBigDecimal("oprtotalqualifiedqty")
                    .add(techisInfo.getBigDecimal("oprtotalreceiveqty"))) <= 0) {
                // An operation jumping straight from D to F gets the bill date as both its start
                // time and its completion time.
                if ("D".equals(techisInfo.getString("oprstatus"))) {
                    // 取转移单日期作为开工日期
                    techisInfo.set("actualstarttime", protransInfo.getDate("bizdate"));
                    techisInfo.set("actualcompletiontime", protransInfo.getDate("bizdate"));
                } else if ("E".equals(techisInfo.getString("oprstatus"))) {
                    // An operation already started only gains a completion time.
                    techisInfo.set("actualcompletiontime", protransInfo.getDate("bizdate"));
                }
                techisInfo.set("oprstatus", "F");
            } else {
                // Totals are below floorqty, so the operation is in progress.
                if ("D".equals(techisInfo.getString("oprstatus"))) {
                    // 取转移单日期作为开工日期
                    techisInfo.set("actualstarttime", protransInfo.getDate("bizdate"));
                } else if ("F".equals(techisInfo.getString("oprstatus"))) {
                    // A completed operation whose totals fell back, for example through a reverse
                    // transfer, loses its completion time when it reverts to E.
                    techisInfo.set("actualcompletiontime", null);
                }
                // Statuses other than D, E and F are still set to E here, and only G is excluded
                // by the outer check.
                techisInfo.set("oprstatus", "E");
            }
            // 业务类型编码为408且事务类型为工序事务时，不更新MO分录状态
            DynamicObject transaction = manTechicsInfo.getDynamicObject("transactiontype")
                .getDynamicObject("transactiontype");
            // The business type is read from cache with only id and number, which is all the 408
            // check needs.
            DynamicObject bizType =
                BusinessDataServiceHelper.loadSingleFromCache(transaction.getPkValue(), "bd_biztype", "id,number");
            // Stays false unless the route's business type number is 408 and its transaction type
            // is flagged isprocedure.
            Boolean isoutbill = Boolean.FALSE;
            if ("408".equals(bizType.getString("number"))
                && manTechicsInfo.getDynamicObject("transactiontype").getBoolean("isprocedure")) {
                // In that case the MO entry is left out of the status refresh.
                isoutbill = Boolean.TRUE;
            }
            // The set removes duplicates when several operations of one route end up here.
            if (!isoutbill) {
                // 记录需更新状态的MO分录
                orderEntryIds.add(manTechicsInfo.getDynamicObject("mftentryseq").getPkValue());
            }
        }
    }

    /**
     * Pushes MO inbound bills from qualifying out-entries of the audited bills, reading each
     * route's transaction type from the map already used for the write-back.
     */
    public void autoPushMftManuInBill(DynamicObject[] bills, Map<Object, DynamicObject> manftechs) {
        // The push arguments name the process transfer bill as the source entity, and the selected
        // rows are added below.
        PushArgs pushArgs = PushMftManuInBillUtils.buildPushArgs("sfc_protransferbill");
        List<ListSelectedRow> needPushRows = new ArrayList<ListSelectedRow>();
        // Every out-entry of every bill is checked, and all qualifying rows go into one push.
        for (DynamicObject dynamicObject : bills) {
            DynamicObjectCollection outEntryEntity = dynamicObject.getDynamicObjectCollection("outentryentity");
            for (DynamicObject entry : outEntryEntity) {
                // Out-entries with no route cannot be looked up in the map and are skipped.
                if (entry.getDynamicObject("outprocessplan") == null) {
                    continue;
                }
                // The route comes from the cached map, which holds every route referenced by the
                // audited out-entries, with this audit's changes already applied in memory.
                DynamicObject object = manftechs.get(entry.getDynamicObject("outprocessplan").getPkValue());
                // A route without a transaction type fails the first condition and is not pushed.
                DynamicObject transactionType = object.getDynamicObject("transactiontype");
                // 勾选了自动入库
                if (transactionType != null && transactionType.getBoolean("isautowarehouse")
                    // 且勾选了入库点
                    && entry.getBoolean("warehousepoint")
                    // 业务类型为1
                    && "1".equals(entry.getString("biztype"))
                    // 且转移类型属于转出转移类型
                    && ProtransferBillConsts.OUT_TRANSFERTYPE.contains(entry.getString("transfertype"))) {
                    // Each selected row names the bill's primary key and one out-entry's key, so
                    // conversion works per entry and not per whole bill.
                    ListSelectedRow srcBill = new ListSelectedRow(dynamicObject.getPkValue());
                    srcBill.setEntryEntityKey("outentryentity");
                    srcBill.setEntryPrimaryKeyValue(entry.getPkValue());
                    needPushRows.add(srcBill);
                }
            }
        }
        // The push service is called only when at least one row qualified.
        if (CollectionUtils.isNotEmpty(needPushRows)) {
            pushArgs.setSelectedRows(needPushRows);
            // All qualifying rows from all audited bills go in one push call, whose result holds
            // the generated target bills.
            ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
            // On a failed push the method returns without saving anything and raises no error from
            // this method.
            if (!pushResult.isSuccess()) {
                return;
            }
            // Saves the bills produced by the successful push.
            PushMftManuInBillUtils.saveMftManuInBill(pushResult);
        }
    }
}
