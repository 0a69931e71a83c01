/* Stand-in for the host platform's ORM (kd.bos): queries of the store. */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public interface ORM {

    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters);
}
