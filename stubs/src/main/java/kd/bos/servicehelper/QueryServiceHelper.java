/* Stand-in for the host platform's query service (kd.bos): flat rows from the store, see host.Query. */
package kd.bos.servicehelper;

import java.util.List;
import java.util.stream.Collectors;

import host.Query;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    /** The first top rows; -1: all. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
        int top) {
        return new DataSet(Query.rows(entityName, selectFields, filters, orderBys, top).stream().map(Row::new)
            .collect(Collectors.toList()));
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        return Query.rows(entityName, "id", filters, orderBys, top).stream().map(r -> r.get("id")).collect(Collectors.toList());
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Query.find(entityName, filters).isEmpty();
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Query.rows(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return Query.rows(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return Query.rows(entityName, selectFields, filters, orderBys, -1);
    }
}
