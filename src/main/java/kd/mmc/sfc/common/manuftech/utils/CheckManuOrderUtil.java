package kd.mmc.sfc.common.manuftech.utils;

import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Checks and updates of the order rows (treeentryentity) that plans are made for.
 */
public class CheckManuOrderUtil {

    // 任务状态：完工、保留、取消、废弃
    private static final Set<String> BLOCKED_TASK_STATUS = Sets.newHashSet("C", "E", "F", "J");

    /**
     * "checkTaskStatus" refuses an order row whose task status is C, E, F or J; "checkBizStatus"
     * one whose business status is not A (normal). Empty when it passes or the order row is null;
     * otherwise the message naming the plan, the action and the order kind.
     */
    public static StringBuffer checkManuOrderEntryStatus(String checkType, String billNo, String action,
            Map<String, Object> orderRow, String orderKind) {
        StringBuffer error = new StringBuffer();
        if (orderRow == null) {
            return error;
        }
        Object orderNo = orderRow.get("billno");
        Object seq = orderRow.get("treeentryentity.seq");
        if ("checkTaskStatus".equals(checkType)) {
            if (BLOCKED_TASK_STATUS.contains(orderRow.get("treeentryentity.taskstatus"))) {
                error.append(String.format(ResManager.loadKDString(
                        "工序计划[%1$s]对应的%2$s工单[%3$s]第[%4$s]行任务状态为完工、保留、取消或废弃，不允许%5$s。",
                        "CheckManuOrderUtil_0", "mmc-sfc-common"), billNo, orderKind, orderNo, seq, action));
            }
        } else if (!"A".equals(orderRow.get("treeentryentity.bizstatus"))) {
            error.append(String.format(ResManager.loadKDString(
                    "工序计划[%1$s]对应的%2$s工单[%3$s]第[%4$s]行业务状态不为正常，不允许%5$s。",
                    "CheckManuOrderUtil_1", "mmc-sfc-common"), billNo, orderKind, orderNo, seq, action));
        }
        return error;
    }

    /**
     * The given order rows (treeentryentity of orderEntity, by row id) take processstatus = status,
     * then their orders are saved. planEntity, operateKey and plans name the cause only.
     */
    public static void updateManuOrderEntryStatus2(String orderEntity, String planEntity, String status,
            String operateKey, Set<Object> orderEntryIds, DynamicObject[] plans) {
        QFilter filter = new QFilter("treeentryentity.id", "in", orderEntryIds);
        DynamicObject[] orders = BusinessDataServiceHelper.load(orderEntity, "id,treeentryentity.id,treeentryentity.processstatus",
                new QFilter[]{filter});
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("treeentryentity")) {
                if (orderEntryIds.contains(row.getPkValue())) {
                    row.set("processstatus", status);
                }
            }
        }
        SaveServiceHelper.save(orders);
    }
}
