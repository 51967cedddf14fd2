// Stand-in for the host platform's query condition: field, operator and value, matched in memory.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** Whether the bill matches; with an entry row given, that entry's fields are read on the row. */
    public boolean test(DynamicObject bill, String entryName, DynamicObject row) {
        List<Object> actual = new ArrayList<>();
        if (row != null && property.startsWith(entryName + ".")) {
            actual.add(row.get(property.substring(entryName.length() + 1)));
        } else {
            collect(bill, property, actual);
        }
        boolean any = actual.stream().anyMatch(this::hit);
        switch (cp) {
            case "=":
            case "in":
                return any;
            case "!=":
            case "not in":
                return !any;
            // Any other operator, such as ">" or "like", throws in this stub, unlike the
            // platform's QFilter, which supports these comparisons.
            default:
                throw new UnsupportedOperationException("operator " + cp);
        }
    }

    public boolean test(DynamicObject bill) {
        return test(bill, null, null);
    }

    private boolean hit(Object actual) {
        return expected().stream().anyMatch(x -> same(actual, x));
    }

    private Collection<?> expected() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Collections.singletonList(value);
    }

    /** Values compare loosely: 5 equals "5", and a reference compares its pk. */
    public static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == b;
        }
        if (a.toString().equals(b.toString())) {
            return true;
        }
        try {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Collects the values of a path, going into every row of an entry on the way. */
    private static void collect(Object current, String path, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, path, out);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        int dot = path.indexOf('.');
        Object next = ((DynamicObject) current).get(dot < 0 ? path : path.substring(0, dot));
        if (dot < 0) {
            out.add(next);
        } else {
            collect(next, path.substring(dot + 1), out);
        }
    }
}
