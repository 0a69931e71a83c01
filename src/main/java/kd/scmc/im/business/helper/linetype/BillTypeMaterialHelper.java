/*
 * Groups line types by business type. A flattened query over bd_biztype gives one row per line
 * type entry, and the rows are gathered into one LineTypeParam per business type ID.
 */
package kd.scmc.im.business.helper.linetype;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据类型物料帮助类
 */
public class BillTypeMaterialHelper {

    /**
     * 业务类型 id -> 其关联的行类型（bd_biztype.entryentity.linetype）；没有关联行类型的业务类型不在其中
     */
    public static Map<Long, LineTypeParam> getLineTypeByBillType(List<Long> bizTypeIds) {
        Map<Long, LineTypeParam> lineTypes = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_biztype", "id,entryentity.linetype linetype",
                new QFilter("id", "in", bizTypeIds).toArray())) {
            // An empty line type reads as 0 and is skipped. A business type with no line types
            // therefore gets no map entry, instead of an empty one.
            if (row.getLong("linetype") != 0L) {
                lineTypes.computeIfAbsent(row.getLong("id"), k -> new LineTypeParam(new HashSet<>())).getLineTypeIds()
                        .add(row.getLong("linetype"));
            }
        }
        return lineTypes;
    }
}
