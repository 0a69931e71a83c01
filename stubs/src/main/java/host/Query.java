/*
 * Stand-in for the host platform's ORM: reads the store as the host's queries do. A field path
 * ("billentry.material.number") walks entries and references; a query gives one flat row per
 * combination of the entry rows that its fields reach (a left join), with references as pks.
 */
package host;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public final class Query {

    private Query() {
    }

    /** The stored objects of the entity that have a combination of rows passing every filter. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<QFilter> list = filters(filters);
        Set<String> fields = new LinkedHashSet<>();
        list.forEach(f -> f.collectProperties(fields));
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : Store.all(entity)) {
            if (expand(obj, fields).stream().anyMatch(ctx -> passes(obj, ctx, list))) {
                found.add(obj);
            }
        }
        return found;
    }

    /** Flat rows: select "a.b, c.d alias", orderBy "a desc, b", top <= 0 for all rows. */
    public static DynamicObjectCollection rows(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<QFilter> list = filters(filters);
        List<String[]> columns = new ArrayList<>();
        for (String item : select.split(",")) {
            String[] words = item.trim().split("\\s+(as\\s+)?");
            if (!words[0].isEmpty()) {
                columns.add(new String[] {words[0], words[words.length - 1]});
            }
        }
        List<String[]> order = new ArrayList<>();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String item : orderBy.split(",")) {
                order.add(item.trim().split("\\s+"));
            }
        }
        Set<String> fields = new LinkedHashSet<>();
        columns.forEach(c -> fields.add(c[0]));
        order.forEach(o -> fields.add(o[0]));
        list.forEach(f -> f.collectProperties(fields));
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<Object[]> found = new ArrayList<>();
        for (DynamicObject obj : Store.all(entity)) {
            for (Map<String, DynamicObject> ctx : expand(obj, fields)) {
                if (passes(obj, ctx, list)) {
                    DynamicObject row = new DynamicObject(rowType);
                    columns.forEach(c -> row.set(c[1], value(obj, ctx, c[0])));
                    Object[] keys = order.stream().map(o -> value(obj, ctx, o[0])).toArray();
                    found.add(new Object[] {row, keys});
                }
            }
        }
        found.sort(orderComparator(order));
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Object[] item : found) {
            if (top > 0 && rows.size() >= top) {
                break;
            }
            rows.add((DynamicObject) item[0]);
        }
        return rows;
    }

    private static Comparator<Object[]> orderComparator(List<String[]> order) {
        return (a, b) -> {
            for (int i = 0; i < order.size(); i++) {
                Integer c = order(((Object[]) a[1])[i], ((Object[]) b[1])[i]);
                // A null sort key on either side counts here as equal to any other key, so rows
                // with nulls keep no fixed place; a database's ORDER BY, which the host's queries
                // use, instead groups null values together at one end.
                c = c == null ? 0 : c;
                if (c != 0) {
                    boolean desc = order.get(i).length > 1 && "desc".equalsIgnoreCase(order.get(i)[1]);
                    return desc ? -c : c;
                }
            }
            return 0;
        };
    }

    private static List<QFilter> filters(QFilter[] filters) {
        List<QFilter> list = new ArrayList<>();
        if (filters != null) {
            Arrays.stream(filters).filter(f -> f != null).forEach(list::add);
        }
        return list;
    }

    private static boolean passes(DynamicObject obj, Map<String, DynamicObject> ctx, List<QFilter> filters) {
        return filters.stream().allMatch(f -> f.test(field -> value(obj, ctx, field)));
    }

    /** The entry paths that a field passes through, outermost first. */
    private static List<String> entryPaths(DynamicObjectType type, String field) {
        List<String> paths = new ArrayList<>();
        String prefix = "";
        for (String seg : field.split("\\.")) {
            DynamicProperty prop = type == null ? null : type.getProperty(seg);
            if (prop == null || prop.getItemType() == null) {
                break;
            }
            prefix = prefix.isEmpty() ? seg : prefix + "." + seg;
            paths.add(prefix);
            type = prop.getItemType();
        }
        return paths;
    }

    /** One context (entry path -> row, null for an empty entry) per combination of rows. */
    private static List<Map<String, DynamicObject>> expand(DynamicObject top, Collection<String> fields) {
        Set<String> paths = new LinkedHashSet<>();
        fields.forEach(f -> paths.addAll(entryPaths(top.getDataEntityType(), f)));
        List<String> sorted = new ArrayList<>(paths);
        sorted.sort(Comparator.comparingInt(p -> p.split("\\.").length));
        List<Map<String, DynamicObject>> contexts = Collections.singletonList(new HashMap<>());
        for (String path : sorted) {
            int dot = path.lastIndexOf('.');
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> ctx : contexts) {
                DynamicObject parent = dot < 0 ? top : ctx.get(path.substring(0, dot));
                DynamicObjectCollection rows = parent == null ? null
                    : parent.getDynamicObjectCollection(path.substring(dot + 1));
                for (DynamicObject row : rows == null || rows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : rows) {
                    Map<String, DynamicObject> more = new HashMap<>(ctx);
                    more.put(path, row);
                    next.add(more);
                }
            }
            contexts = next;
        }
        return contexts;
    }

    /** The value of a field path in a context; a reference gives its pk, 0 when it is empty. */
    private static Object value(DynamicObject top, Map<String, DynamicObject> ctx, String field) {
        Object cur = top;
        String prefix = "";
        String[] segs = field.split("\\.");
        for (int i = 0; i < segs.length; i++) {
            if (!(cur instanceof DynamicObject)) {
                return null;
            }
            DynamicObject obj = (DynamicObject) cur;
            boolean last = i == segs.length - 1;
            DynamicProperty prop = obj.getDataEntityType().getProperty(segs[i]);
            if (prop != null && prop.getItemType() != null && obj == (prefix.isEmpty() ? top : ctx.get(prefix))) {
                prefix = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
                cur = ctx.get(prefix);
                if (last) {
                    return cur == null ? null : ((DynamicObject) cur).getPkValue();
                }
                continue;
            }
            cur = obj.get(segs[i]);
            if (last && prop != null && prop.getRefEntity() != null) {
                return cur == null ? 0L : ((DynamicObject) cur).getPkValue();
            }
        }
        return cur;
    }

    /** The host's comparison of a field value with a filter value. */
    public static boolean compare(Object actual, String cp, Object expected) {
        switch (cp.trim().toLowerCase()) {
            case "=":
                return equal(actual, expected);
            case "!=":
            case "<>":
                return actual != null && !equal(actual, expected);
            case "in":
                return items(expected).stream().anyMatch(e -> equal(actual, e));
            case "not in":
                return actual != null && items(expected).stream().noneMatch(e -> equal(actual, e));
            // Only =, !=, <>, in and not in are handled, and any other operator throws, whereas
            // the host's query filters also accept comparisons such as >, <, >=, <= and like.
            default:
                throw new IllegalArgumentException("operator not supported by the stand-in: " + cp);
        }
    }

    private static List<Object> items(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        List<Object> items = new ArrayList<>();
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        } else {
            items.add(value);
        }
        return items;
    }

    /** A reference compares by its pk, true as "1", false as "0", numbers by value. */
    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Ref) {
            return ((Ref) v).pk;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number || v instanceof String) {
            try {
                return new BigDecimal(v.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public static boolean equal(Object a, Object b) {
        Integer c = order(a, b);
        return c == null ? a == null && b == null : c == 0;
    }

    /** The order of two values, null when either is null. */
    public static Integer order(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return null;
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }
}
