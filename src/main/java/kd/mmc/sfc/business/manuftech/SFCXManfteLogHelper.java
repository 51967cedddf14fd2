/*
 * Builds the change log text of a change bill against its plan, one text per part: the header, the
 * process sequence rows and the operation rows. getSrcBillSelects gives the select list that loads
 * the plan with every compared field. compareOrderBillNXOrderBill matches the change rows to plan
 * rows and hands each pair to diff. diff decides equality through same and normalize, and writes
 * the old and new values through display. The three field lists are the only state the methods
 * share, and they are constant.
 */
package kd.mmc.sfc.business.manuftech;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.StringUtils;

/**
 * Change log text of a change bill (sfc_xmanftech) against its plan (sfc_manftech): the fields
 * that differ, with old and new value.
 */
public class SFCXManfteLogHelper {

    // 比较的表头字段
    private static final List<String> HEAD_FIELDS = List.of("org", "material", "qty", "baseunit", "transactiontype",
            "processroute", "planstarttime", "planfinishtime", "plantype");

    // 比较的工序序列字段
    private static final List<String> PRO_FIELDS = List.of("processseq", "processseqname", "processseqtype",
            "processrelation", "processoutput", "processinput");

    // 比较的工序字段
    private static final List<String> OPR_FIELDS = List.of("oprparent", "oprno", "oprorg", "oprworkcenter",
            "machiningtype", "oprdescription", "oprctrlstrategy", "oprunit", "headunit", "headqty", "operationqty",
            "oprstandardqty", "basebatchqty", "oprplanbegintime", "oprplanfinishtime", "oprearliestbegintime",
            "oprearliestfinishtime", "oprlatestbegintime", "oprlatestfinishtime", "upperratio", "floorratio",
            "inspectiontype", "firstinspection", "firstinspectioncontrol", "purchaseorg", "oprissplit",
            "oprsuggestsplitqty", "oprminworktime", "oprisprocessoverlap", "oprminoverlaptime", "oproverlapqty");

    /**
     * The resource project passed to every localized text lookup in this class.
     */
    private static final String PROJECT = "mmc-sfc-business";

    /**
     * The plan fields the log needs, as a select list.
     */
    public static String getSrcBillSelects() {
        // Insertion order is kept and duplicates are dropped, giving
        // "id,billno,version,org,…,proentryentity.id,proentryentity.processseq,…,oprentryentity.id,…".
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        fields.add("billno");
        fields.add("version");
        fields.addAll(HEAD_FIELDS);
        fields.add("proentryentity.id");
        PRO_FIELDS.forEach(x -> fields.add("proentryentity." + x));
        fields.add("oprentryentity.id");
        OPR_FIELDS.forEach(x -> fields.add("oprentryentity." + x));
        return String.join(",", fields);
    }

    /**
     * Per part ("sfc_xmanftech" the header, "proentryentity", "oprentryentity") the text of the
     * fields whose value differs between the plan and the change bill, one line per header
     * field or changed row; an empty string when nothing differs. Only fields present on both
     * sides are compared; references by pk, shown by number (else name, else pk). Sequence
     * rows match by processseq, operation rows by xEntryIdToSrcEntryId (change row id to plan
     * row id); change rows of other plans are skipped, change rows without a plan row are
     * logged as added, operation rows of change type C as deleted.
     */
    public static Map<String, String> compareOrderBillNXOrderBill(DynamicObject srcPlan, DynamicObject changeBill,
            Map<Long, Long> xEntryIdToSrcEntryId) {
        Map<String, String> result = new HashMap<>(4);
        long planId = srcPlan.getLong("id");

        // 表头
        String headDiff = diff(srcPlan, changeBill, HEAD_FIELDS);
        // All three keys are always put; the header text ends with a newline only when some field
        // differs.
        result.put("sfc_xmanftech", headDiff.isEmpty() ? "" : headDiff + "\n");

        // 工序序列：按序列号匹配
        StringBuilder proText = new StringBuilder();
        for (DynamicObject newRow : changeBill.getDynamicObjectCollection("proentryentity")) {
            // A sequence row that names another plan is skipped, while a row naming no plan counts
            // as this plan's row.
            if (!ofPlan(newRow.getDynamicObject("promanftechid"), planId)) {
                continue;
            }
            String seq = newRow.getString("processseq");
            // The first plan row with the same processseq is used, so with duplicate sequence
            // numbers later plan rows are never compared; two null numbers also match.
            DynamicObject oldRow = srcPlan.getDynamicObjectCollection("proentryentity").stream()
                    .filter(x -> Objects.equals(x.getString("processseq"), seq)).findFirst().orElse(null);
            String prefix = String.format(ResManager.loadKDString("工序序列[%1$s]", "SFCXManfteLogHelper_1", PROJECT),
                    StringUtils.defaultString(seq));
            // An unmatched row is logged only as added, without field values.
            if (oldRow == null) {
                proText.append(prefix).append(ResManager.loadKDString("：新增；", "SFCXManfteLogHelper_3", PROJECT)).append("\n");
                continue;
            }
            String rowDiff = diff(oldRow, newRow, PRO_FIELDS);
            if (!rowDiff.isEmpty()) {
                proText.append(prefix).append("：").append(rowDiff).append("\n");
            }
        }
        result.put("proentryentity", proText.toString());

        // 工序：按变更单分录与工序计划分录的对应关系匹配
        StringBuilder oprText = new StringBuilder();
        for (DynamicObject newRow : changeBill.getDynamicObjectCollection("oprentryentity")) {
            if (!ofPlan(newRow.getDynamicObject("oprmanftechid"), planId)) {
                continue;
            }
            // The plan row id is taken from the mapping when it gives a nonzero id, otherwise from
            // the oprentryid reference, otherwise 0. For example, with the mapping {11→5}, change
            // row 11 compares with plan row 5, and row 12 whose oprentryid is 6 compares with plan
            // row 6.
            Long srcEntryId = xEntryIdToSrcEntryId.get(newRow.getLong("id"));
            DynamicObject oprEntry = newRow.getDynamicObject("oprentryid");
            long oldId = srcEntryId != null && srcEntryId != 0L ? srcEntryId : oprEntry == null ? 0L : oprEntry.getLong("id");
            DynamicObject oldRow = srcPlan.getDynamicObjectCollection("oprentryentity").stream()
                    .filter(x -> x.getLong("id") == oldId).findFirst().orElse(null);
            String prefix = String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]", "SFCXManfteLogHelper_2", PROJECT),
                    StringUtils.defaultString(newRow.getString("oprparent")), StringUtils.defaultString(newRow.getString("oprno")));
            // The added check comes first, so a row of change type C that has no plan row is
            // logged as added, not deleted.
            if (oldRow == null) {
                oprText.append(prefix).append(ResManager.loadKDString("：新增；", "SFCXManfteLogHelper_3", PROJECT)).append("\n");
            } else if ("C".equals(newRow.getString("oprchangetype"))) {
                oprText.append(prefix).append(ResManager.loadKDString("：删除；", "SFCXManfteLogHelper_4", PROJECT)).append("\n");
            } else {
                String rowDiff = diff(oldRow, newRow, OPR_FIELDS);
                if (!rowDiff.isEmpty()) {
                    oprText.append(prefix).append("：").append(rowDiff).append("\n");
                }
            }
        }
        result.put("oprentryentity", oprText.toString());
        return result;
    }

    // "field：旧值[..]，新值[..]；" for each listed field present on both sides that differs.
    private static String diff(DynamicObject oldObj, DynamicObject newObj, List<String> fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            // A field missing on either side is silently left out of the log, so the plan has to
            // be loaded with getSrcBillSelects.
            if (!oldObj.containsProperty(field) || !newObj.containsProperty(field)) {
                continue;
            }
            Object oldValue = oldObj.get(field);
            Object newValue = newObj.get(field);
            // When either side holds a Date, both sides are read again with getDate, so both are
            // compared as dates.
            if (oldValue instanceof Date || newValue instanceof Date) {
                oldValue = oldObj.getDate(field);
                newValue = newObj.getDate(field);
            }
            if (!same(oldValue, newValue)) {
                text.append(String.format(ResManager.loadKDString("%1$s：旧值[%2$s]，新值[%3$s]；", "SFCXManfteLogHelper_0", PROJECT),
                        field, display(oldValue), display(newValue)));
            }
        }
        return text.toString();
    }

    // Empty text is null, false is null, references by pk, numbers by value.
    private static boolean same(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a == null || b == null) {
            // After normalizing, two nulls are equal and a single null differs; so "" against null
            // and false against null count as unchanged.
            return a == b;
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                // Numbers are compared by value through BigDecimal, so 1.50 equals 1.5 and Long 2
                // equals 2.00; a side that is not a number fails parsing and counts as changed.
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return a.toString().equals(b.toString());
    }

    private static Object normalize(Object value) {
        // References reduce to their pk and dates to epoch milliseconds, so both reach the numeric
        // comparison in same.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Date) {
            value = ((Date) value).getTime();
        }
        if ("".equals(value) || Boolean.FALSE.equals(value)) {
            return null;
        }
        return value;
    }

    private static String display(Object value) {
        // Null shows as empty text, so the log prints an unset value as [].
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            // A reference shows its number, else its name, else its pk.
            if (StringUtils.isNotBlank(ref.getString("number"))) {
                return ref.getString("number");
            }
            if (StringUtils.isNotBlank(ref.getString("name"))) {
                return ref.getString("name");
            }
            return String.valueOf(ref.getPkValue());
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            // Trailing zeros are dropped and no exponent is used, so 2.500 shows as "2.5" and 1E+2
            // as "100".
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? ResManager.loadKDString("是", "SFCXManfteLogHelper_5", PROJECT)
                    : ResManager.loadKDString("否", "SFCXManfteLogHelper_6", PROJECT);
        }
        return value.toString();
    }

    // A change row belongs to the plan when it names this plan or none.
    private static boolean ofPlan(DynamicObject planRef, long planId) {
        // A null plan reference counts as a match, so change rows that name no plan are always
        // compared.
        return planRef == null || planRef.getLong("id") == planId;
    }
}
