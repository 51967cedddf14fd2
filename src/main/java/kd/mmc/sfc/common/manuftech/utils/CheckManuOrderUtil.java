package kd.mmc.sfc.common.manuftech.utils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.Sets;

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
     * one whose business status is not A (normal). Empty when it passes, when the order row is
     * null or for any other check type; otherwise the message naming the plan, the action and
     * the order kind.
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
            Object taskStatus = orderRow.get("treeentryentity.taskstatus");
            if (taskStatus != null && BLOCKED_TASK_STATUS.contains(taskStatus.toString())) {
                error.append(String.format(ResManager.loadKDString(
                        "工序计划[%1$s]对应的%2$s工单[%3$s]第[%4$s]行任务状态为完工、保留、取消或废弃，不允许%5$s。",
                        "CheckManuOrderUtil_0", "mmc-sfc-common"), billNo, orderKind, orderNo, seq, action));
            }
        } else if ("checkBizStatus".equals(checkType)) {
            if (!"A".equals(orderRow.get("treeentryentity.bizstatus"))) {
                error.append(String.format(ResManager.loadKDString(
                        "工序计划[%1$s]对应的%2$s工单[%3$s]第[%4$s]行业务状态不为正常，不允许%5$s。",
                        "CheckManuOrderUtil_1", "mmc-sfc-common"), billNo, orderKind, orderNo, seq, action));
            }
        }
        return error;
    }

    /**
     * The given order rows (treeentryentity of orderEntity, by row id) take taskstatus = status,
     * then their orders are saved. planEntity, operateKey and plans name the cause only.
     */
    public static void updateManuOrderEntryStatus2(String orderEntity, String planEntity, String status,
            String operateKey, Set<Object> orderEntryIds, DynamicObject[] plans) {
        Set<Long> ids = new HashSet<>(16);
        if (orderEntryIds != null) {
            for (Object id : orderEntryIds) {
                Long value = toLong(id);
                if (value != null) {
                    ids.add(value);
                }
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("treeentryentity.id", "in", ids);
        DynamicObject[] orders = BusinessDataServiceHelper.load(orderEntity, "id,treeentryentity.id,treeentryentity.taskstatus",
                new QFilter[]{filter});
        if (orders.length == 0) {
            return;
        }
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("treeentryentity")) {
                if (ids.contains(toLong(row.getPkValue()))) {
                    row.set("taskstatus", status);
                }
            }
        }
        SaveServiceHelper.save(orders);
    }

    private static Long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? null : Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
