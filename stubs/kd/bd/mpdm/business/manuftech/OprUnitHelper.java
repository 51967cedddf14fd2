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

    public static final String MATERIAL = "material";
    public static final String BASEUNIT = "baseunit";
    public static final String HEADUNIT = "headunit";
    public static final String OPRUNIT = "oprunit";
    public static final String HEADQTY = "headqty";
    public static final String OPERATIONQTY = "operationqty";

    /**
     * The conversion data of one plan row: material and base unit from the plan header, head and
     * operation unit and their quantities (headqty head units make operationqty operation units)
     * from the row. Units and material are held as pk values, null when absent.
     */
    public static Map<String, Object> getManftechMap(DynamicObject plan, DynamicObject oprRow) {
        Map<String, Object> map = new HashMap<>(8);
        map.put(MATERIAL, pk(plan, MATERIAL));
        map.put(BASEUNIT, pk(plan, BASEUNIT));
        map.put(HEADUNIT, pk(oprRow, HEADUNIT));
        map.put(OPRUNIT, pk(oprRow, OPRUNIT));
        map.put(HEADQTY, oprRow == null ? BigDecimal.ZERO : oprRow.getBigDecimal(HEADQTY));
        map.put(OPERATIONQTY, oprRow == null ? BigDecimal.ZERO : oprRow.getBigDecimal(OPERATIONQTY));
        return map;
    }

    /**
     * Base quantity to head unit by the material's unit conversion, then times operationqty /
     * headqty. Zero when headqty is zero or no conversion exists.
     */
    public static BigDecimal getOprQty(Map<String, Object> map, BigDecimal baseQty) {
        if (baseQty == null || map == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal headQty = decimal(map.get(HEADQTY));
        if (headQty.signum() == 0) {
            return BigDecimal.ZERO;
        }
        Long materialId = (Long) map.get(MATERIAL);
        Long baseUnitId = (Long) map.get(BASEUNIT);
        Long headUnitId = (Long) map.get(HEADUNIT);
        BigDecimal rate = UnitRateConvertUtil.getUnitRateConvert(materialId, baseUnitId, headUnitId);
        if (rate == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal result = baseQty.multiply(rate).multiply(decimal(map.get(OPERATIONQTY)))
                .divide(headQty, 10, RoundingMode.HALF_UP).stripTrailingZeros();
        return result.signum() == 0 ? BigDecimal.ZERO : result;
    }

    private static Long pk(DynamicObject object, String field) {
        if (object == null) {
            return null;
        }
        Object value = object.get(field);
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : Long.valueOf(pk.toString());
        }
        if (value == null || "".equals(value.toString())) {
            return null;
        }
        return new BigDecimal(value.toString()).longValue();
    }

    private static BigDecimal decimal(Object value) {
        if (value == null || "".equals(value.toString())) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }
}
