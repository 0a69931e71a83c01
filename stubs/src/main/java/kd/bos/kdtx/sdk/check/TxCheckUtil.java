/*
 * Stand-in for the host platform's distributed transactions (kd.bos): the transactions are the
 * stored records of kdtx_transaction (businesstype, businessinfo: the bill id, finished).
 */
package kd.bos.kdtx.sdk.check;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TxCheckUtil {

    /** The ids among billIds that an unfinished transaction of the business type holds. */
    public static List<String> loadUnfinishedTx(String businessType, List<String> billIds) {
        QFilter filter = new QFilter("businesstype", "=", businessType).and("finished", "=", false)
            .and("businessinfo", "in", billIds);
        return QueryServiceHelper.query("kdtx_transaction", "businessinfo", filter.toArray()).stream()
            .map(row -> row.getString("businessinfo")).distinct().collect(Collectors.toList());
    }
}
