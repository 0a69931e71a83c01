/*
 * Runs the adjust bill operations end to end and asserts on their results, stored rows and
 * messages. Most tests call load on the e/adjust.json fixture and then run an operation through
 * the JobTest helpers; submit wraps that pair for the submit key. The tests cover save copying
 * codes and serial numbers to converted rows, submit stamping the bill and raising an event,
 * unaudit refusal and balance rollback, and the per-business-type submit checks, each asserting
 * the exact message list and which bills succeed.
 */
package kd.scmc.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Jobs of the adjust bill. */
class AdjustBillJobsTest extends JobTest {

    /**
     * Loads the fixture again on every call, so each test starts from the same data.
     */
    private static OperationResult submit(Object... pks) {
        load("e/adjust.json");
        return run("im_adjustbill", "submit", pks);
    }

    @Test
    void adjustSaveCarriesCodesToTheAfterRowsAndCopiesSerialNumbers() {
        load("e/adjust.json");
        // The first succeeded primary key is the newly saved bill read back below.
        Long pk = (Long) run("im_adjustbill", "save").getSuccessPkIds().get(0);
        DynamicObject afterRow = stored("im_adjustbill", pk).getDynamicObjectCollection("billentry").get(0)
            .getDynamicObjectCollection("afterentity").get(1);
        assertEquals("TR1", afterRow.getString("tracknumber1"));
        assertEquals(5L, afterRow.getLong("project1"));
        QFilter filter = new QFilter("billtype", "=", "im_adjustbill").and("billid", "=", pk);
        // Expects serials S1 and S2 on the entry row, then the same pair listed twice under
        // afterentity, in query order.
        assertEquals(Arrays.asList("billentry:S1", "billentry:S2", "afterentity:S1", "afterentity:S2", "afterentity:S1", "afterentity:S2"),
            QueryServiceHelper.query("sbs_billsnrelation", "entrykey, entryentity.snnumber sn", filter.toArray()).stream()
                .map(r -> r.getString("entrykey") + ":" + r.getString("sn")).collect(Collectors.toList()));
    }

    @Test
    void adjustSubmitStampsAndRaisesTheEvent() {
        // Bill 101 alone succeeds, is stamped with user 1, and yields one bec_event record
        // numbered im_adjustbill_submit.
        OperationResult result = submit(101L);
        assertEquals(Collections.singletonList(101L), result.getSuccessPkIds());
        assertEquals(1L, stored("im_adjustbill", 101).getLong("lastupdateuser"));
        assertEquals("im_adjustbill_submit", QueryServiceHelper.query("bec_event", "number", null).get(0).getString("number"));
    }

    @Test
    void adjustUnauditRollsTheBalanceBackAndDeletesType210Bills() {
        load("e/adjust.json");
        // Of bills 300 and 310, only AD-21 is refused, with the status message from
        // AdjustBillUnAuditValidator.
        OperationResult result = run("im_adjustbill", "unaudit", 300L, 310L);
        assertEquals(Collections.singletonList("Error AD-21: 单据“AD-21”不是已审核状态，不能反审核。"), messages(result));
        // Bill 300 is no longer stored after its unaudit.
        assertNull(stored("im_adjustbill", 300));
        // The balance rows are checked by compareTo so that scale differences do not matter.
        assertEquals(0, BigDecimal.TEN.compareTo(stored("im_invbalance", 961).getBigDecimal("baseqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(stored("im_invbalance", 962).getBigDecimal("qty")));
    }

    @Test
    void adjustSubmitChecksWhatEachBusinessTypeMayChange() {
        // Twelve bills are submitted; nine messages are expected in this exact order.
        OperationResult result = submit(100L, 101L, 110L, 111L, 112L, 120L, 130L, 140L, 150L, 151L, 152L, 160L);
        assertEquals(Arrays.asList("Error AD-1: 分录第1行的物料在转换前后应不一致，请修改。",
            "Error AD-3: 请输入不同于转换前分录第1行的批号。",
            "Error AD-4: 分录第1行的合计数量在批次转换前后应一致，请修改。",
            "Error AD-6: 分录第1行的库存状态和库存类型在转换前后应不一致，请修改。",
            "Error AD-7: 请输入不同于转换前分录第1行的计量单位。",
            "Error AD-8: 转换后行号为1的所有维度与转换前全部相同，请修改。",
            "Error AD-10: 转换前物料明细第1行与对应转换后物料明细的序列号不能相同。",
            "Error AD-10B: 转换前物料明细第2行与对应转换后物料明细的序列号不能相同。",
            "Error AD-11: 转换前第1行的出库库存类型、出库库存状态、出库货主类型、出库货主、出库保管者类型、出库保管者，与转换后不一致。"),
            messages(result));
        // Only bills 101, 112 and 150 pass.
        assertEquals(Arrays.asList(101L, 112L, 150L), result.getSuccessPkIds());
    }

    @Test
    void adjustAfterRowsNeedTheirAuxProperties() {
        // Bill 170 fails because its converted row lacks an auxiliary property.
        assertEquals(Collections.singletonList("Error AD-12: 请填写第1行对应转换后分录中“辅助属性”字段。"), messages(submit(170L)));
    }

    @Test
    void otherAdjustMustChangeSomething() {
        // Bill 180 fails because its second row changes none of the listed dimensions.
        assertEquals(Collections.singletonList("Error AD-13: 分录第2行的辅助属性、生产日期、到期日期、项目号、配置号、跟踪号应转换前后不完全相同，请修改。"),
            messages(submit(180L)));
    }

    @Test
    void adjustCalCloseChecksEachBillAgainstItsOwnersDates() {
        OperationResult result = submit(190L, 191L, 192L);
        // The message shows a posting date equal to the owner's close date, so equality is
        // refused; bills 191 and 192 succeed.
        assertEquals(Collections.singletonList("Error AD-14: 当前计算后记账日期“2026-03-31”小于等于货主（编码“O1”，名称“Org 1”）的核算关账日期“2026-03-31”，"
            + "不能提交当前及以前记账日期单据，请先修改记账日期或者先反关账再进行操作。"), messages(result));
        assertEquals(Arrays.asList(191L, 192L), result.getSuccessPkIds());
    }
}
