// Small working replacement of another app's class for this project: unit data of an operation
// plan row and the conversion of base quantities into operation-unit quantities.
package kd.bd.mpdm.business.manuftech;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.sfc.common.utils.UnitRateConvertUtil;

public class OprUnitHelper {

    /**
     * The conversion data of one plan row: material and base unit (pks) from the plan header, head
     * unit (pk) and its quantities from the row (headqty head units make operationqty operation units).
     */
    public static Map<String, Object> getManftechMap(DynamicObject plan, DynamicObject oprRow) {
        Map<String, Object> map = new HashMap<>(8);
        map.put("material", pk(plan.getDynamicObject("material")));
        map.put("baseunit", pk(plan.getDynamicObject("baseunit")));
        map.put("headunit", pk(oprRow.getDynamicObject("headunit")));
        map.put("headqty", oprRow.getBigDecimal("headqty"));
        map.put("operationqty", oprRow.getBigDecimal("operationqty"));
        return map;
    }

    /**
     * Base quantity to head unit by the material's unit conversion, then times operationqty /
     * headqty. Zero when headqty is zero or no conversion exists.
     */
    public static BigDecimal getOprQty(Map<String, Object> map, BigDecimal baseQty) {
        BigDecimal headQty = (BigDecimal) map.get("headqty");
        if (headQty.signum() == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal rate = UnitRateConvertUtil.getUnitRateConvert((Long) map.get("material"),
                (Long) map.get("baseunit"), (Long) map.get("headunit"));
        return baseQty.multiply(rate).multiply((BigDecimal) map.get("operationqty"))
                .divide(headQty, 10, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    private static Long pk(DynamicObject ref) {
        return ref == null ? null : ref.getLong("id");
    }
}
