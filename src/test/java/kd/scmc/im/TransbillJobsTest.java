package kd.scmc.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** Jobs of the transfer bills. */
class TransbillJobsTest extends JobTest {

    private static DynamicObject applyRow() {
        return stored("im_transapply", 100).getDynamicObjectCollection("billentry").get(0);
    }

    @Test
    void transApplyAuditSeedsRemainingQuantities() {
        load("a/transapply.json");
        assertTrue(run("im_transapply", "audit", 100L).isSuccess());
        DynamicObject row = applyRow();
        assertEquals(0, BigDecimal.TEN.compareTo(row.getBigDecimal("remaintransoutbaseqty")));
        assertEquals(0, new BigDecimal("8").compareTo(row.getBigDecimal("remaintransoutqty")));
        assertEquals(0, BigDecimal.TEN.compareTo(row.getBigDecimal("remtrsinbaseqty")));
        assertEquals(0, new BigDecimal("8").compareTo(row.getBigDecimal("remtrsinqty")));
        assertEquals("C", row.getString("rowbillstatus"));
    }

    @Test
    void transApplySubmitChecksBothWarehousesAndSeedsRemainingQuantities() {
        load("b/applybills.json");
        OperationResult result = run("im_transapply", "submit", 200L, 210L);
        assertEquals(Collections.singletonList("Error TA-2: 库存组织“Org 1”不存在已启用的仓库“Second”的仓库设置。"), messages(result));
        DynamicObject row = stored("im_transapply", 200).getDynamicObjectCollection("billentry").get(0);
        assertEquals(0, new BigDecimal("6").compareTo(row.getBigDecimal("remaintransoutbaseqty")));
        assertEquals(0, new BigDecimal("5").compareTo(row.getBigDecimal("remtrsinqty")));
        assertEquals("B", row.getString("rowbillstatus"));
        assertEquals(1L, stored("im_transapply", 200).getLong("lastupdateuser"));
    }

    @Test
    void transApplyUnauditClearsRemainingQuantities() {
        load("a/transapply.json");
        assertTrue(run("im_transapply", "unaudit", 100L).isSuccess());
        DynamicObject row = applyRow();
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
        assertEquals("A", stored("im_transapply", 100).getString("billstatus"));
    }

    @Test
    void transInBillAuditAndUnaudit() {
        load("a/transapply.json");
        assertTrue(run("im_transinbill", "audit", 300L).isSuccess());
        DynamicObject bill = stored("im_transinbill", 300);
        assertEquals("C", bill.getString("billstatus"));
        assertEquals(1L, bill.getLong("auditor"));
        assertTrue(run("im_transinbill", "unaudit", 300L).isSuccess());
        assertEquals("A", stored("im_transinbill", 300).getString("billstatus"));
    }

    @Test
    void transOutSubmitFailsWhenTheFirstRowsApplyIsClosed() {
        load("a/transapply.json");
        OperationResult result = run("im_transoutbill", "submit", 400L, 410L);
        assertEquals(Arrays.asList("Error TO-1: 单据“TO-1”来源的调拨申请单已关闭，请反关闭后操作。"), messages(result));
        assertEquals(Arrays.asList(410L), result.getSuccessPkIds());
    }

    @Test
    void transApplySubmitRefusesWarehousesIsolatedToOtherKeepers() {
        load("c/datactrl.json");
        OperationResult result = run("im_transapply", "submit", 200L, 210L);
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
}
