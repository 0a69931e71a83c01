/*
 * Lists the business types linked to a bill type by querying the bill type's entry rows, filtered
 * by both id and form id.
 */
package kd.scmc.im.business.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务类型帮助类
 */
public class BizTypeHelper {

    /**
     * 该表单的单据类型关联的业务类型（bos_billtype.entryentity.biztype）
     */
    public static List<Object> getBizTypeIds(Object billTypeId, String formId) {
        QFilter filter = new QFilter("id", "=", billTypeId).and("billformid", "=", formId);
        // The query gives one row per entry. An empty biztype reads as 0 and is dropped, and a
        // form id that does not match gives an empty list.
        return QueryServiceHelper.query("bos_billtype", "entryentity.biztype biztype", filter.toArray()).stream()
                .map(row -> row.getLong("biztype")).filter(id -> id != 0L).collect(Collectors.toList());
    }
}
