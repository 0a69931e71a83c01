/*
 * Compares adjustment-bill entry values before and after conversion. Each value is normalised
 * first: reference fields compare by primary key, decimals ignore trailing zeros, and null matches
 * empty text.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 库存调整单提交帮助类
 */
public class AdjustBillSubmitHelper {

    /**
     * 转换后分录（字段名后加1）是否有任一字段与转换前分录不同；基础资料按主键比较，空值与空文本相同
     */
    public static boolean hasChange(DynamicObject before, DynamicObject after, String[] fields) {
        for (String field : fields) {
            // The after value is read from the same field name with a 1 appended, e.g. qty against
            // qty1. After stripTrailingZeros, 10.00 and 10 count as equal.
            if (!Objects.equals(getValue(before, field), getValue(after, field + "1"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 转换前后是否为同一物料
     */
    public static boolean compareTo(DynamicObject material, DynamicObject material1) {
        // Both materials go through the same normalising, so two null materials are equal and a
        // record matches its own primary key.
        return Objects.equals(getValue(material), getValue(material1));
    }

    private static Object getValue(DynamicObject row, String field) {
        return getValue(row.get(field));
    }

    private static Object getValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros();
        }
        return value == null ? "" : value;
    }
}
