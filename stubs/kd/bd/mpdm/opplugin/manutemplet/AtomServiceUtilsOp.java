// Small working replacement of another app's class for this project: only its class name is used
// (as a query key).
package kd.bd.mpdm.opplugin.manutemplet;

public class AtomServiceUtilsOp {
}
