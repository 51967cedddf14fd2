// Small working replacement of another app's class for this project: the transfer-type codes of
// process transfer bills.
package kd.bd.mpdm.common.consts;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ProtransferBillConsts {

    /** Transfer types that move quantity out of an operation (A: to the next operation, B: to stock). */
    public static final Set<String> OUT_TRANSFERTYPE = new HashSet<>(Arrays.asList("A", "B"));

    /** Transfer types that move quantity back (C: back to the previous operation, D: back from stock). */
    public static final Set<String> OUT_REVERSE_TRANSFERTYPE = new HashSet<>(Arrays.asList("C", "D"));
}
