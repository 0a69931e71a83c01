/*
 * Stand-in for other apps' services that the host dispatches to (DispatchServiceHelper): each is
 * a small function that computes its answer from the store. Unknown services fail.
 */
package host;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.reserve.mservice.ReserveService;

public final class Services {

    private static final Map<String, Function<Object[], Object>> SERVICES = new HashMap<>();

    static {
        SERVICES.put("fi.cal.CalCloseService.getOwnerCloseDate", Services::getOwnerCloseDate);
        SERVICES.put("scm.pur.IBillGenericService.updatePurModulereceiptDownStreamData", Services::updatePurModulereceiptDownStreamData);
        SERVICES.put("scmc.sm.SalService.expandKitStructure", Services::expandKitStructure);
        SERVICES.put("fi.ap.apautoverify.unAutoVerify", Services::unAutoVerify);
        SERVICES.put("mpscmm.mscommon.ReserveService.reserveBatchFree", Services::reserveBatchFree);
        SERVICES.put("mpscmm.msbd.CommonHelperService.getInvoiceBizType", Services::getInvoiceBizType);
    }

    private Services() {
    }

    public static Object invoke(String cloud, String app, String service, String method, Object... args) {
        Function<Object[], Object> function = SERVICES.get(cloud + "." + app + "." + service + "." + method);
        if (function == null) {
            throw new IllegalStateException("service not available: " + cloud + "." + app + "." + service + "." + method);
        }
        return function.apply(args);
    }

    /**
     * Cost accounting: per owner, from the stored cost account books (cal_costaccount: owner,
     * number, name, startdate, closedate, hasinit), {"startDate"|"closeDate"|"hasInit": {owner:
     * [date, book number, book name]}}.
     */
    private static Object getOwnerCloseDate(Object[] args) {
        Map<String, Map<Long, Object[]>> result = new HashMap<>();
        result.put("startDate", new HashMap<>());
        result.put("closeDate", new HashMap<>());
        result.put("hasInit", new HashMap<>());
        Set<?> owners = (Set<?>) args[0];
        QFilter filter = new QFilter("owner", "in", owners);
        for (DynamicObject book : BusinessDataServiceHelper.loadFromCache("cal_costaccount", "", filter.toArray()).values()) {
            Long owner = book.getLong("owner");
            putDate(result.get("startDate"), owner, book.getDate("startdate"), book);
            putDate(result.get("closeDate"), owner, book.getDate("closedate"), book);
            if (book.getBoolean("hasinit")) {
                putDate(result.get("hasInit"), owner, book.getDate("startdate"), book);
            }
        }
        return result;
    }

    /**
     * Purchase: adds each written-back base quantity to the downstream base quantity
     * (downstreambaseqty) of the stored receipt row. Param: receipt id -> {entity, entryqty: row id
     * -> base quantity}.
     */
    @SuppressWarnings("unchecked")
    private static Object updatePurModulereceiptDownStreamData(Object[] args) {
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<Long, Map<String, Object>> bill : ((Map<Long, Map<String, Object>>) args[0]).entrySet()) {
            DynamicObject receipt = Store.load((String) bill.getValue().get("entity"), bill.getKey());
            if (receipt == null) {
                result.put("success", false);
                result.put("message", "purchase receipt " + bill.getKey() + " not found");
                return result;
            }
            Map<Long, BigDecimal> entryQty = (Map<Long, BigDecimal>) bill.getValue().get("entryqty");
            for (DynamicObject row : receipt.getDynamicObjectCollection("billentry")) {
                BigDecimal qty = entryQty.get(Store.pk(row.getPkValue()));
                if (qty != null) {
                    row.set("downstreambaseqty", row.getBigDecimal("downstreambaseqty").add(qty));
                }
            }
            Store.save(receipt);
        }
        result.put("success", true);
        return result;
    }

    /**
     * Sales: the kit structure of each requested kit parent (billEntity, billId, billEntryId: the
     * parent's kit pid, baseQty) from the stored sales order: its child rows (same kitpid,
     * kitproducttype "kitchild") with their base quantity for the requested parent quantity and
     * whether they go out of stock (storageout). JSON: {parent row id: {status, child: {child row
     * id: {baseQty, storageOut}}}}, the parent ids as numbers and the child ids as strings.
     */
    @SuppressWarnings("unchecked")
    private static Object expandKitStructure(Object[] args) {
        Map<Long, Map<String, Object>> result = new HashMap<>();
        for (Map<String, Object> parameter : (List<Map<String, Object>>) args[0]) {
            DynamicObject order = Store.load((String) parameter.get("billEntity"), parameter.get("billId"));
            Object pid = parameter.get("billEntryId");
            DynamicObject parent = order == null ? null : order.getDynamicObjectCollection("billentry").stream()
                .filter(r -> Query.equal(r.get("kitpid"), pid) && "kitparent".equals(r.getString("kitproducttype")))
                .findFirst().orElse(null);
            Map<String, Object> structure = new HashMap<>();
            result.put(Store.pk(parent == null ? pid : parent.getPkValue()), structure);
            if (parent == null || parent.getBigDecimal("baseqty").signum() == 0) {
                structure.put("status", "FAIL");
                continue;
            }
            structure.put("status", "SUCCESS");
            Map<String, Map<String, Object>> children = new HashMap<>();
            BigDecimal ratio = ((BigDecimal) parameter.get("baseQty")).divide(parent.getBigDecimal("baseqty"), 10, RoundingMode.HALF_UP);
            for (DynamicObject row : order.getDynamicObjectCollection("billentry")) {
                if (Query.equal(row.get("kitpid"), pid) && "kitchild".equals(row.getString("kitproducttype"))) {
                    Map<String, Object> child = new HashMap<>();
                    child.put("baseQty", row.getBigDecimal("baseqty").multiply(ratio).setScale(10, RoundingMode.HALF_UP));
                    child.put("storageOut", row.getBoolean("storageout"));
                    children.put(String.valueOf(row.getPkValue()), child);
                }
            }
            structure.put("child", children);
        }
        return JSON.toJSONString(result);
    }

    /**
     * Payables: reverses the verification of the given bills: their stored ap_verifyrecord records
     * (billid, verified) become unverified.
     */
    private static Object unAutoVerify(Object[] args) {
        List<Object> billIds = new ArrayList<>(Arrays.asList((Object[]) args[0]));
        billIds.removeIf(Objects::isNull);
        QFilter filter = new QFilter("billid", "in", billIds).and("verified", "=", true);
        for (DynamicObject record : BusinessDataServiceHelper.loadFromCache("ap_verifyrecord", "", filter.toArray()).values()) {
            record.set("verified", false);
            Store.save(record);
        }
        return null;
    }

    /**
     * Master data: the invoice business type (bd_invoicebiztype) of an invoice category for an app,
     * or null.
     */
    private static Object getInvoiceBizType(Object[] args) {
        QFilter filter = new QFilter("invoicecategory", "=", args[0]).and("appid", "=", args[1]);
        return BusinessDataServiceHelper.loadSingleFromCache("bd_invoicebiztype", filter.toArray());
    }

    /**
     * Reservation: one reservation record per request (billId, billEntryId, billEntrySeq: the demand
     * row of the source entity; invId, invEntryId: the holding row; material, baseQty); answers
     * {"success": true} as JSON.
     */
    @SuppressWarnings("unchecked")
    private static Object reserveBatchFree(Object[] args) {
        for (Map<String, Object> request : (List<Map<String, Object>>) args[3]) {
            ReserveService.reserve((String) args[1], request.get("billId"), request.get("billEntryId"), request.get("invId"),
                request.get("invEntryId"), request.get("billEntrySeq"), request.get("material"), request.get("baseQty"));
        }
        return "{\"success\": true}";
    }

    private static void putDate(Map<Long, Object[]> dates, Long owner, Date date, DynamicObject book) {
        if (date != null) {
            dates.put(owner, new Object[] {date, book.getString("number"), book.getString("name")});
        }
    }
}
