// Stand-in for the host platform's data object: a map of values with an entity type.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.entity.MainEntityType;

public class DynamicObject {

    private final MainEntityType dataEntityType;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(MainEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public MainEntityType getDataEntityType() {
        return dataEntityType;
    }

    /** The stored values by field name (stand-in access for the store and the example). */
    public Map<String, Object> getValues() {
        return values;
    }

    /** Reads a field; a dotted path reads on through references. */
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            // An unknown field gives null here, while the platform's object throws for a property
            // that its entity type does not have.
            return values.get(path);
        }
        Object head = values.get(path.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject) head).get(path.substring(dot + 1)) : null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public Object getPkValue() {
        Object id = values.get("id");
        // The id is converted to a long here, so a text pk comes back as a number or throws, while
        // the platform returns the stored pk value as it is.
        return id == null ? null : toLong(id);
    }

    public String getString(String path) {
        Object value = get(path);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value instanceof Date ? format((Date) value) : value.toString();
    }

    public long getLong(String path) {
        Object value = get(path);
        return value == null || "".equals(value) ? 0L : toLong(value);
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    public BigDecimal getBigDecimal(String path) {
        Object value = get(path);
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : value != null && "true".equalsIgnoreCase(value.toString());
    }

    public Date getDate(String path) {
        Object value = get(path);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        String text = value.toString();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    /** An absent entry is created empty, so rows added to it stay on this object. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value == null) {
            value = new DynamicObjectCollection(name);
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    /** A deep copy: entries and references are copied too. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(dataEntityType);
        values.forEach((k, v) -> copy.values.put(k, copyValue(v)));
        return copy;
    }

    static Object copyValue(Object value) {
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).copy();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).copy();
        }
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }

    public static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    private static long toLong(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(value.toString()).longValue();
    }

    private String entityName() {
        return dataEntityType == null ? null : dataEntityType.getName();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DynamicObject) || getPkValue() == null) {
            return false;
        }
        // A reference read from data without its entity name matches by pk alone.
        DynamicObject other = (DynamicObject) obj;
        return Objects.equals(getPkValue(), other.getPkValue())
                && (entityName() == null || other.entityName() == null || entityName().equals(other.entityName()));
    }

    @Override
    public int hashCode() {
        return getPkValue() == null ? System.identityHashCode(this) : getPkValue().hashCode();
    }

    @Override
    public String toString() {
        return entityName() + values;
    }
}
