/*
 * Stand-in for the host platform's raw SQL (kd.bos): "UPDATE <table> SET <col> = ?, ... WHERE
 * <col> = ? AND ..." applied to the stored objects of the entity whose $meta table is <table>; a
 * column is the field of its name without the F_ prefix, in lower case (F_BILL_ID: bill_id).
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class DB {

    private static final Pattern UPDATE = Pattern.compile("\\s*UPDATE\\s+(\\w+)\\s+SET\\s+(.+?)\\s+WHERE\\s+(.+)", Pattern.CASE_INSENSITIVE);

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        Matcher matcher = UPDATE.matcher(sql);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("statement not supported by the stand-in: " + sql);
        }
        String entity = Store.entityOfTable(matcher.group(1));
        List<String> setFields = fields(matcher.group(2).split(","));
        List<String> whereFields = fields(matcher.group(3).split("(?i)\\s+AND\\s+"));
        int[] counts = new int[params.size()];
        for (int p = 0; p < params.size(); p++) {
            Object[] values = params.get(p);
            for (DynamicObject stored : Store.all(entity)) {
                boolean matches = true;
                for (int w = 0; w < whereFields.size(); w++) {
                    matches = matches && Query.equal(stored.get(whereFields.get(w)), values[setFields.size() + w]);
                }
                if (matches) {
                    DynamicObject record = Store.copy(stored, false);
                    for (int s = 0; s < setFields.size(); s++) {
                        record.set(setFields.get(s), values[s]);
                    }
                    Store.save(record);
                    counts[p]++;
                }
            }
        }
        return counts;
    }

    private static List<String> fields(String[] assignments) {
        List<String> fields = new ArrayList<>();
        for (String assignment : assignments) {
            String column = assignment.split("=")[0].trim().toLowerCase(Locale.ROOT);
            fields.add(column.startsWith("f_") ? column.substring(2) : column);
        }
        return fields;
    }
}
