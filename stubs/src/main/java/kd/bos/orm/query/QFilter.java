/*
 * Stand-in for the host platform's query filter (kd.bos). and/or add to this filter and return
 * it, as the host's do; the parts are applied from left to right. Operators: =, !=, <>, in, not in.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import host.Query;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();
    private final List<Boolean> nestIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        return nest(filter, true);
    }

    public QFilter and(String property, String cp, Object value) {
        return nest(new QFilter(property, cp, value), true);
    }

    public QFilter or(QFilter filter) {
        return nest(filter, false);
    }

    public QFilter or(String property, String cp, Object value) {
        return nest(new QFilter(property, cp, value), false);
    }

    private QFilter nest(QFilter filter, boolean isAnd) {
        if (filter != null) {
            nests.add(filter);
            nestIsAnd.add(isAnd);
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Stand-in: whether a row passes, given the value of each field of the row. */
    public boolean test(Function<String, Object> field) {
        boolean result = Query.compare(field.apply(property), cp, value);
        for (int i = 0; i < nests.size(); i++) {
            result = nestIsAnd.get(i) ? result && nests.get(i).test(field) : result || nests.get(i).test(field);
        }
        return result;
    }

    /** Stand-in: adds the fields that this filter reads. */
    public void collectProperties(Collection<String> out) {
        out.add(property);
        nests.forEach(nest -> nest.collectProperties(out));
    }
}
