/*
 * Validates each billentry row against the im_warehousesetup record of its organization and
 * warehouse, looked up with startstatus B. A missing record, a record whose initstatus is A, or a
 * bill biztime earlier than the day the setup starts each produce a message. Organization and
 * warehouse are read from the row when its entry type defines the field, otherwise from the bill
 * header. When checkSecond is true a second organization and warehouse pair is checked the same
 * way; all messages of a bill are gathered and deduplicated before being added.
 */
package kd.scmc.im.validator.general;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.DateUtils;

/**
 * 启用日期校验：单据上的组织与仓库须有已启用的仓库设置，仓库已结束初始化，且启用日期不晚于业务日期。
 * 组织、仓库字段可在单据头或物料明细上；第二组组织、仓库在 checkSecond 为 true 时校验（调拨类单据）。
 */
public class StartDateValidator extends AbstractValidator {

    private final String orgKey;
    private final String warehouseKey;
    private final String org2Key;
    private final String warehouse2Key;
    /**
     * When false the second pair of keys is ignored, so they may be null.
     */
    private final boolean checkSecond;

    public StartDateValidator(String orgKey, String warehouseKey, String org2Key, String warehouse2Key, boolean checkSecond) {
        this.orgKey = orgKey;
        this.warehouseKey = warehouseKey;
        this.org2Key = org2Key;
        this.warehouse2Key = warehouse2Key;
        this.checkSecond = checkSecond;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject bill = entity.getDataEntity();
            // 同一组织、仓库只提示一次
            Set<String> messages = new LinkedHashSet<>();
            for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                checkStarted(bill, row, orgKey, warehouseKey, messages);
                // The second pair gets the same three checks and shares the message set.
                if (checkSecond) {
                    checkStarted(bill, row, org2Key, warehouse2Key, messages);
                }
            }
            // Messages are added only after all rows are checked, in first-seen order, so rows
            // that repeat an organization and warehouse yield one message.
            messages.forEach(msg -> this.addErrorMessage(entity, msg));
        }
    }

    private void checkStarted(DynamicObject bill, DynamicObject row, String orgField, String warehouseField, Set<String> messages) {
        DynamicObject org = getValue(bill, row, orgField);
        DynamicObject warehouse = getValue(bill, row, warehouseField);
        // Rows missing either value are skipped without any message.
        if (org == null || warehouse == null) {
            return;
        }
        Object[] names = new Object[] {org.getString("name"), warehouse.getString("name")};
        // Only setups with startstatus B are looked up, so a setup in any other start status
        // counts as missing.
        QFilter filter = new QFilter("org", "=", org.getPkValue()).and("warehouse", "=", warehouse.getPkValue())
            .and("startstatus", "=", "B");
        DynamicObject setup = BusinessDataServiceHelper.loadSingleFromCache("im_warehousesetup", filter.toArray());
        // Each failed check returns at once, so a bill gets at most one message per organization
        // and warehouse pair from this method.
        if (setup == null) {
            messages.add(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_WAREHOUSESET_NOTEXIT(), names));
            return;
        }
        if ("A".equals(setup.getString("initstatus"))) {
            messages.add(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_WAREHOUSE_UNINIT(), names));
            return;
        }
        // The start date is cut to midnight: with a start at 15:30 on some day, a biztime of 09:00
        // that day passes and one on the previous day fails.
        Date startDate = DateUtils.getDayStartTime(setup.getDate("startdate"));
        Date bizTime = bill.getDate("biztime");
        // A missing start date or biztime skips the date comparison.
        if (startDate != null && bizTime != null && bizTime.before(startDate)) {
            messages.add(ResManager.loadKDString("业务日期{0}早于库存组织“{1}”仓库“{2}”的启用日期{3}。", "StartDateValidator_0",
                "scmc-im-opplugin", DateUtils.getDateString(bizTime), names[0], names[1], DateUtils.getDateString(startDate)));
        }
    }

    private static DynamicObject getValue(DynamicObject bill, DynamicObject row, String field) {
        // A null key yields null, which makes checkStarted skip the row.
        if (field == null) {
            return null;
        }
        // The row's entry type is asked first, so a field present on both row and header is read
        // from the row.
        return row.getDataEntityType().getProperty(field) != null ? row.getDynamicObject(field) : bill.getDynamicObject(field);
    }
}
