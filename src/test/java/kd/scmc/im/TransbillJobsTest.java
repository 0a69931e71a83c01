/*
 * Exercises the transfer bills (transfer apply, transfer in, transfer out and direct transfer)
 * through their save, submit, audit, unaudit and unsubmit operations. Each test loads a fixture
 * and runs an operation on bill keys. It then reads the stored bills back through stored() or
 * QueryServiceHelper to check what the operation wrote: remaining and return quantities, row and
 * bill status, the auditor and the over-transfer flag. Some tests run two operations in sequence,
 * an audit followed by the unaudit that must undo it, so the second sees what the first stored.
 * Validator failures are checked through messages() together with getSuccessPkIds, which shows
 * that the passing bills still complete.
 */
package kd.scmc.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;

/** Jobs of the transfer bills. */
class TransbillJobsTest extends JobTest {

    /**
     * First row of transfer apply 100 as the store holds it; call it after the operation so the
     * row shows what the operation wrote.
     */
    private static DynamicObject applyRow() {
        return stored("im_transapply", 100).getDynamicObjectCollection("billentry").get(0);
    }

    @Test
    void transApplyAuditSeedsRemainingQuantities() {
        load("a/transapply.json");
        assertTrue(run("im_transapply", "audit", 100L).isSuccess());
        DynamicObject row = applyRow();
        // BigDecimal values are compared with compareTo because equals also compares scale and
        // would fail for 10 against 10.00.
        assertEquals(0, BigDecimal.TEN.compareTo(row.getBigDecimal("remaintransoutbaseqty")));
        // The unit quantity (8) and the base quantity (10) differ here, so each remaining pair is
        // checked in both units.
        assertEquals(0, new BigDecimal("8").compareTo(row.getBigDecimal("remaintransoutqty")));
        assertEquals(0, BigDecimal.TEN.compareTo(row.getBigDecimal("remtrsinbaseqty")));
        assertEquals(0, new BigDecimal("8").compareTo(row.getBigDecimal("remtrsinqty")));
        // Audit leaves the row in status C; the unaudit and unsubmit tests below expect it back at
        // A.
        assertEquals("C", row.getString("rowbillstatus"));
    }

    @Test
    void transApplySubmitChecksBothWarehousesAndSeedsRemainingQuantities() {
        load("b/applybills.json");
        OperationResult result = run("im_transapply", "submit", 200L, 210L);
        // Only one of the two bills is refused; bill 200 is then read for the fields that its
        // submit wrote.
        assertEquals(Collections.singletonList("Error TA-2: 库存组织“Org 1”不存在已启用的仓库“Second”的仓库设置。"), messages(result));
        DynamicObject row = stored("im_transapply", 200).getDynamicObjectCollection("billentry").get(0);
        assertEquals(0, new BigDecimal("6").compareTo(row.getBigDecimal("remaintransoutbaseqty")));
        assertEquals(0, new BigDecimal("5").compareTo(row.getBigDecimal("remtrsinqty")));
        assertEquals("B", row.getString("rowbillstatus"));
        // The header's lastupdateuser holds user id 1 after the submit.
        assertEquals(1L, stored("im_transapply", 200).getLong("lastupdateuser"));
    }

    @Test
    void transApplyUnauditClearsRemainingQuantities() {
        load("a/transapply.json");
        assertTrue(run("im_transapply", "unaudit", 100L).isSuccess());
        DynamicObject row = applyRow();
        // Unaudit leaves the remaining quantities null rather than zero, which is why assertNull
        // is used.
        assertNull(row.get("remaintransoutqty"));
        assertNull(row.get("remtrsinbaseqty"));
        assertEquals("A", row.getString("rowbillstatus"));
    }

    @Test
    void transApplyUnsubmitClearsRemainingQuantities() {
        load("a/transapply.json");
        assertTrue(run("im_transapply", "unsubmit", 100L).isSuccess());
        DynamicObject row = applyRow();
        assertNull(row.get("remaintransoutbaseqty"));
        assertNull(row.get("remtrsinqty"));
        assertEquals("A", row.getString("rowbillstatus"));
        // Unsubmit returns both the row status and the header billstatus to A.
        assertEquals("A", stored("im_transapply", 100).getString("billstatus"));
    }

    @Test
    void transInBillAuditAndUnaudit() {
        load("a/transapply.json");
        assertTrue(run("im_transinbill", "audit", 300L).isSuccess());
        DynamicObject bill = stored("im_transinbill", 300);
        assertEquals("C", bill.getString("billstatus"));
        // Audit sets status C and records user 1 as auditor; the unaudit right after must bring
        // the status back to A.
        assertEquals(1L, bill.getLong("auditor"));
        assertTrue(run("im_transinbill", "unaudit", 300L).isSuccess());
        assertEquals("A", stored("im_transinbill", 300).getString("billstatus"));
    }

    @Test
    void transOutSubmitFailsWhenTheFirstRowsApplyIsClosed() {
        load("a/transapply.json");
        OperationResult result = run("im_transoutbill", "submit", 400L, 410L);
        // Only bill 400 is blocked, because the transfer apply behind its first row is closed; 410
        // submits.
        assertEquals(Arrays.asList("Error TO-1: 单据“TO-1”来源的调拨申请单已关闭，请反关闭后操作。"), messages(result));
        assertEquals(Arrays.asList(410L), result.getSuccessPkIds());
    }

    @Test
    void transApplySubmitRefusesWarehousesIsolatedToOtherKeepers() {
        load("c/datactrl.json");
        OperationResult result = run("im_transapply", "submit", 200L, 210L);
        // Bill 200 is refused for a warehouse isolated to another keeper, while 210 passes.
        assertEquals(Collections.singletonList("Error TA-1: 物料明细第1行的仓库“Second”已隔离，当前库管员不能使用。"), messages(result));
        assertEquals(Collections.singletonList(210L), result.getSuccessPkIds());
    }

    @Test
    void transDirSubmitKeepsTheOutKeeperToHisWarehouses() {
        load("c/datactrl.json");
        OperationResult result = run("im_transdirbill", "submit", 300L, 310L);
        assertEquals(Arrays.asList("Error TD-1: 物料明细第1行的仓库“Second”不在库管员“Wang”的管理范围内，请检查“仓库设置”。",
            "Error TD-1: 物料明细第1行的仓库“Second”已隔离，当前库管员不能使用。"), messages(result));
        assertEquals(Collections.singletonList(310L), result.getSuccessPkIds());
    }

    @Test
    void transApplySaveReportsSameSidesAndChecksLots() {
        load("f/transfer.json");
        // Save reports two warnings and one error; 400 and 410 are stored, and 420 is kept out.
        OperationResult result = run("im_transapply", "save", 400L, 410L, 420L);
        assertEquals(Arrays.asList("Warning TA-1: 第[1]行的调出仓库和货主与调入仓库和货主不能都相同。",
            "Warning TA-2: 第[1]行的调出组织与调入组织不能相同。", "Error TA-3: 第1行物料未开启批号管理，批号不允许有值。"), messages(result));
        assertEquals(Arrays.asList(400L, 410L), result.getSuccessPkIds());
    }

    @Test
    void transDirSubmitNeedsInLotsAndLocationsAndSeedsReturnQuantities() {
        load("f/transfer.json");
        // Bill 110 fails on a missing in-lot number, read here from getMessage rather than from
        // the per-row messages used for 130.
        assertEquals("请填写“单据体”第1行“调入批号”。", run("im_transdirbill", "submit", 110L).getMessage());
        assertEquals(Collections.singletonList("Error TD-4: 第[1]行的outwarehouse已启用仓位管理，请填写outlocation。"),
            messages(run("im_transdirbill", "submit", 130L)));
        // Bills 100 and 120 pass, and their rows get a remaining return base quantity of 5 and a
        // return quantity of zero.
        assertTrue(run("im_transdirbill", "submit", 100L, 120L).isSuccess());
        DynamicObject row = stored("im_transdirbill", 100).getDynamicObjectCollection("billentry").get(0);
        assertEquals(0, new BigDecimal("5").compareTo(row.getBigDecimal("remainreturnbaseqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("returnqty")));
        DynamicObject lotRow = stored("im_transdirbill", 120).getDynamicObjectCollection("billentry").get(0);
        // Bill 120 keeps different out and in lot numbers, L1 and L2, after the submit.
        assertEquals("L1/L2", lotRow.getString("lotnumber") + "/" + lotRow.getString("inlotnumber"));
    }

    @Test
    void transDirSubmitWritesTheQuantitiesBackToThePurchaseReceipt() {
        load("f/transfer.json");
        assertTrue(run("im_transdirbill", "submit", 100L).isSuccess());
        DynamicObject receiptRow = stored("pur_modulereceipt", 600).getDynamicObjectCollection("billentry").get(0);
        // Submitting direct transfer 100 writes 6 into downstreambaseqty of purchase receipt 600's
        // first row.
        assertEquals(0, new BigDecimal("6").compareTo(receiptRow.getBigDecimal("downstreambaseqty")));
    }

    @Test
    void transDirAuditPushesCollaboratingSupplierRowsToAuditedDeliveryBills() {
        load("f/transfer.json");
        // Three bills are audited together; the delivery bills are then queried without a filter.
        assertTrue(run("im_transdirbill", "audit", 100L, 105L, 106L).isSuccess());
        DynamicObjectCollection deliveries = QueryServiceHelper.query("pur_moduledelivery",
            "billstatus, contacter, billentry.srcbillentryid src", null);
        // Each delivery is flattened to status:contacter:source entry id; both are audited (C),
        // one with contact 81 and source 1001, the other with 0 and 1061.
        assertEquals(Arrays.asList("C:81:1001", "C:0:1061"), deliveries.stream()
            .map(d -> d.getString("billstatus") + ":" + d.getLong("contacter") + ":" + d.getLong("src")).collect(Collectors.toList()));
    }

    @Test
    void transDirUnauditDeletesTheDeliveryBillsWhenItCommits() {
        load("f/transfer.json");
        run("im_transdirbill", "audit", 100L);
        assertTrue(run("im_transdirbill", "unaudit", 100L).isSuccess());
        // After the unaudit, no delivery bills remain.
        assertTrue(QueryServiceHelper.query("pur_moduledelivery", "id", null).isEmpty());
        // Exactly one transaction record remains, of type deleteSrmBill and naming bill 100 of
        // im_transdirbill.
        assertEquals("deleteSrmBill:im_transdirbill#100", QueryServiceHelper.query("kdtx_transaction", "businesstype, businessinfo", null)
            .stream().map(t -> t.getString("businesstype") + ":" + t.getString("businessinfo")).collect(Collectors.joining(",")));
    }

    @Test
    void transInSubmitNeedsTheTransitLocationAndSeedsReturnQuantities() {
        load("f/transfer.json");
        OperationResult result = run("im_transinbill", "submit", 200L, 210L);
        assertEquals(Collections.singletonList("Error TI-1: 第[1]行的outwarehouse已启用仓位管理，请填写outlocation。"), messages(result));
        DynamicObject row = stored("im_transinbill", 210).getDynamicObjectCollection("billentry").get(0);
        // Bill 210's first row gets a remaining return base quantity of 30 from the submit.
        assertEquals(0, new BigDecimal("30").compareTo(row.getBigDecimal("remainreturnbaseqty")));
    }

    @Test
    void transOutSubmitNeedsTheTransitLocationAndSeedsRemainingQuantities() {
        load("f/transfer.json");
        OperationResult result = run("im_transoutbill", "submit", 300L, 310L);
        assertEquals(Collections.singletonList("Error TO-1: 第[1]行的inwarehouse已启用仓位管理，请填写inlocation。"), messages(result));
        DynamicObject row = stored("im_transoutbill", 310).getDynamicObjectCollection("billentry").get(0);
        assertEquals(0, new BigDecimal("40").compareTo(row.getBigDecimal("remaintransinbaseqty")));
        assertEquals(0, new BigDecimal("4").compareTo(row.getBigDecimal("remainreturnqty")));
    }

    @Test
    void transOutAuditSeedsRemainingInQuantitiesAndRefreshesTheOverFlag() {
        load("f/transfer.json");
        assertTrue(run("im_transoutbill", "audit", 310L).isSuccess());
        DynamicObjectCollection rows = stored("im_transoutbill", 310).getDynamicObjectCollection("billentry");
        assertEquals(0, new BigDecimal("40").compareTo(rows.get(0).getBigDecimal("remaintransinbaseqty")));
        // Audit sets the over-transfer flag row by row: false on the first row and true on the
        // second.
        assertEquals(Arrays.asList(false, true), Arrays.asList(rows.get(0).getBoolean("isovertrans"), rows.get(1).getBoolean("isovertrans")));
    }

    @Test
    void transOutUnauditClearsRemainingInQuantitiesAndTheOverFlag() {
        load("f/transfer.json");
        run("im_transoutbill", "audit", 310L);
        assertTrue(run("im_transoutbill", "unaudit", 310L).isSuccess());
        // The second row, flagged true by the audit, is read to show that unaudit clears the flag
        // and the remaining in-quantity.
        DynamicObject row = stored("im_transoutbill", 310).getDynamicObjectCollection("billentry").get(1);
        assertNull(row.get("remaintransinqty"));
        assertEquals(false, row.getBoolean("isovertrans"));
    }
}
