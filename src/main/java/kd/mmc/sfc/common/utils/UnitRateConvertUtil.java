package kd.mmc.sfc.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Unit conversion rates from bd_measureunitconv: a row says 1 srcunit = rate desunit, for its
 * material, or for any material when the row has none.
 */
public class UnitRateConvertUtil {

    private static final int SCALE = 10;

    /**
     * How many toUnit make one fromUnit: 1 for the same unit, the stored rate (1/rate for a row
     * stored the other way round), 0 when a unit is missing or no conversion is stored. A row
     * of the material wins over a row for any material. Ids may be pks or references.
     */
    public static BigDecimal getUnitRateConvert(Object materialId, Object fromUnitId, Object toUnitId) {
        Long material = toLong(materialId);
        Long from = toLong(fromUnitId);
        Long to = toLong(toUnitId);
        if (from == null || to == null) {
            return BigDecimal.ZERO;
        }
        if (from.equals(to)) {
            return BigDecimal.ONE;
        }
        QFilter filter = new QFilter("srcunit", "in", new Object[]{from, to});
        QFilter filter1 = new QFilter("desunit", "in", new Object[]{from, to});
        DynamicObject[] convs = BusinessDataServiceHelper.load("bd_measureunitconv", "id,material,srcunit,desunit,rate",
                new QFilter[]{filter, filter1});
        BigDecimal rate = find(convs, material, from, to, true);
        if (rate == null) {
            rate = find(convs, null, from, to, false);
        }
        return rate == null ? BigDecimal.ZERO : rate;
    }

    // The rate of the first usable row, direct before reverse; forMaterial: only rows of that material.
    private static BigDecimal find(DynamicObject[] convs, Long material, Long from, Long to, boolean forMaterial) {
        if (forMaterial && material == null) {
            return null;
        }
        for (int reverse = 0; reverse < 2; reverse++) {
            Long src = reverse == 0 ? from : to;
            Long des = reverse == 0 ? to : from;
            for (DynamicObject conv : convs) {
                Long convMaterial = toLong(conv.get("material"));
                boolean materialFits = forMaterial ? material.equals(convMaterial) : convMaterial == null;
                BigDecimal rate = conv.getBigDecimal("rate");
                if (!materialFits || rate.signum() == 0
                        || !src.equals(toLong(conv.get("srcunit"))) || !des.equals(toLong(conv.get("desunit")))) {
                    continue;
                }
                return reverse == 0 ? rate : BigDecimal.ONE.divide(rate, SCALE, RoundingMode.HALF_UP).stripTrailingZeros();
            }
        }
        return null;
    }

    // A reference gives its pk; numbers and numeric text give a Long; 0, empty and others null.
    private static Long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        Long result = null;
        if (value instanceof Number) {
            result = ((Number) value).longValue();
        } else if (value != null) {
            try {
                result = Long.valueOf(value.toString().trim());
            } catch (NumberFormatException e) {
                result = null;
            }
        }
        return result == null || result == 0L ? null : result;
    }
}
