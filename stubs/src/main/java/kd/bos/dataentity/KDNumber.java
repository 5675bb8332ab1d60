/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Sums, averages and extremes of numbers (null values are skipped). */
public class KDNumber {
    private KDNumber() {
    }

    private static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return null;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    public static BigDecimal sum(Object[] values) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Object v : values) {
            BigDecimal d = toDecimal(v);
            if (d != null) {
                sum = sum.add(d);
            }
        }
        return sum;
    }

    public static BigDecimal avg(Object[] values) {
        BigDecimal sum = BigDecimal.ZERO;
        int count = 0;
        for (Object v : values) {
            BigDecimal d = toDecimal(v);
            if (d != null) {
                sum = sum.add(d);
                count++;
            }
        }
        return count == 0 ? null : sum.divide(BigDecimal.valueOf(count), 10, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    public static BigDecimal max(Object[] values) {
        BigDecimal max = null;
        for (Object v : values) {
            BigDecimal d = toDecimal(v);
            if (d != null && (max == null || d.compareTo(max) > 0)) {
                max = d;
            }
        }
        return max;
    }

    public static BigDecimal min(Object[] values) {
        BigDecimal min = null;
        for (Object v : values) {
            BigDecimal d = toDecimal(v);
            if (d != null && (min == null || d.compareTo(min) < 0)) {
                min = d;
            }
        }
        return min;
    }
}
