// Small working replacement of another app's class for this project: the business types of a
// process transfer bill's out-entry.
package kd.bd.mpdm.common.enums;

public enum ProtransferBiztypeEnum {

    /** 顺序转移 */
    SEQUENCE("1"),
    /** 逆序转移 */
    REVERSESEQUENCE("2");

    private final String value;

    ProtransferBiztypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
