/*
 * Drives the balance inventory advice through save, cancel and delete, and its run log through
 * stop. Each test reloads the store from i/balance.json through JobTest.load, runs one operation,
 * then reads back stored bills, reservation records and the $cache setting. The reservations
 * helper flattens every msmod_reserve_record row into one string, so a whole reservation table can
 * be compared with a single list assertion. Those expected lists follow the order in which the
 * query returns the records.
 */
package kd.scmc.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Jobs of the balance inventory advice and its run log. */
class BalanceInvJobsTest extends JobTest {

    /** Each reservation as "held by advice row -> for bill row". */
    private static List<String> reservations() {
        // A null filter returns every reservation record. Each one joins the holding advice row id
        // with the bill form and its row id, e.g. 1001->pm_requirapplybill:8001.
        return QueryServiceHelper.query("msmod_reserve_record", "bal_entryid, bill_obj_id, billentry_id", null).stream()
            .map(r -> r.getLong("bal_entryid") + "->" + r.getString("bill_obj_id") + ":" + r.getLong("billentry_id")).collect(Collectors.toList());
    }

    @Test
    void adviceSaveReservesTypeARowsAndRepointsReReservedRecordsToTheRequirement() {
        load("i/balance.json", "i/bills.json");
        // With no pks, run saves the bills listed under this form in the data file's $bills; two
        // of them are expected to succeed.
        assertEquals(2, run("im_balanceinv_advice", "save").getSuccessPkIds().size());
        assertEquals(Arrays.asList("1201->pm_requirapplybill:8001", "1401->pm_requirapplybill:8003", "1001->pm_requirapplybill:8001",
            "1002->pm_requirapplybill:8002", "1101->pm_requirapplybill:8003"), reservations());
        // The record held for advice bill 110 now carries the requirement's bill number RQ-1,
        // which shows it was re-pointed.
        assertEquals("RQ-1", QueryServiceHelper.query("msmod_reserve_record", "bill_no", new QFilter("bal_id", "=", 110L).toArray())
            .get(0).getString("bill_no"));
    }

    @Test
    void adviceCancelPushesTheSelectedRowsToNewAdvicesAndClosesThem() {
        load("i/balance.json");
        OperateOption option = OperateOption.create();
        // cancelentryids is a JSON array of row ids written as strings; only rows 1201 and 1202
        // are selected.
        option.setVariableValue("cancelentryids", "[\"1201\",\"1202\"]");
        OperationResult result = OperationServiceHelper.executeOperate("cancel", "im_balanceinv_advice", new Object[] {120L, 130L}, option);
        // One bill of the batch, BA-4, is refused because it has no row left to cancel.
        assertEquals(Collections.singletonList("Error BA-4: 单据“BA-4”没有可取消的分录行，已取消或已关闭的行不能再取消。"), messages(result));
        DynamicObjectCollection rows = stored("im_balanceinv_advice", 120).getDynamicObjectCollection("entryentity");
        // Each row is read as iscancel/isclosed: the two selected rows read B/B, and the
        // unselected third row stays A/A.
        assertEquals(Arrays.asList("B/B", "B/B", "A/A"), rows.stream().map(r -> r.getString("iscancel") + "/" + r.getString("isclosed"))
            .collect(Collectors.toList()));
        // only the rows pushed now give their base quantity back; 1203 stays open and keeps 8003's
        assertEquals(Arrays.asList("6.0", "3.0", "2.0"), stored("pm_requirapplybill", 800).getDynamicObjectCollection("billentry").stream()
            .map(r -> r.getBigDecimal("balancebaseqty").toPlainString()).collect(Collectors.toList()));
        // Sorted by advicetype, bill 120 has pushed one type A advice from row 1202 and one type F
        // advice from row 1201.
        assertEquals(Arrays.asList("A:1202", "F:1201"), QueryServiceHelper.query("im_balanceinv_advice",
            "advicetype, entryentity.srcbillentryid src", new QFilter("entryentity.srcbillid", "=", 120L).toArray(), "advicetype").stream()
            .map(r -> r.getString("advicetype") + ":" + r.getLong("src")).collect(Collectors.toList()));
        // The new type A row gets a generated id, so it is read back here to build the expected
        // reservation string.
        long newRow = QueryServiceHelper.query("im_balanceinv_advice", "entryentity.id", new QFilter("advicetype", "=", "A")
            .and("entryentity.srcbillid", "=", 120L).toArray()).get(0).getLong("entryentity.id");
        // After the cancel, reservation 1101 points at an advice row, 1401 is unchanged, and the
        // reservation for 8002 is now held by the new advice row.
        assertEquals(Arrays.asList("1101->im_balanceinv_advice:1101", "1401->pm_requirapplybill:8003", newRow + "->pm_requirapplybill:8002"),
            reservations());
    }

    @Test
    void adviceDeleteReleasesTheReservationsOfDraftBills() {
        load("i/balance.json");
        OperationResult result = run("im_balanceinv_advice", "delete", 140L, 150L);
        // BA-6 is refused because it is not a draft, so of bills 140 and 150 only 140 is deleted.
        assertEquals(Collections.singletonList("Error BA-6: 单据“BA-6”不是暂存状态，不能删除。"), messages(result));
        assertNull(stored("im_balanceinv_advice", 140));
        // Deleting bill 140 also removes its reservation record 703.
        assertNull(stored("msmod_reserve_record", 703));
        assertNotNull(stored("im_balanceinv_advice", 150));
    }

    @Test
    void logStopEndsRunningRecordsAndRefusesABatchWithAnotherStatus() {
        load("i/balance.json");
        // Stopping 600 together with 610 fails the whole batch with one message, and the cache
        // still lists both calculations as running.
        assertEquals("只有状态为“运行中”，才可手工终止。", run("im_balanceinv_log", "stop", 600L, 610L).getMessage());
        assertEquals("{\"balanceInventory\":{\"CAL-1\":\"running\",\"CAL-2\":\"running\"}}", String.valueOf(Store.setting("$cache")));
        // Stopping 600 alone sets its status to C and drops CAL-1 from the cached running map,
        // leaving only CAL-2.
        run("im_balanceinv_log", "stop", 600L);
        assertEquals("C", stored("im_balanceinv_log", 600).getString("status"));
        assertEquals("{\"balanceInventory\":{\"CAL-2\":\"running\"}}", String.valueOf(Store.setting("$cache")));
    }
}
