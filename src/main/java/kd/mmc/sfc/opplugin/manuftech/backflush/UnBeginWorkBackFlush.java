/*
 * Reverses backflush for selected report operation rows at the start of the operation's
 * transaction. beginOperationTransaction reads the row ids from the operateOption JSON array and
 * loads the im_mdc_mftproorder bills whose entries came from those rows. delBackFlush matches each
 * bill back to its report row for the message, and unBackFlush runs the unaudit and delete
 * operations on it. The first failure throws KDBizException, which stops the operation.
 */
package kd.mmc.sfc.opplugin.manuftech.backflush;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * 反倒冲领料单：先反审核领料单，再删除领料单。
 *
 */
public class UnBeginWorkBackFlush extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(UnBeginWorkBackFlush.class);

    /**
     * bookdate and the operation row seq and id are added to the loaded fields; delBackFlush
     * matches rows by id and reports their seq.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs preparePropertysEventArgs) {
        List<String> fieldKeys = preparePropertysEventArgs.getFieldKeys();
        fieldKeys.add("bookdate");
        fieldKeys.add("oprentryentity.seq");
        fieldKeys.add("oprentryentity.id");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);

        String entityName = this.billEntityType.getName();
        String unBackFlushEntryPks = this.getOption().getVariableValue("operateOption", "");
        // A missing option throws. A whitespace-only value passes this check but fails isNotBlank
        // below, so nothing is reversed and no error is raised.
        if("".equals(unBackFlushEntryPks)){
            throw new KDBizException(ResManager.loadKDString("请选中一行“工序”数据。", "UnBeginWorkBackFlush_4",
                    "mmc-sfc-opplugin", new Object[0]));
        }
        if (StringUtils.isNotBlank(unBackFlushEntryPks)) {
            logger.info(String.format("UnBeginWorkBackFlush：beginOperationTransaction->start:[unBackFlushEntryPks:%s]", unBackFlushEntryPks));
            List<Long> mftOrderRptEntryPkValues = JSONArray.parseArray(unBackFlushEntryPks, Long.class);
            // Selects the requisition bills whose entry rows name one of the chosen report rows as
            // their source row.
            QFilter qfilter = new QFilter("billentry.srcbillentryid", "in", mftOrderRptEntryPkValues);
            DynamicObject[] mftProOrders = BusinessDataServiceHelper.load("im_mdc_mftproorder", "id,billno,billentry.srcbillid,billentry.srcbillentryid", new QFilter[]{qfilter});
            // If no chosen row has such a bill, nothing was backflushed and the operation is
            // refused.
            if(null == mftProOrders || mftProOrders.length <= 0){
                throw new KDBizException(ResManager.loadKDString("当前所选数据行都未倒冲，不支持反倒冲。", "UnBeginWorkBackFlush_0",
                        "mmc-sfc-opplugin", new Object[0]));
            }
            delBackFlush(entityName,mftProOrders , beginOperationTransactionArgs.getDataEntities());

        }
    }

    private void delBackFlush(String entityName, DynamicObject[] mftProOrders, DynamicObject[] dataEntities) {
        // Bills are reversed one at a time; when one fails, the bills before it have already run
        // their unaudit and delete operations.
        for (DynamicObject mftProOrder : mftProOrders) {
            // seq 0 and an empty bill number stay in the message when no loaded report row
            // matches.
            int seq = 0;
            String billNo = "";
            DynamicObjectCollection mftProOrderEntrys = mftProOrder.getDynamicObjectCollection("billentry");
            // Only the first billentry row is used to find the source report row.
            DynamicObject mftProOrderEntry = mftProOrderEntrys.get(0);
            Long mftOrderRptEntryIdInProOrder = mftProOrderEntry.getLong("srcbillentryid");
            for(DynamicObject mftReptBill:dataEntities){
                DynamicObjectCollection oprentryentity = mftReptBill.getDynamicObjectCollection("oprentryentity");
                for(DynamicObject oprentry:oprentryentity){
                    Long mftOrderRptEntryIdTemp=Long.parseLong(oprentry.getPkValue().toString());
                    // Ids are compared as decimal strings. break leaves only the row loop, so
                    // later bills are still scanned and a later match would overwrite seq and
                    // billNo.
                    if(mftOrderRptEntryIdTemp.toString().equals(mftOrderRptEntryIdInProOrder.toString())){
                        seq = oprentry.getInt("seq");
                        billNo = mftReptBill.getString("billno");
                        break;
                    }
                }
            }

            String errInfo = unBackFlush(mftProOrder.getLong("id"),mftProOrder.getString("billno"));
            if(!"".equals(errInfo)){
                // For report bill "R001", row 2 and error text E, the message reads
                // "R001:第[2]行分录反倒冲失败:E".
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s:第[%2$s]行分录反倒冲失败:%3$s", "UnBeginWorkBackFlush_1",
                        "mmc-sfc-opplugin", new Object[0]),billNo,seq,errInfo));
            }

        }
    }

    /**
     * Returns an empty string on success, otherwise the message for whichever of the two steps
     * failed.
     */
    private String unBackFlush(Long id,String billno) {
        String result = "";

        List<Long> mftProOrderPKList= new ArrayList<>();
        mftProOrderPKList.add(id);
        OperateOption auditOption = OperateOption.create();
        // The unaudit runs with warnings and interaction ignored and strict validation on; the
        // delete uses default options.
        auditOption.setVariableValue("ignorewarn", String.valueOf(true));
        auditOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        auditOption.setVariableValue("strictvalidation", String.valueOf(true));
        logger.info(String.format("MftorderRptUnBackFlushOp：unBackFlush->unAudit->start:[mftProOrderPKList:%s;billno:%s]", id,billno));
        OperationResult unAuditResult = OperationServiceHelper.executeOperate("unaudit", "im_mdc_mftproorder", mftProOrderPKList.toArray(), auditOption);
        // When the unaudit fails, the delete is not attempted.
        if (!unAuditResult.isSuccess()) {
            result = String.format(ResManager.loadKDString("反审核倒冲领料单%1$s失败：%2$s", "UnBeginWorkBackFlush_2",
                    "mmc-sfc-opplugin", new Object[0]),billno, getErrDetail(unAuditResult));
        } else {
            logger.info(String.format("MftorderRptUnBackFlushOp：unBackFlush->delete->start:[mftProOrderPKList:%s]", id));
            OperationResult delResult = OperationServiceHelper.executeOperate("delete", "im_mdc_mftproorder", mftProOrderPKList.toArray(), OperateOption.create());
            // Success is judged by count: with one id, the delete must return one successful id.
            if (delResult.getSuccessPkIds().size() < mftProOrderPKList.size()) {
                result = String.format(ResManager.loadKDString("删除倒冲领料单%1$s失败", "UnBeginWorkBackFlush_3",
                        "mmc-sfc-opplugin", new Object[0]),billno);
            }
        }
        return result;
    }

    /**
     * Appends the result message and then every error or validation message, with no separator
     * between them.
     */
    private String getErrDetail(OperationResult optResult) {
        StringBuilder errDetail = new StringBuilder();
        errDetail.append(optResult.getMessage());
        for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
            errDetail.append(errInfo.getMessage());
        }
        return errDetail.toString();
    }

}
