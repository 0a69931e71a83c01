/* Stand-in for the host platform's data set rows (kd.bos.algo): one flat query row. */
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public Long getLong(String field) {
        return values.getLong(field);
    }

    public Integer getInteger(String field) {
        Object value = values.get(field);
        return value == null ? null : ((Number) value).intValue();
    }

    public String getString(String field) {
        return values.getString(field);
    }
}
