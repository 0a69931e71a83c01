package kd.scmc.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** Jobs of the inbound bills. */
class InbillJobsTest extends JobTest {

    @Test
    void ominbillSubmitChecksCostAmountAgainstAmountWithTaxLessDeductibleTax() {
        load("a/ominbill.json");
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
        assertEquals(0, new BigDecimal("7").compareTo(row.getBigDecimal("osunverifyqty")));
        assertEquals(0, new BigDecimal("14").compareTo(row.getBigDecimal("osunverifybaseqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("osverifyqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("osverifybaseqty")));
    }

    @Test
    void osPurInBillUnauditIsBlockedByWrittenOffEntries() {
        load("a/ospurinbill.json");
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
        assertEquals(Arrays.asList(
            "Error OI-1: 业务类型为盘盈入库时,分录第1行，数量与辅助数量不可同时为空。分录第3行，数量与辅助数量不可同时为空。",
            "Error OI-2: 分录第[2]行，数量不能为空。"), messages(result));
        assertEquals(Arrays.asList(300L, 400L), result.getSuccessPkIds());
    }

    @Test
    void purInBillSubmitFailsAmountsFinerThanTheCurrency() {
        load("a/purinbill.json");
        OperationResult result = run("im_purinbill", "submit", 100L, 200L, 300L);
        assertEquals(Arrays.asList(
            "Error PI-1: 单据“PI-1”分录第1行，“可抵扣税额”精度和本位币精度不一致，请检查数据。",
            "Error PI-1: 单据“PI-1”分录第2行，“计成本金额”精度和本位币精度不一致，请检查数据。"), messages(result));
        assertEquals(Arrays.asList(200L, 300L), result.getSuccessPkIds());
    }

    @Test
    void serialNumbersMustMatchTheBaseQuantityOnSubmit() {
        load("b/serial.json");
        OperationResult result = run("im_otherinbill", "submit", 500L, 510L);
        assertEquals(Collections.singletonList("Error OI-2: 物料明细第1行的序列号个数1与基本数量3不一致。"), messages(result));
        assertEquals("B", stored("im_otherinbill", 500).getString("billstatus"));
        assertTrue(run("im_otherinbill", "audit", 500L).isSuccess());
        assertTrue(run("im_otherinbill", "unaudit", 500L).isSuccess());
        assertTrue(run("im_otherinbill", "submit", 500L).isSuccess());
        assertTrue(run("im_otherinbill", "unsubmit", 500L).isSuccess());
        assertEquals("A", stored("im_otherinbill", 500).getString("billstatus"));
    }
}
