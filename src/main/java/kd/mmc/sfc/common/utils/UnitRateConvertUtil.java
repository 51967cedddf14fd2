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
     * stored the other way round), 0 when a unit is missing (null or 0) or no conversion is
     * stored. A row of the material wins over a row for any material.
     */
    public static BigDecimal getUnitRateConvert(Long materialId, Long fromUnitId, Long toUnitId) {
        long material = materialId == null ? 0L : materialId;
        long from = fromUnitId == null ? 0L : fromUnitId;
        long to = toUnitId == null ? 0L : toUnitId;
        if (from == 0L || to == 0L) {
            return BigDecimal.ZERO;
        }
        if (from == to) {
            return BigDecimal.ONE;
        }
        QFilter filter = new QFilter("srcunit", "in", new Object[]{from, to});
        QFilter filter1 = new QFilter("desunit", "in", new Object[]{from, to});
        DynamicObject[] convs = BusinessDataServiceHelper.load("bd_measureunitconv", "id,material,srcunit,desunit,rate",
                new QFilter[]{filter, filter1});
        BigDecimal rate = find(convs, material, from, to);
        if (rate == null) {
            rate = find(convs, 0L, from, to);
        }
        return rate == null ? BigDecimal.ZERO : rate;
    }

    // The rate of the first usable row of that material (0: any material), direct before reverse.
    private static BigDecimal find(DynamicObject[] convs, long material, long from, long to) {
        for (int reverse = 0; reverse < 2; reverse++) {
            long src = reverse == 0 ? from : to;
            long des = reverse == 0 ? to : from;
            for (DynamicObject conv : convs) {
                BigDecimal rate = conv.getBigDecimal("rate");
                if (refId(conv, "material") == material && rate.signum() != 0
                        && refId(conv, "srcunit") == src && refId(conv, "desunit") == des) {
                    return reverse == 0 ? rate : BigDecimal.ONE.divide(rate, SCALE, RoundingMode.HALF_UP).stripTrailingZeros();
                }
            }
        }
        return null;
    }

    // The pk of a reference field, 0 when empty.
    private static long refId(DynamicObject obj, String field) {
        DynamicObject ref = obj.getDynamicObject(field);
        return ref == null ? 0L : ref.getLong("id");
    }
}
