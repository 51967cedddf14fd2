/*
 * After report bills are processed, sends automatic start-of-work backflush requests for their
 * selected operation rows and reports per-bill failures. autoBackFlush first gathers the order
 * entry ids the bills point to through mftentryseq. putTranMap then resolves them with one
 * pom_mftorder query into entry-to-order and order-to-transaction-type maps. Next, one request is
 * built per eligible operation row, and all requests are sent in a single call to the im service
 * MdcCheckMftorderService.batchAutoBackFlush. afterExecuteOperationTransaction turns each
 * non-empty message in the returned map into an error entry on the operation result.
 */
package kd.mmc.sfc.opplugin.manuftech.backflush;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 汇报单审核之后执行自动倒冲(开工倒冲)
 *
 */
public class BeginWorkBackFlushOp extends AbstractOperationServicePlugIn {

    /**
     * Adds baseqty, which decides whether a bill is backflushed, and actualstarttime, which
     * becomes the request's business time, to the loaded fields.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs preparePropertysEventArgs) {
        super.onPreparePropertys(preparePropertysEventArgs);
        List<String> fieldKeys = preparePropertysEventArgs.getFieldKeys();
        fieldKeys.add("baseqty");
        fieldKeys.add("actualstarttime");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs afterOperationArgs) {
        super.afterExecuteOperationTransaction(afterOperationArgs);
        // The result maps a bill id to a message, where an empty string means that bill went
        // through.
        Map<Long, String> res = this.autoBackFlush(this.billEntityType.getName(), afterOperationArgs.getDataEntities());

        for (Map.Entry<Long, String> entry : res.entrySet()) {
            long key = entry.getKey();
            String value = entry.getValue();
            if("".equals(value)){
                continue;
            }
            OperateErrorInfo errorInfo = new OperateErrorInfo("AutoBackFlushOp", ErrorLevel.Error, key);
            // strip removes leading and trailing bracket characters, so "[short stock]" is shown
            // as "short stock".
            errorInfo.setMessage(StringUtils.strip(value, "[]"));
            errorInfo.setTitle(ResManager.loadKDString("自动倒冲", "BeginWorkBackFlushOp_0",
                    "mmc-sfc-opplugin", new Object[0]));
            this.operationResult.addErrorInfo(errorInfo);
            // With more than one entry in the result, the failing bill's id is also added to the
            // success ids; with a single entry it is reported only as an error.
            if(res.size()>1){
                operationResult.addSuccessPkId(key);
            }
        }
    }

    private Map<Long, String> autoBackFlush(String entityName, DynamicObject[] dataArray) {

        List<Map<String, Object>> bfParam = new ArrayList<>(10);
        //增加单体开工倒冲且单据体是否开启倒冲的条件
        String unBackFlushEntryPks = this.getOption().getVariableValue("operateOption", "[]");
        List<Long> mftOrderRptEntryPkValues = JSONArray.parseArray(unBackFlushEntryPks, Long.class);
        Set<Long> mftEntryIds = new HashSet<>(16);
        // A first pass gathers all order entry ids so the order lookup runs as one query for the
        // whole batch.
        for (DynamicObject mftReptBill : dataArray) {
            DynamicObject mftentryseq = mftReptBill.getDynamicObject("mftentryseq");
            if (mftentryseq != null) {
                mftEntryIds.add((Long) mftentryseq.getPkValue());
            }

        }
        Map<Long, DynamicObject> mftOrderIdAndTransactiontypeMap = new HashMap<>(16);
        Map<Long, Long> mftOrderEntryIdAndMftOrderIdMap = new HashMap<>(16);
        putTranMap(mftOrderIdAndTransactiontypeMap, mftOrderEntryIdAndMftOrderIdMap, mftEntryIds);
        // With no resolved order, no request can be built, so an empty result is returned and no
        // errors are reported.
        if (mftOrderIdAndTransactiontypeMap.isEmpty()) {
            return new HashMap<>(0);
        }
        for (DynamicObject mftReptBill : dataArray) {
            BigDecimal baseqty = mftReptBill.getBigDecimal("baseqty");
            // A zero or negative base quantity skips every operation row of that bill.
            if (baseqty.compareTo(BigDecimal.ZERO) > 0) {
                DynamicObject mftentryseq = mftReptBill.getDynamicObject("mftentryseq");
                // A bill without mftentryseq keeps 0, which finds no order and so no transaction
                // type, and its rows are skipped below.
                Long mftentryId = 0L;
                if (mftentryseq != null) {
                    mftentryId = (Long) mftentryseq.getPkValue();
                }

                DynamicObjectCollection oprentryentity = mftReptBill.getDynamicObjectCollection("oprentryentity");
                for (DynamicObject oprentry : oprentryentity) {
                    Long orderId = mftOrderEntryIdAndMftOrderIdMap.get(mftentryId);
                    DynamicObject transactiontype = mftOrderIdAndTransactiontypeMap.get(orderId);
                    // A row is sent only when its order has a transaction type, its id is listed
                    // in the option, its beginworkbf flag is set and the transaction type enables
                    // isbackflush.
                    if (null != transactiontype && mftOrderRptEntryPkValues.contains(oprentry.getPkValue()) && oprentry.getBoolean("beginworkbf")) {
                        boolean isbackflush = transactiontype.getBoolean("isbackflush");
                        if (isbackflush) {
                            // Each request names the source report bill, fixes the order, stock
                            // and target entity names it works with, and gives audit as the
                            // operation key.
                            Map<String, Object> tempMap = new HashMap<>(12);
                            tempMap.put("id", mftReptBill.getPkValue());
                            tempMap.put("billentity", entityName);
                            tempMap.put("billno", mftReptBill.getString("billno"));
                            tempMap.put("operationkey", "audit");
                            tempMap.put("bferr", false);
                            tempMap.put("biztime", oprentry.getDate("actualstarttime"));
                            tempMap.put("ordername", "pom_mftorder");
                            tempMap.put("orderentry", "treeentryentity");
                            tempMap.put("stockname", "pom_mftstock");
                            tempMap.put("targetname", "im_mdc_mftproorder");
                            tempMap.put("botpid", "932404158450050048");
                            // billentry holds exactly one row, keyed by the row id as a string. A
                            // bill with three qualifying rows therefore yields three separate
                            // requests, each carrying the bill's full baseqty.
                            Map<String, Object> innerMap = new HashMap<>(5);
                            innerMap.put("entryid", oprentry.getPkValue());
                            innerMap.put("seq", oprentry.getInt("seq"));
                            innerMap.put("orderid", orderId);
                            innerMap.put("orderentryid", mftentryId);
                            innerMap.put("baseqty", baseqty);
                            Map<String, Object> billEntryMap = new HashMap<>(1);
                            billEntryMap.put(oprentry.getPkValue().toString(), innerMap);
                            tempMap.put("billentry", billEntryMap);
                            tempMap.put("processseq", oprentry.getString("oprparent"));
                            tempMap.put("oprno", oprentry.getString("oprno"));
                            bfParam.add(tempMap);
                        }
                    }
                }
            }
        }
        Map<Long, String> res = new HashMap<>(16);
        // The service is called only when at least one request was built.
        if (null != bfParam && !bfParam.isEmpty()) {
            try {
                res = (Map<Long, String>) DispatchServiceHelper.invokeBizService("scmc", "im", "MdcCheckMftorderService", "batchAutoBackFlush", new Object[]{bfParam, false});
            } catch (KDBizException ex) {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setLevel(ErrorLevel.Info);
                errorInfo.setMessage(ex.getMessage() != null ? ex.getMessage() : ex.toString());
                errorInfo.setTitle(ResManager.loadKDString("自动倒冲", "BeginWorkBackFlushOp_0",
                        "mmc-sfc-opplugin", new Object[0]));
                this.operationResult.addErrorInfo(errorInfo);
            }
        }
        return res;
    }


    /**
     * 根据生产工单分录id查询所属工单及其事务类型
     *
     * @param mftOrderIdAndTransactiontypeMap    mftOrderIdAndTransactiontypeMap
     * @param mftOrderEntryIdAndMftOrderIdMap    mftOrderEntryIdAndMftOrderIdMap
     * @param mftEntryIds                        mftEntryIds
     */
    private void putTranMap(Map<Long, DynamicObject> mftOrderIdAndTransactiontypeMap, Map<Long, Long> mftOrderEntryIdAndMftOrderIdMap, Set<Long> mftEntryIds) {
        // With no entry ids, the query is skipped and both maps stay empty.
        if (!mftEntryIds.isEmpty()) {
            QFilter qFilter = new QFilter("treeentryentity.id", "in", mftEntryIds);
            Map<Long, DynamicObject> transCacheMap = new HashMap<>(16);
            // Each result row pairs one matching order entry with its order id and transaction
            // type id; try-with-resources closes the DataSet.
            try (DataSet ds = QueryServiceHelper.queryDataSet("mmc-BeginWorkBackFlushOp-autoBackFlush", "pom_mftorder", "treeentryentity.id mftEntryID ,id,transactiontype transactiontypeID", new QFilter[]{qFilter}, "")) {
                while (ds.hasNext()) {
                    Row dsRow = ds.next();
                    Long mftEntryID = dsRow.getLong("mftEntryID");
                    Long transactiontypeID = dsRow.getLong("transactiontypeID");
                    Long orderID = dsRow.getLong("id");
                    mftOrderEntryIdAndMftOrderIdMap.put(mftEntryID, orderID);
                    // transCacheMap limits lookups to one per distinct transaction type in this
                    // call, so 50 entries spread over 3 types cost 3 calls.
                    DynamicObject transType = transCacheMap.get(transactiontypeID);
                    if (transType == null) {
                        transType = TransactionTypeQueryHelper.getDataCacheByID(transactiontypeID);
                        transCacheMap.put(transactiontypeID, transType);
                    }
                    // Entries of the same order write the same order key again, with the type
                    // found for that row.
                    mftOrderIdAndTransactiontypeMap.put(orderID, transType);
                }
            }
        }
    }
}
