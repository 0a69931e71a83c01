/*
 * Exercises audit, submit, unaudit, unsubmit, save, delete, setprice and queryprice on material
 * requisition, other outbound, sales outbound and requisition outbound bills. Each test reloads
 * the store from an a/, b/ or g/ data file, runs one operation on listed pks, and checks messages,
 * successful pks and fields of the first entry row. Where a refused delete or unaudit can be
 * forced, the test reruns it through OperationServiceHelper with backwriteoff_tag set in its own
 * OperateOption, because JobTest.run always passes DataFile.option().
 */
package kd.scmc.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Jobs of the outbound bills. */
class OutbillJobsTest extends JobTest {

    /**
     * Reads the first billentry row of a stored bill; it throws if the bill is not in the store or
     * has no rows.
     */
    private static DynamicObject firstRow(String entity, long pk) {
        return stored(entity, pk).getDynamicObjectCollection("billentry").get(0);
    }

    private static void assertQty(String expected, DynamicObject row, String field) {
        // Compares with compareTo so that 8 equals 8.00, and passes the field name as the failure
        // message.
        assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)), field);
    }

    @Test
    void materialReqBillAuditSeedsRemainingQuantities() {
        load("a/materialreqbill.json");
        // Audit of bill 100 sets the remaining quantities to 8 and 10, keeps the out quantity at 0
        // and sets row status C.
        assertTrue(run("im_materialreqbill", "audit", 100L).isSuccess());
        DynamicObject row = firstRow("im_materialreqbill", 100);
        assertQty("8", row, "remainoutqty");
        assertQty("10", row, "remainoutbaseqty");
        assertQty("0", row, "outqty");
        assertEquals("C", row.getString("rowstatus"));
    }

    @Test
    void materialReqBillSubmitRunsTheTemplateChecksAndSeedsRemainingQuantities() {
        load("b/applybills.json");
        OperationResult result = run("im_materialreqbill", "submit", 100L, 130L);
        // Bill 130 fails the template checks and stays A, while bill 100 is submitted.
        assertEquals(Collections.singletonList(100L), result.getSuccessPkIds());
        DynamicObject bill = stored("im_materialreqbill", 100);
        // Submit sets the last update user of bill 100 to 1 and its row status to B.
        assertEquals(1L, bill.getLong("lastupdateuser"));
        DynamicObject row = bill.getDynamicObjectCollection("billentry").get(0);
        assertQty("8", row, "remainoutqty");
        assertQty("10", row, "remainoutbaseqty");
        assertEquals("B", row.getString("rowstatus"));
        assertEquals("A", stored("im_materialreqbill", 130).getString("billstatus"));
    }

    @Test
    void materialReqBillUnauditIsBlockedByClosedRows() {
        load("a/materialreqbill.json");
        OperationResult result = run("im_materialreqbill", "unaudit", 100L, 200L);
        // Rows 2 and 3 of bill 200 are closed, so it stays C.
        assertEquals(Collections.singletonList("Error MR-2: 物料明细第2、3行已关闭，不能反审核。"), messages(result));
        // Bill 100 is unaudited, which zeroes its remaining and out quantities and sets row status
        // A.
        DynamicObject row = firstRow("im_materialreqbill", 100);
        assertQty("0", row, "remainoutqty");
        assertQty("0", row, "outbaseqty");
        assertEquals("A", row.getString("rowstatus"));
        assertEquals("C", stored("im_materialreqbill", 200).getString("billstatus"));
    }

    @Test
    void materialReqBillUnsubmitZeroesQuantitiesAndKeepsRowStatus() {
        load("a/materialreqbill.json");
        // Unsubmit zeroes the quantities but, unlike unaudit, leaves row status at B.
        assertTrue(run("im_materialreqbill", "unsubmit", 100L).isSuccess());
        DynamicObject row = firstRow("im_materialreqbill", 100);
        assertQty("0", row, "remainoutbaseqty");
        assertQty("0", row, "outqty");
        assertEquals("B", row.getString("rowstatus"));
        assertEquals("A", stored("im_materialreqbill", 100).getString("billstatus"));
    }

    @Test
    void otherOutbillSubmitFailsRowsWithoutQuantity() {
        load("a/otherbill.json");
        OperationResult result = run("im_otheroutbill", "submit", 100L, 200L, 300L, 400L);
        // Both OO-1 rows are listed in one message, and OO-2 reports both quantity fields of row
        // 1.
        assertEquals(Arrays.asList(
            "Error OO-1: 业务类型为盘亏出库时，分录第1行，数量与辅助数量不可同时为空。分录第2行，数量与辅助数量不可同时为空。",
            "Error OO-2: 分录第[1]行,数量、基本数量不能为空。"), messages(result));
        assertEquals(Arrays.asList(300L, 400L), result.getSuccessPkIds());
    }

    @Test
    void salOutDeleteKeepsConsignmentBillsUnlessWrittenBack() {
        load("a/saloutbill.json");
        // Bill 100 is a consignment bill and stays, while bill 200 is deleted.
        OperationResult result = run("im_saloutbill", "delete", 100L, 200L);
        assertEquals(Collections.singletonList(
            "Error SO-1: 委托代销售出/售出退回的单据不允许删除，请到委托代销结算记录中做反结算处理。"), messages(result));
        assertNotNull(stored("im_saloutbill", 100));
        assertNull(stored("im_saloutbill", 200));

        OperateOption option = OperateOption.create();
        // With backwriteoff_tag set to "true", the same delete of bill 100 succeeds.
        option.setVariableValue("backwriteoff_tag", "true");
        assertTrue(OperationServiceHelper.executeOperate("delete", "im_saloutbill", new Object[] {100L}, option).isSuccess());
        assertNull(stored("im_saloutbill", 100));
    }

    @Test
    void salOutConsignmentNeedsAConsignmentCustomer() {
        load("a/saloutbill.json");
        // The shared message text is prefixed with each bill number; submit of 100 and save of 200
        // fail the same rule.
        String error = ": 委托代销业务的收货客户“可委托代销”标识应该为“是”。";
        assertEquals(Collections.singletonList("Error SO-1" + error), messages(run("im_saloutbill", "submit", 100L)));
        OperationResult save = run("im_saloutbill", "save", 200L, 300L);
        assertEquals(Collections.singletonList("Error SO-2" + error), messages(save));
        // Bill 300 saves.
        assertEquals(Collections.singletonList(300L), save.getSuccessPkIds());
    }

    @Test
    void salOutSaveFailsDisabledOrForeignProductLines() {
        load("a/saloutbill.json");
        OperationResult result = run("im_saloutbill", "save", 100L, 300L);
        // PL2 and PL3 each give their own message on SO-1, and bill 300 saves.
        assertEquals(Arrays.asList("Error SO-1: 编码为“PL2”的产品线不存在或已禁用。", "Error SO-1: 编码为“PL3”的产品线不存在或已禁用。"),
            messages(result));
        assertEquals(Collections.singletonList(300L), result.getSuccessPkIds());
    }

    @Test
    void materialReqOutSetPriceNeedsAnAuditedBillWithCostRecord() {
        load("a/materialreqoutbill.json");
        OperationResult result = run("im_materialreqoutbill", "setprice", 100L, 200L, 300L, 400L);
        // Four bills give three errors under different rules; only bill 300 gets a price.
        assertEquals(Arrays.asList("Error RO-1: 单据状态必须是已审核才能获取价格。", "Error RO-2: 获取价格失败，请检查核算成本记录。",
            "Error RO-3: 当前出库单已进行转固，请撤销转固后再获取价格。"), messages(result));
        assertEquals(Collections.singletonList(300L), result.getSuccessPkIds());
    }

    @Test
    void materialReqBillSaveSetsMasterIdsOnImportAndDefaultsOnIntegratedBills() {
        load("g/outbound.json");
        assertTrue(run("im_materialreqbill", "save", 100L).isSuccess());
        DynamicObjectCollection rows = stored("im_materialreqbill", 100).getDynamicObjectCollection("billentry");
        // Saving bill 100 fills the material master id of each row, 11 and 12.
        assertEquals(Arrays.asList(11L, 12L), Arrays.asList(rows.get(0).getLong("materialmasterid"), rows.get(1).getLong("materialmasterid")));
        // Bill 110 has a row without a material, so save stops with a plain message ending in CRLF
        // rather than a validation entry.
        assertEquals("单据“MR-2”第2行的物料为空，无法关联物料主键。\r\n", run("im_materialreqbill", "save", 110L).getMessage());
        assertTrue(run("im_materialreqbill", "save", 120L).isSuccess());
        DynamicObject integrated = stored("im_materialreqbill", 120);
        // Saving the integrated bill 120 fills settlement currency 1 and line type 31.
        assertEquals(1L, integrated.getLong("settlecurrency"));
        assertEquals(31L, integrated.getDynamicObjectCollection("billentry").get(0).getLong("linetype"));
    }

    @Test
    void materialReqOutSaveChecksLotsShelfLifeAndVmiOwner() {
        load("g/outbound.json");
        OperationResult result = run("im_materialreqoutbill", "save", 200L, 210L);
        // The lot, shelf-life and VMI-owner checks each add one message, and bill 210 saves.
        assertEquals(Arrays.asList("Error RO-1: 第1行物料未开启批号管理，批号不允许有值。", "Error RO-1: 第3行物料未开启保质期管理，“生产日期”和“到期日期”不允许有值。",
            "Error RO-1: VMI业务类型仅能领用货主为供应商的库存，请修改业务类型或货主类型。"), messages(result));
        assertEquals(Collections.singletonList(210L), result.getSuccessPkIds());
    }

    @Test
    void salOutKitLinesMustComeFromTheOrderAndBeComplete() {
        load("g/outbound.json");
        OperationResult result = run("im_saloutbill", "submit", 300L, 310L, 320L, 330L);
        // Bills 310, 320 and 330 each fail one kit rule: incomplete child lines, not started from
        // a sales order, or a missing parent row id. Bill 300 passes.
        assertEquals(Arrays.asList("Error SO-2: 单据“SO-2”第1行，父项物料套件发货方式为成套，但子项未齐套，请检查数量。",
            "Error SO-3: 单据“SO-3”的套件业务必须由销售订单发起，请检查物料明细行数据。",
            "Error SO-4: 单据“SO-4”第1行，套件物料的“父项产品行ID”字段不能为空，请配置转换规则从上游携带。"), messages(result));
        assertEquals(Collections.singletonList(300L), result.getSuccessPkIds());
    }

    @Test
    void salOutUnauditRefusesConsignmentSettledAndDirectShipBills() {
        load("g/outbound.json");
        OperationResult result = run("im_saloutbill", "unaudit", 400L, 410L, 420L, 430L);
        // Three refusals leave only bill 430 unaudited.
        assertEquals(Arrays.asList("Error SO-5: 委托代销售出或售出退回的单据不允许反审核。", "Error SO-6: 直运销售出库单不允许反审核。",
            "Error SO-7: 存在委托代销已结算数量的单据不允许反审核。"), messages(result));
        assertEquals(Collections.singletonList(430L), result.getSuccessPkIds());
        OperateOption option = OperateOption.create();
        // Bill 400 then unaudits when backwriteoff_tag is set.
        option.setVariableValue("backwriteoff_tag", "true");
        assertTrue(OperationServiceHelper.executeOperate("unaudit", "im_saloutbill", new Object[] {400L}, option).isSuccess());
    }

    @Test
    void materialReqOutQueryPriceNeedsRateTableDateCurrencyAndMaterials() {
        load("g/outbound.json");
        OperationResult result = run("im_materialreqoutbill", "queryprice", 210L, 220L);
        // All the missing inputs are joined into a single message, and bill 210 succeeds.
        assertEquals(Collections.singletonList("Error RO-3: 单据主业务组织未设置汇率表。、业务日期为空、币种为空请输入分录第1、3行物料。未查询到价格。"),
            messages(result));
        assertEquals(Collections.singletonList(210L), result.getSuccessPkIds());
    }
}
