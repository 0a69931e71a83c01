/* Stand-in for the host platform's push tracking (kd.bos): the links are the target rows' srcbillentity and srcbillid. */
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import host.Query;
import host.Store;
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
}
