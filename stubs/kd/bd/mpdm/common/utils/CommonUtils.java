// Small working replacement of another app's class for this project: emptiness test.
package kd.bd.mpdm.common.utils;

public class CommonUtils {

    /** True for null or an empty array. */
    public static boolean isNull(Object[] obj) {
        return obj == null || obj.length == 0;
    }
}
