/*
 * Exercises the assembly bill's submit and unaudit operations and the checks of the transform
 * validators over one fixture. Most tests call submit, which reloads the fixture and submits the
 * given keys, then compare the ordered messages. The checks cover location, aux property, aux
 * unit, shelf-life and lot on product and component rows, plus the accounting-close checks on the
 * book date. Passing runs are checked through the stored bill, the inventory balance rows and the
 * business events that events() reads.
 */
package kd.scmc.im;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;

/** Jobs of the transform bills: the assembly bill and the checks of the transform plug-in. */
class TransformBillJobsTest extends JobTest {

    /**
     * Reloads the assembly fixture and then submits all the given keys in one run.
     */
    private static OperationResult submit(Object... pks) {
        load("d/assemb.json");
        return run("im_assembbill", "submit", pks);
    }

    /**
     * Joins the stored business events as number:businesskeys separated by commas, so a test can
     * compare the raised events as one string.
     */
    private static String events() {
        return QueryServiceHelper.query("bec_event", "number, businesskeys", null).stream()
            .map(e -> e.getString("number") + ":" + e.getString("businesskeys")).collect(Collectors.joining(","));
    }

    @Test
    void assembSubmitMatchesLotsStampsAndRaisesTheEvent() {
        assertEquals(Collections.singletonList(100L), submit(100L).getSuccessPkIds());
        DynamicObject bill = stored("im_assembbill", 100);
        assertEquals("B", bill.getString("billstatus"));
        assertEquals(1L, bill.getLong("lastupdateuser"));
        // Components sit in afterentity under a product row of billentry, so the first component
        // is two levels down.
        DynamicObject component = bill.getDynamicObjectCollection("billentry").get(0).getDynamicObjectCollection("afterentity").get(0);
        assertEquals("L1", component.getString("lotnumber1"));
        // Submit matched lot number L1 and stored the id of that lot, 95, in lot1.
        assertEquals(95L, component.getLong("lot1"));
        assertEquals("im_assembbill_submit:100", events());
    }

    @Test
    void assembUnauditTakesTheQuantitiesBackOutOfTheBalance() {
        load("d/assemb.json");
        assertEquals(Collections.singletonList(300L), run("im_assembbill", "unaudit", 300L).getSuccessPkIds());
        // After the unaudit, balance 961 holds base quantity 3 and balance 962 holds quantity 4.
        assertEquals(0, new BigDecimal("3").compareTo(stored("im_invbalance", 961).getBigDecimal("baseqty")));
        assertEquals(0, new BigDecimal("4").compareTo(stored("im_invbalance", 962).getBigDecimal("qty")));
        assertEquals("im_assembbill_unaudit:300", events());
    }

    @Test
    void assembComponentsNeedTheirAuxProperties() {
        // %s takes the component row, filled with 1 and 2 for the two expected messages.
        String message = "Error AS-4: 请输入组装后分录第1行中，组装前分录第[%s]行中“辅助属性”。";
        assertEquals(Arrays.asList(String.format(message, 1), String.format(message, 2)), messages(submit(130L)));
    }

    @Test
    void assembProductsNeedComponentsAndTheBillACurrency() {
        // One message joins both product rows that lack components with newlines, trailing newline
        // included; the missing currency is a separate message.
        assertEquals(Arrays.asList("Error AS-5: 组装后分录第1行没有组装前分录。\n组装后分录第3行没有组装前分录。\n",
            "Error AS-5: 请维护库存组织核算主体本位币。"), messages(submit(140L)));
    }

    @Test
    void locationMustInputOnProductRows() {
        assertEquals(Collections.singletonList("Error AS-2: 第[2]行的仓库已启用仓位管理，请填写仓位。"), messages(submit(110L)));
    }

    @Test
    void adjustLocationMustInputOnComponentRows() {
        assertEquals(Arrays.asList("Error AS-3: 组装后第1行对应的组装前第[1]行的仓库已启用仓位管理，请填写仓位。",
            "Error AS-3: 组装后第1行对应的组装前第[2]行的仓库未启用仓位管理，不允许填写仓位。"), messages(submit(120L)));
    }

    @Test
    void unit2ndInputAfterEntryNeedsAuxQuantity() {
        assertEquals(Collections.singletonList("Error AS-6: 组装后第1行的组装前第1行的物料“Gear”已启用辅助单位，辅助单位和辅助数量不允许为空。"),
            messages(submit(150L)));
    }

    @Test
    void shelfLifeDatesOnProductRows() {
        assertEquals(Arrays.asList("Error AS-7: 第1行物料已开启保质期管理，生产日期和到期日期不允许为空。",
            "Error AS-7: 组装后第2行物料未开启保质期管理，生产日期和到期日期不允许有值。"), messages(submit(160L)));
    }

    @Test
    void shelfLifeDatesOnComponentRows() {
        assertEquals(Arrays.asList("Error AS-8: 组装后第1行对应的组装前第2行物料未开启保质期管理，生产日期和到期日期不可填写。",
            "Error AS-8: 组装后第1行分录中，组装前物料第[1]行已开启保质期管理，生产日期和到期日期不允许为空。"), messages(submit(170L)));
    }

    @Test
    void lotNumbersOnComponentRows() {
        assertEquals(Arrays.asList("Error AS-9: “组装后”第1行的“组装前”第2行物料未开启批号管理，批号不应有值。",
            "Error AS-9: “组装后”第1行的“组装前”第[1]行物料已开启批号管理，请填写批号。"), messages(submit(180L)));
    }

    @Test
    void calCloseChecksEachBillAgainstItsOwnersDates() {
        // Four bills are submitted together; 190 and 210 pass, and each of the other two fails
        // against its own owner's close date or cost book period.
        OperationResult result = submit(190L, 200L, 210L, 220L);
        assertEquals(Arrays.asList("Error AS-11: 当前计算后记账日期“2026-03-31”小于等于货主（编码“O1”，名称“Org 1”）的核算关账日期“2026-03-31”，"
            + "不能提交当前及以前记账日期单据，请先修改记账日期或者先反关账再进行操作。",
            "Error AS-13: 当前计算后记账日期“2025-12-31”小于存货核算成本账簿（编码“CA2”，名称“Book2”）的核算当前期间的开始日期“2026-01-01”。"),
            messages(result));
        assertEquals(Arrays.asList(190L, 210L), result.getSuccessPkIds());
    }

    @Test
    void calCloseMovesTheBookDatePastTheCloseDateWithInv0008() {
        // The extra file loaded on top of the fixture lets bill 200, refused in the test above,
        // submit with its book date moved past the close date.
        load("d/assemb.json", "d/inv0008.json");
        assertEquals(Collections.singletonList(200L), run("im_assembbill", "submit", 200L).getSuccessPkIds());
        DynamicObject bill = stored("im_assembbill", 200);
        assertEquals("2026-04-01", new SimpleDateFormat("yyyy-MM-dd").format(bill.getDate("bookdate")));
        // biztime is set to the same moved book date.
        assertEquals(bill.getDate("bookdate"), bill.getDate("biztime"));
    }
}
