package kd.mmc.sfc.business.manuftech;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Push of production inbound bills (im_mdc_mftmanuinbill).
 */
public class PushMftManuInBillUtils {

    // 生产入库单
    private static final String MFT_MANU_IN_BILL = "im_mdc_mftmanuinbill";

    /**
     * Push arguments from srcEntity to the production inbound bill; the caller adds the rows.
     */
    public static PushArgs buildPushArgs(String srcEntity) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(srcEntity);
        pushArgs.setTargetEntityNumber(MFT_MANU_IN_BILL);
        return pushArgs;
    }

    /**
     * Saves the inbound bills a push built.
     */
    public static void saveMftManuInBill(ConvertOperationResult pushResult) {
        SaveServiceHelper.save(pushResult.getTargetDataEntities().toArray(new DynamicObject[0]));
    }
}
