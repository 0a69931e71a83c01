/*
 * Exercises submit, audit, unaudit and save on outsourced, other and purchase inbound bills, plus
 * the EAS integration defaults. Each test reloads the store from an a/, b/ or h/ data file, runs
 * an operation on listed pks, and checks messages, successful pks, status fields and quantities
 * read back from the store. Quantities are compared with compareTo, so 7 and 7.00 count as equal.
 * The EAS tests call EASIntegrationUnit.handle directly on stored objects. They expect an empty
 * list when nothing is wrong and read the filled defaults back from the same objects they passed
 * in.
 */
package kd.scmc.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.validator.integration.EASIntegrationUnit;

/** Jobs of the inbound bills. */
class InbillJobsTest extends JobTest {

    @Test
    void ominbillSubmitChecksCostAmountAgainstAmountWithTaxLessDeductibleTax() {
        load("a/ominbill.json");
        // Bill 100 fails the cost amount rule on its second row, so it keeps status A while bill
        // 200 moves to B.
        OperationResult result = run("im_mdc_ominbill", "submit", 100L, 200L);
        assertEquals(Collections.singletonList("Error MI-1: 单据“MI-1”分录第2行，“计成本金额”不等于 “价税合计(本位币) -可抵扣税额”，请检查数据。"),
            messages(result));
        assertEquals(Collections.singletonList(200L), result.getSuccessPkIds());
        assertEquals("A", stored("im_mdc_ominbill", 100).getString("billstatus"));
        assertEquals("B", stored("im_mdc_ominbill", 200).getString("billstatus"));
    }

    @Test
    void osPurInBillSubmitSeedsUnverifiedQuantities() {
        load("a/ospurinbill.json");
        assertTrue(run("im_ospurinbill", "submit", 100L).isSuccess());
        DynamicObject row = stored("im_ospurinbill", 100).getDynamicObjectCollection("billentry").get(0);
        // Submit sets the unverified quantities to 7 in the unit and 14 in the base unit, and both
        // verified quantities to 0.
        assertEquals(0, new BigDecimal("7").compareTo(row.getBigDecimal("osunverifyqty")));
        assertEquals(0, new BigDecimal("14").compareTo(row.getBigDecimal("osunverifybaseqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("osverifyqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("osverifybaseqty")));
    }

    @Test
    void osPurInBillUnauditIsBlockedByWrittenOffEntries() {
        load("a/ospurinbill.json");
        // The second row of bill 100 is already written off, so its unaudit fails and it stays C;
        // bill 200 goes back to A.
        OperationResult result = run("im_ospurinbill", "unaudit", 100L, 200L);
        assertEquals(Collections.singletonList("Error OS-1: 单号OS-1，第2行分录，已委外核销，不允许反审核。请先反审核委外采购入库单后重试。"),
            messages(result));
        assertEquals("C", stored("im_ospurinbill", 100).getString("billstatus"));
        assertEquals("A", stored("im_ospurinbill", 200).getString("billstatus"));
    }

    @Test
    void otherInbillSubmitFailsRowsWithoutQuantity() {
        load("a/otherbill.json");
        OperationResult result = run("im_otherinbill", "submit", 100L, 200L, 300L, 400L);
        // OI-1 lists both of its offending rows in one message, while OI-2 reports a different
        // rule with the row number in brackets.
        assertEquals(Arrays.asList(
            "Error OI-1: 业务类型为盘盈入库时,分录第1行，数量与辅助数量不可同时为空。分录第3行，数量与辅助数量不可同时为空。",
            "Error OI-2: 分录第[2]行，数量不能为空。"), messages(result));
        // Bills 300 and 400 pass.
        assertEquals(Arrays.asList(300L, 400L), result.getSuccessPkIds());
    }

    @Test
    void purInBillSubmitFailsAmountsFinerThanTheCurrency() {
        load("a/purinbill.json");
        OperationResult result = run("im_purinbill", "submit", 100L, 200L, 300L);
        // Two precision failures on PI-1 give two messages for the same bill, and bills 200 and
        // 300 pass.
        assertEquals(Arrays.asList(
            "Error PI-1: 单据“PI-1”分录第1行，“可抵扣税额”精度和本位币精度不一致，请检查数据。",
            "Error PI-1: 单据“PI-1”分录第2行，“计成本金额”精度和本位币精度不一致，请检查数据。"), messages(result));
        assertEquals(Arrays.asList(200L, 300L), result.getSuccessPkIds());
    }

    @Test
    void serialNumbersMustMatchTheBaseQuantityOnSubmit() {
        load("b/serial.json");
        OperationResult result = run("im_otherinbill", "submit", 500L, 510L);
        // Bill 510 fails because it has one serial number for a base quantity of 3.
        assertEquals(Collections.singletonList("Error OI-2: 物料明细第1行的序列号个数1与基本数量3不一致。"), messages(result));
        // Bill 500 is submitted to B, then goes through audit, unaudit, submit and unsubmit,
        // ending back at A.
        assertEquals("B", stored("im_otherinbill", 500).getString("billstatus"));
        assertTrue(run("im_otherinbill", "audit", 500L).isSuccess());
        assertTrue(run("im_otherinbill", "unaudit", 500L).isSuccess());
        assertTrue(run("im_otherinbill", "submit", 500L).isSuccess());
        assertTrue(run("im_otherinbill", "unsubmit", 500L).isSuccess());
        assertEquals("A", stored("im_otherinbill", 500).getString("billstatus"));
    }

    @Test
    void purInUnauditDeletesTheDirectShipSalesOutboundFirst() {
        load("h/inbound.json");
        // Unaudit of bill 100 deletes its direct-ship sales outbound 500, zeroes the row's return
        // and price-join quantities, and clears the verified flag of AP record 951.
        assertTrue(run("im_purinbill", "unaudit", 100L).isSuccess());
        assertNull(stored("im_saloutbill", 500));
        DynamicObject row = stored("im_purinbill", 100).getDynamicObjectCollection("billentry").get(0);
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("remainreturnqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("joinpriceqty")));
        assertFalse(stored("ap_verifyrecord", 951).getBoolean("verified"));
        // When the direct-ship sales outbound has downstream bills, the whole batch of 200 and 400
        // is refused with one message.
        assertEquals("直运采购入库单对应的直运销售出库单存在下游单据,不允许反审核。", run("im_purinbill", "unaudit", 200L, 400L).getMessage());
    }

    @Test
    void purInUnauditLeavesBillsWhoseSalesOutboundStaysOutOfApAndChecksBaseQuantities() {
        load("h/inbound.json");
        // Only bill 400 is unaudited; AP record 952 stays verified while 953 is cleared.
        assertEquals(Collections.singletonList(400L), run("im_purinbill", "unaudit", 300L, 400L).getSuccessPkIds());
        assertTrue(stored("ap_verifyrecord", 952).getBoolean("verified"));
        assertFalse(stored("ap_verifyrecord", 953).getBoolean("verified"));
        // The first row of bill 410 has a quantity but a base quantity of 0, so its unaudit is
        // refused.
        assertEquals("单据“PI-4B”第1行有数量但基本数量为0，不能unaudit。", run("im_purinbill", "unaudit", 410L).getMessage());
    }

    @Test
    void purInAuditWritesBackToThePurchaseReceipt() {
        load("h/inbound.json");
        // Audit writes a downstream base quantity of 3 onto the first row of purchase receipt 700.
        assertTrue(run("im_purinbill", "audit", 600L).isSuccess());
        assertEquals(0, new BigDecimal("3").compareTo(
            stored("pur_modulereceipt", 700).getDynamicObjectCollection("billentry").get(0).getBigDecimal("downstreambaseqty")));
    }

    @Test
    void purInAuditRecordsTheLotsItBringsIn() {
        load("h/inbound.json");
        run("im_purinbill", "audit", 600L);
        // Exactly one lot record is written, read as billentryid:material:lot, for row 6001.
        assertEquals(Collections.singletonList("6001:30:LOT-A"), QueryServiceHelper.query("im_lotintrack", "billentryid, material, lotnumber", null)
            .stream().map(t -> t.getLong("billentryid") + ":" + t.getLong("material") + ":" + t.getString("lotnumber")).collect(Collectors.toList()));
    }

    @Test
    void purInSaveNeedsAccountingOrgsForPurchasingAndDemandOrgs() {
        load("h/inbound.json");
        OperationResult result = run("im_purinbill", "save", 610L, 620L, 400L);
        // Both missing accounting orgs are reported at FatalError level.
        assertEquals(Arrays.asList("FatalError PI-6: 采购组织 Buyer未找到核算组织，请联系系统管理员。",
            "FatalError PI-7: 第2行分录中的需求组织 Buyer未找到核算组织，请联系系统管理员。"), messages(result));
        // Bills 610 and 620 fail, and only bill 400 is saved.
        assertEquals(Collections.singletonList(400L), result.getSuccessPkIds());
    }

    @Test
    void easIntegrationFillsTheDefaultsAndStopsAtABillWithoutBusinessType() {
        load("h/inbound.json");
        DynamicObject purIn = stored("im_purinbill", 800);
        // An empty list means no errors; the currency and rate table are then read from purIn
        // itself.
        assertTrue(EASIntegrationUnit.handle(Collections.singletonList(purIn)).isEmpty());
        assertEquals(Arrays.asList(2L, 41L), Arrays.asList(purIn.getLong("currency"), purIn.getLong("exratetable")));
        DynamicObject row = purIn.getDynamicObjectCollection("billentry").get(1);
        // The second row gets line type 31, with the same inventory type 65 and status 71 used for
        // both its in and out fields.
        assertEquals(Arrays.asList(31L, 65L, 71L, 65L, 71L), Arrays.asList(row.getLong("linetype"), row.getLong("invType"),
            row.getLong("invStatus"), row.getLong("outInvType"), row.getLong("outInvStatus")));
        DynamicObject salOut = stored("im_saloutbill", 900);
        assertTrue(EASIntegrationUnit.handle(Collections.singletonList(salOut)).isEmpty());
        assertEquals(1L, salOut.getLong("currency"));
        // Handling 800 together with 810 returns a single message, for bill PI-10, which has no
        // business type.
        assertEquals(Collections.singletonList("[im_purinbill]类型编号为[PI-10]的单据没有业务类型信息。"),
            EASIntegrationUnit.handle(Arrays.asList(stored("im_purinbill", 800), stored("im_purinbill", 810))));
    }

    @Test
    void easIntegrationOfAReceiptTakesTheSuppliersCurrencyRateAndInvoiceType() {
        load("h/inbound.json");
        DynamicObject receipt = stored("im_purreceivebill", 950);
        assertTrue(EASIntegrationUnit.handle(Collections.singletonList(receipt)).isEmpty());
        // The receipt gets currency 1, settlement currency 2, invoice business type 77 and, below,
        // exchange rate 0.14.
        assertEquals(Arrays.asList(1L, 2L, 77L), Arrays.asList(receipt.getLong("currency"), receipt.getLong("settlecurrency"),
            receipt.getLong("invoicebiztype")));
        assertEquals(0, new BigDecimal("0.14").compareTo(receipt.getBigDecimal("exchangerate")));
    }
}
