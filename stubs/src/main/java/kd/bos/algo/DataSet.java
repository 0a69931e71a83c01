/* Stand-in for the host platform's data sets (kd.bos.algo): the flat rows of a query, read once. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final List<Row> rows;
    private int next;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(next++);
    }

    /** The rows left, grouped by these fields: one row a group. */
    public GroupbyDataSet groupBy(String[] fields) {
        Map<List<Object>, Row> groups = new LinkedHashMap<>();
        while (hasNext()) {
            Row row = next();
            groups.putIfAbsent(Arrays.stream(fields).map(row::get).collect(Collectors.toList()), row);
        }
        return new GroupbyDataSet(new DataSet(new ArrayList<>(groups.values())));
    }

    @Override
    public void close() {
    }
}
