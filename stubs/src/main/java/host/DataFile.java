/*
 * Stand-in for the host platform's database contents: reads a data file into the store and
 * writes objects back in the same form. Entity name -> array of objects; "@entity:pk" is a
 * reference; "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss" a date; a number with a point a BigDecimal,
 * a whole number a Long; an array of objects an entry. Keys starting with $ are host settings.
 */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;

public final class DataFile {

    private static final String DAY = "yyyy-MM-dd";
    private static final String TIME = "yyyy-MM-dd HH:mm:ss";

    private DataFile() {
    }

    /**
     * Adds the file's objects and settings to the store; an object with a stored id replaces it. The
     * file's "$meta" adds to the forms' metadata that the module ships (src/main/resources/metadata.json).
     */
    public static void load(String text) {
        JSONObject root = JSON.parseObject(text, Feature.OrderedField);
        if (Store.setting("$meta") == null) {
            try (InputStream in = DataFile.class.getResourceAsStream("/metadata.json")) {
                Store.setSetting("$meta", JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class, Feature.OrderedField));
            } catch (IOException e) {
                throw new IllegalStateException("metadata.json", e);
            }
        }
        seeIds(root);
        for (Map.Entry<String, Object> entry : root.entrySet()) {
            if ("$meta".equals(entry.getKey())) {
                Object meta = Store.setting("$meta");
                Store.setSetting("$meta", meta == null ? entry.getValue() : meta);
                if (meta != null) {
                    ((JSONObject) meta).putAll((JSONObject) entry.getValue());
                }
            } else if (entry.getKey().startsWith("$")) {
                Store.setSetting(entry.getKey(), entry.getValue() instanceof Number
                    ? Long.valueOf(((Number) entry.getValue()).longValue()) : entry.getValue());
            } else {
                for (Object item : (JSONArray) entry.getValue()) {
                    Store.save(toObject(Store.type(entry.getKey()), (JSONObject) item));
                }
            }
        }
        applyMeta();
    }

    /**
     * Gives the types what "$meta" says of them: {"<entity>": {"name": ..., "appId": ...,
     * "fields": {"<entry or field key>": {"name": ..., "itemClass": "<type field>"}}}}; a field
     * that the data do not show is added to the header.
     */
    private static void applyMeta() {
        Object meta = Store.setting("$meta");
        if (!(meta instanceof JSONObject)) {
            return;
        }
        for (Map.Entry<String, Object> entry : ((JSONObject) meta).entrySet()) {
            JSONObject entity = (JSONObject) entry.getValue();
            BillEntityType type = Store.type(entry.getKey());
            if (entity.getString("mainOrg") != null) {
                type.setMainOrg(entity.getString("mainOrg"));
            }
            type.setDisplayName(entity.getString("name"));
            type.setAppId(entity.getString("appId"));
            type.setTableName(entity.getString("table"));
            if (entity.getJSONArray("operations") != null) {
                List<Map<String, Object>> operations = new ArrayList<>();
                entity.getJSONArray("operations").forEach(op -> operations.add((JSONObject) op));
                type.setOperations(operations);
            }
            JSONObject fields = entity.getJSONObject("fields");
            if (fields != null) {
                fields.forEach((key, field) -> {
                    if (type.findProperty(key) == null) {
                        type.addProperty(key);
                    }
                    applyField(type, key, (JSONObject) field);
                });
            }
        }
    }

    private static void applyField(DynamicObjectType type, String key, JSONObject field) {
        for (DynamicProperty prop : new ArrayList<>(type.getPropertyList())) {
            if (prop.getName().equals(key)) {
                String typeField = field.getString("itemClass");
                if (typeField != null && !(prop instanceof ItemClassProp)) {
                    prop = type.setProperty(copy(prop, new ItemClassProp(key, typeField)));
                    DynamicProperty typeProp = type.addProperty(typeField);
                    type.setProperty(copy(typeProp, new ItemClassTypeProp(typeField)));
                }
                prop.setDisplayName(field.getString("name"));
            }
            if (prop.getItemType() != null) {
                if (prop.getName().equals(key)) {
                    prop.getItemType().setDisplayName(field.getString("name"));
                }
                applyField(prop.getItemType(), key, field);
            }
        }
    }

    private static DynamicProperty copy(DynamicProperty from, DynamicProperty to) {
        to.setDisplayName(from.getDisplayName().getLocaleValue());
        to.setRefEntity(from.getRefEntity());
        if (from.getValueType() != null) {
            to.learnValueType(from.getValueType());
        }
        return to;
    }

    /** The "$bills" of the file as objects of the form, as the form hands them to an operation. */
    public static List<DynamicObject> bills(String form) {
        List<DynamicObject> bills = new ArrayList<>();
        Object items = Store.setting("$bills");
        if (items instanceof JSONArray) {
            for (Object item : (JSONArray) items) {
                DynamicObject bill = toObject(Store.type(form), (JSONObject) item);
                bill.getDataEntityState().setFromDatabase(Store.contains(form, bill.getPkValue()));
                bills.add(bill);
            }
        }
        applyMeta();
        return bills;
    }

    /** The entity that a field of the entity refers to, as "$meta" gives it ("ref"), or null. */
    static String metaRef(String entity, String field) {
        Object meta = Store.setting("$meta");
        JSONObject type = meta instanceof JSONObject ? ((JSONObject) meta).getJSONObject(entity) : null;
        JSONObject fields = type == null ? null : type.getJSONObject("fields");
        JSONObject prop = fields == null ? null : fields.getJSONObject(field);
        return prop == null ? null : prop.getString("ref");
    }

    /** The "$option" variables of the file. */
    public static OperateOption option() {
        OperateOption option = OperateOption.create();
        Object variables = Store.setting("$option");
        if (variables instanceof JSONObject) {
            ((JSONObject) variables).forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        }
        return option;
    }

    private static void seeIds(Object json) {
        if (json instanceof JSONObject) {
            ((JSONObject) json).forEach((k, v) -> {
                if ("id".equals(k) && v instanceof Number) {
                    Store.seeId(v);
                }
                seeIds(v);
            });
        } else if (json instanceof JSONArray) {
            ((JSONArray) json).forEach(DataFile::seeIds);
        }
    }

    public static DynamicObject toObject(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof JSONArray) {
                DynamicObjectCollection rows = entryRows(type, entry.getKey());
                for (Object row : (JSONArray) value) {
                    rows.add(toObject(rows.getDynamicObjectType(), (JSONObject) row));
                }
                value = rows;
            }
            obj.set(entry.getKey(), value(value));
        }
        return obj;
    }

    /** An empty row collection of the entry of that key, which the type gets when it is new. */
    static DynamicObjectCollection entryRows(DynamicObjectType type, String key) {
        DynamicProperty prop = type.addProperty(key);
        if (prop.getItemType() == null) {
            prop.setItemType(new EntryType(key));
        }
        return new DynamicObjectCollection(prop.getItemType(), null);
    }

    static Object value(Object json) {
        if (json instanceof Number && !(json instanceof BigDecimal)) {
            return ((Number) json).longValue();
        }
        if (!(json instanceof String)) {
            return json;
        }
        String text = (String) json;
        int colon = text.lastIndexOf(':');
        if (text.startsWith("@") && colon > 1) {
            return new Ref(text.substring(1, colon), Long.valueOf(text.substring(colon + 1)));
        }
        if (text.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            try {
                return new SimpleDateFormat(text.length() > DAY.length() ? TIME : DAY).parse(text);
            } catch (ParseException e) {
                return text;
            }
        }
        return text;
    }

    /** The object in the data file's form. */
    public static JSONObject write(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        obj.getValues().forEach((name, value) -> json.put(name, writeValue(value)));
        return json;
    }

    private static Object writeValue(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject target = (DynamicObject) value;
            return "@" + target.getDataEntityType().getName() + ":" + target.getPkValue();
        }
        if (value instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            ((DynamicObjectCollection) value).forEach(row -> rows.add(write(row)));
            return rows;
        }
        if (value instanceof Date) {
            String time = new SimpleDateFormat(TIME).format((Date) value);
            return time.endsWith(" 00:00:00") ? time.substring(0, DAY.length()) : time;
        }
        return value instanceof Ref ? value.toString() : value;
    }

    public static String toJson(DynamicObject obj) {
        return JSON.toJSONString(write(obj), SerializerFeature.WriteMapNullValue, SerializerFeature.WriteBigDecimalAsPlain);
    }
}
