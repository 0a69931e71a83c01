/*
 * Stand-in for the host platform's import: the rows of "$import" go, in batches of
 * "$importBatchSize" (default all), to the import plug-in registered on the form's import key,
 * one plug-in for the whole import. Sheet cells are plain values, entries (arrays of rows) and
 * references: {"number": ...}, {"importprop": "<field>", "<field>": ...} or {"id": ...}; the
 * entity a field refers to is the "$meta" "ref" of the field, else what the stored data show.
 * Entry rows are numbered (seq) in their order.
 */
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;

public final class Import {

    private Import() {
    }

    /** Runs the import of the form's "$import" rows; the row numbers count from 1. */
    public static ImportLogger run(String form, String key) {
        List<String[]> entry = Registry.get(form, key);
        if (entry == null || entry.size() < 2) {
            throw new IllegalArgumentException("no import plug-in is registered on " + form + "." + key);
        }
        BatchImportPlugin plugIn = (BatchImportPlugin) Operation.instantiate(entry.get(1));
        plugIn.initialize(form);
        Object rows = Store.setting("$import");
        JSONArray sheet = rows instanceof JSONArray ? (JSONArray) rows : new JSONArray();
        Object size = Store.setting("$importBatchSize");
        int batchSize = size == null ? Math.max(sheet.size(), 1) : Integer.parseInt(size.toString());
        ImportLogger logger = new ImportLogger();
        for (int start = 0; start < sheet.size(); start += batchSize) {
            List<ImportBillData> batch = new ArrayList<>();
            for (int i = start; i < Math.min(start + batchSize, sheet.size()); i++) {
                batch.add(new ImportBillData(i + 1, (JSONObject) sheet.getJSONObject(i).clone()));
            }
            plugIn.importBatch(batch, logger);
        }
        return logger;
    }

    /** An object of the form from a sheet row; an unknown reference throws IllegalArgumentException. */
    public static DynamicObject toObject(String form, JSONObject row) {
        return toObject(form, Store.type(form), row);
    }

    private static DynamicObject toObject(String form, DynamicObjectType type, Map<String, Object> row) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> cell : row.entrySet()) {
            Object value = cell.getValue();
            if (value instanceof List) {
                DynamicObjectCollection rows = DataFile.entryRows(type, cell.getKey());
                for (Object item : (List<?>) value) {
                    DynamicObject entryRow = toObject(form, rows.getDynamicObjectType(), (Map<String, Object>) item);
                    if (!((Map<?, ?>) item).containsKey("seq")) {
                        entryRow.set("seq", (long) rows.size() + 1);
                    }
                    rows.add(entryRow);
                }
                obj.set(cell.getKey(), rows);
            } else if (value instanceof Map) {
                obj.set(cell.getKey(), reference(form, type, cell.getKey(), (Map<String, Object>) value));
            } else {
                obj.set(cell.getKey(), DataFile.value(value));
            }
        }
        return obj;
    }

    private static Ref reference(String form, DynamicObjectType type, String field, Map<String, Object> cell) {
        String entity = DataFile.metaRef(form, field);
        DynamicProperty prop = type.getProperty(field);
        if (entity == null && prop != null) {
            entity = prop.getRefEntity();
        }
        if (entity == null) {
            throw new IllegalArgumentException(field + ": the entity that it refers to is not known");
        }
        if (cell.get("id") != null) {
            return new Ref(entity, Store.pk(cell.get("id")));
        }
        String by = (String) cell.getOrDefault("importprop", "number");
        Object value = cell.get(by);
        if (value == null || "".equals(value)) {
            return null;
        }
        List<DynamicObject> found = Query.find(entity, new QFilter(by, "=", value).toArray());
        if (found.isEmpty()) {
            throw new IllegalArgumentException(field + ": no " + entity + " with " + by + " " + value);
        }
        return new Ref(entity, Store.pk(found.get(0).getPkValue()));
    }
}
