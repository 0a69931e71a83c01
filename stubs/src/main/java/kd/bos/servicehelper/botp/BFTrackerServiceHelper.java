/* Stand-in for the host platform's push tracking (kd.bos): the links are the target rows' srcbillentity and srcbillid, both ways. */
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BFTrackerServiceHelper {

    /** The bills, by target form, that have rows pushed from the given source bills. */
    public static Map<String, HashSet<Long>> findTargetBills(String sourceEntity, Long[] sourceIds) {
        Map<String, HashSet<Long>> targets = new HashMap<>();
        QFilter filter = new QFilter("billentry.srcbillentity", "=", sourceEntity).and("billentry.srcbillid", "in", Arrays.asList(sourceIds));
        for (String entity : Store.entities()) {
            Query.find(entity, filter.toArray()).forEach(bill ->
                targets.computeIfAbsent(entity, k -> new HashSet<>()).add(Store.pk(bill.getPkValue())));
        }
        return targets;
    }

    /** The source bills, by source form, of the rows of the given stored bills. */
    public static Map<String, HashSet<Long>> findSourceBills(String targetEntity, Long[] targetIds) {
        Map<String, HashSet<Long>> sources = new HashMap<>();
        for (DynamicObject row : Query.rows(targetEntity, "billentry.srcbillentity entity, billentry.srcbillid id",
            new QFilter("id", "in", Arrays.asList(targetIds)).toArray(), null, -1)) {
            if (!row.getString("entity").isEmpty()) {
                sources.computeIfAbsent(row.getString("entity"), k -> new HashSet<>()).add(row.getLong("id"));
            }
        }
        return sources;
    }
}
