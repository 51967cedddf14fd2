// Small working replacement of another app's class for this project: display names of operation
// keys, used inside validation messages.
package kd.bd.mpdm.common.enums;

public enum OperateEnum {

    SAVE("save", "保存"),
    SUBMIT("submit", "提交"),
    AUDIT("audit", "审核"),
    UNAUDIT("unaudit", "反审核");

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
