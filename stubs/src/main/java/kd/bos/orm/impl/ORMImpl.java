/* Stand-in for the host platform's ORM (kd.bos): queries of the store, as QueryServiceHelper's. */
package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORMImpl implements ORM {

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null);
    }
}
