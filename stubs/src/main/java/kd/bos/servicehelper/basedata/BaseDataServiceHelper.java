/*
 * Stand-in for the host platform's base data service (kd.bos): the base data that an org may
 * use are those that it created or that have no creating org (createorg); base data whose type
 * has no createorg at all are shared by every org.
 */
package kd.bos.servicehelper.basedata;

import java.util.Arrays;

import host.Store;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        if (Store.type(entityName).getProperty("createorg") == null) {
            return new QFilter("id", "!=", 0L);
        }
        return new QFilter("createorg", "in", Arrays.asList(0L, orgId));
    }
}
