// Small working replacement of another app's class for this project: display names of operation
// keys, used inside validation messages.
package kd.bd.mpdm.common.enums;

public enum OperateEnum {

    SAVE("save", "保存"),
    SUBMIT("submit", "提交"),
    UNSUBMIT("unsubmit", "撤销"),
    AUDIT("audit", "审核"),
    UNAUDIT("unaudit", "反审核"),
    DELETE("delete", "删除"),
    AUDITSAVE("auditsave", "审核后保存"),
    PROCESSDISPATCH("processdispatch", "工序派工"),
    ROW_CONFIRM("row_confirm", "执行至确认"),
    ROW_RELEASE("row_release", "执行至下达"),
    ROW_START("row_start", "执行至开工"),
    ROW_FINISH("row_finish", "执行至完工"),
    ROW_CLOSED("row_closed", "执行至关闭"),
    ROW_UNPLAN("row_unplan", "反执行至计划"),
    ROW_UNCONFIRM("row_unconfirm", "反执行至确认"),
    ROW_UNRELEASE("row_unrelease", "反执行至下达"),
    ROW_UNSTART("row_unstart", "反执行至开工"),
    ROW_UNFINISH("row_unfinish", "反执行至完工"),
    ROW_CANCEL("row_cancel", "作废"),
    ROW_UNCANCEL("row_uncancel", "反作废"),
    DONOTHING_CONFIRM("donothing_confirm", "执行至确认"),
    DONOTHING_RELEASE("donothing_release", "执行至下达"),
    DONOTHING_START("donothing_start", "执行至开工"),
    DONOTHING_FINISH("donothing_finish", "执行至完工"),
    DONOTHING_CLOSED("donothing_closed", "执行至关闭"),
    DONOTHING_REPAIRFINISH("donothing_repairfinish", "执行至维修完工"),
    DONOTHING_TOCANCEL("donothing_tocancel", "执行至取消"),
    DONOTHING_RETAIN("donothing_retain", "执行至保留"),
    DONOTHING_UNPLAN("donothing_unplan", "反执行至计划"),
    DONOTHING_UNCONFIRM("donothing_unconfirm", "反执行至确认"),
    DONOTHING_UNRELEASE("donothing_unrelease", "反执行至下达"),
    DONOTHING_UNSTART("donothing_unstart", "反执行至开工"),
    DONOTHING_UNFINISH("donothing_unfinish", "反执行至完工"),
    DONOTHING_UNREPAIRFINISH("donothing_unrepairfinish", "反执行至维修完工"),
    DONOTHING_CANCEL("donothing_cancel", "作废"),
    DONOTHING_UNCANCEL("donothing_uncancel", "反作废"),
    DONOTHING_ABNORMAL("donothing_abnormal", "标记异常"),
    DONOTHING_NORMAL("donothing_normal", "标记正常"),
    DONOTHING_ABANDON("donothing_abandon", "报废");

    private final String key;
    private final String name;

    OperateEnum(String key, String name) {
        this.key = key;
        this.name = name;
    }

    /** The display name of an operation key; an unknown key is returned as it is. */
    public static String getValue(String key) {
        for (OperateEnum operate : values()) {
            if (operate.key.equals(key)) {
                return operate.name;
            }
        }
        return key;
    }
}
