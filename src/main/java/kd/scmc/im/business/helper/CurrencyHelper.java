/*
 * Reads an organization's accounting book through the platform cache to get its base currency and
 * exchange-rate table, and can then load the currency record. Both lookups return null when the
 * organization has no book.
 */
package kd.scmc.im.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 币别帮助类
 */
public class CurrencyHelper {

    /**
     * 组织核算账簿（gl_accountbook）的本位币和汇率表：{baseCurrencyID, exchangeRateTableID}；组织没有账簿时为 null
     */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        // Only one book is taken per organization, through a single cached load filtered on org.
        DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", new QFilter("org", "=", orgId).toArray());
        if (book == null) {
            return null;
        }
        Map<String, Long> result = new HashMap<>(2);
        result.put("baseCurrencyID", book.getLong("basecurrency"));
        result.put("exchangeRateTableID", book.getLong("exratetable"));
        return result;
    }

    /**
     * 组织核算账簿的本位币（bd_currency），组织没有账簿时为 null
     */
    public static DynamicObject getCurrency(Long orgId) {
        Map<String, Long> currencyAndExRateTable = getCurrencyAndExRateTable(orgId);
        // The currency is loaded with id, number and name only, so its other fields are not
        // filled.
        return currencyAndExRateTable == null ? null
            : BusinessDataServiceHelper.loadSingleFromCache(currencyAndExRateTable.get("baseCurrencyID"), "bd_currency", "id,number,name");
    }

    /**
     * 同 getCurrencyAndExRateTable
     */
    public static Map<String, Long> getCurrencyAndExRateTableCache(Long orgId) {
        // Delegates straight through; any caching comes from the cached load underneath.
        return getCurrencyAndExRateTable(orgId);
    }
}
