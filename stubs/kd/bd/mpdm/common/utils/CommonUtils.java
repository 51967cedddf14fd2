// Small working replacement of another app's class for this project: emptiness test.
package kd.bd.mpdm.common.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class CommonUtils {

    /** True for null, an empty array, collection or map, and an empty or blank text. */
    public static boolean isNull(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj instanceof CharSequence) {
            return obj.toString().trim().isEmpty();
        }
        return false;
    }
}
