/*
 * Finds the exchange rate between two currencies in a rate table as of a date. Currencies and
 * table may be given either as records or as raw ids.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 汇率帮助类
 */
public class ExchangeRateHelper {

    /**
     * 汇率表（bd_exrate：exratetable、currency、tocurrency、effectdate、rate）中两币种在该日期生效的汇率：{exchangeRate}；
     * 币种相同时为1，没有汇率时为 null
     */
    public static Map<String, Object> getExRateMap(Object currency, Object toCurrency, Object exRateTable, Date date) {
        if (currency == null || toCurrency == null) {
            return null;
        }
        Map<String, Object> result = new HashMap<>(1);
        // Currencies are compared by primary key, so a record matches its own id, and equal
        // currencies skip the query.
        if (pk(currency).equals(pk(toCurrency))) {
            result.put("exchangeRate", BigDecimal.ONE);
            return result;
        }
        QFilter filter = new QFilter("exratetable", "=", pk(exRateTable)).and("currency", "=", pk(currency))
            .and("tocurrency", "=", pk(toCurrency));
        DynamicObject rate = null;
        // Rows are sorted by effectdate ascending, so the last row not after the date wins. For
        // example, rates effective on day 1 and day 10 with a date of day 5 give the day-1 rate.
        // With a null date, the latest rate is taken.
        for (DynamicObject row : QueryServiceHelper.query("bd_exrate", "effectdate, rate", filter.toArray(), "effectdate")) {
            if (date == null || !row.getDate("effectdate").after(date)) {
                rate = row;
            }
        }
        if (rate == null) {
            return null;
        }
        result.put("exchangeRate", rate.getBigDecimal("rate"));
        return result;
    }

    /**
     * Unwraps a record to its primary key; any other value, null included, is passed through
     * unchanged.
     */
    private static Object pk(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
