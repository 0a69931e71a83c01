/*
 * Reports entry rows that have a location-enabled warehouse but no location. The warehouse and
 * location field keys come from the constructor, so one class can check either the inbound or the
 * outbound pair. For each bill, isInvSchemeOpen first decides whether the check applies. The code
 * then walks billentry, collects 1-based row numbers, and adds one error per bill that lists them
 * with the fields' display names. The whole run sits inside a trace span.
 */
package kd.scmc.im.validator.inspect;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

/**
 * 仓位缺失校验
 */
public class LocationWithTransValidator extends AbstractValidator {

    /**
     * This is the entry field key of the warehouse. isInvSchemeOpen compares it with warehouse and
     * outwarehouse to choose the inbound or outbound update flag.
     */
    private String warehouse;
    /**
     * Entry field key of the location read on each row.
     */
    private String location;

    public LocationWithTransValidator(String warehouse, String location) {
        this.warehouse = warehouse;
        this.location = location;
    }

    @Override
    public void validate() {
        try (TraceSpan span = Tracer.create("LocationWithTransValidator", "validate")) {
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                this.checkLocation(dataEntity);
            }
        }
    }

    private void checkLocation(ExtendedDataEntity entity) {
        boolean isInvSchemeOpen = isInvSchemeOpen(entity);

        if (!isInvSchemeOpen) {
            return;
        }

        DynamicObject invBill = entity.getDataEntity();
        DynamicObjectCollection col = invBill.getDynamicObjectCollection("billentry");
        // Metadata for the validator's entityKey is used only to get display names for the
        // message. A key that is not found gives a null name, not an error.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(this.entityKey);
        IDataEntityProperty warehouseProperty = dataEntityType.findProperty(this.warehouse);
        IDataEntityProperty locationProperty = dataEntityType.findProperty(this.location);
        List<Integer> missingLocSeqs = new ArrayList<Integer>();

        // seq is counted before the skips so it stays the row's position in billentry, starting at
        // 1.
        int seq = 0;
        for (DynamicObject dym : col) {
            seq++;
            DynamicObject warehouseObj = dym.getDynamicObject(this.warehouse);
            if (CommonUtils.isNull(warehouseObj)) {
                continue;
            }
            boolean isOpenLocation = warehouseObj.getBoolean("isopenlocation");
            //仓库不开启仓位，跳过检查
            if (!isOpenLocation) {
                continue;
            }
            DynamicObject loc = dym.getDynamicObject(this.location);
            if (CommonUtils.isNull(loc)) {
                // Example: rows 1 and 3 with location-enabled warehouses and no location give
                // missingLocSeqs [1, 3] and a single message.
                missingLocSeqs.add(seq);
            }
        }

        if (missingLocSeqs.size() > 0) {
            String warehouseName = warehouseProperty == null ? null : warehouseProperty.getDisplayName().getLocaleValue();
            String locationName = locationProperty == null ? null : locationProperty.getDisplayName().getLocaleValue();
            InvBillErrorCode errorCode = new InvBillErrorCode();
            String tip = CommonUtils.getCodeErrorMessage(errorCode.getCONFIRM_ENTRY_LOACTION(), new Object[]{missingLocSeqs, warehouseName, locationName});
            this.addErrorMessage(entity, tip);
        }
    }

    /**
     * 检查仓位的校验是否需要跳过：库存事务不更新该仓库字段对应方向（入库/出库）的库存时跳过；
     * 无库存事务时照常检查仓位
     */
    private boolean isInvSchemeOpen(ExtendedDataEntity entity) {
        DynamicObject invBill = entity.getDataEntity();

        DynamicObject invScheme = getInvScheme(invBill);
        if (invScheme == null) {
            return true;
        }

        boolean isInUpdate = invScheme.getBoolean("isinupdate");
        boolean isOutUpdate = invScheme.getBoolean("isoutupdate");
        // With a scheme present, warehouse is skipped when isinupdate is false and outwarehouse
        // when isoutupdate is false. Any other field key is always checked.
        if (("warehouse".equals(this.warehouse) && !isInUpdate) || ("outwarehouse".equals(this.warehouse) && !isOutUpdate)) {
            return false;
        }
        return true;
    }

    private DynamicObject getInvScheme(DynamicObject invBill) {
        // Each bill is judged by its own scheme. A bill without one gets the location check.
        DynamicObject scheme = invBill.getDynamicObject("invscheme");
        // A scheme reference without a primary key is treated the same as no scheme.
        if (scheme == null || scheme.getPkValue() == null) {
            return null;
        }
        // The scheme is loaded by its primary key through the cache helper, and its update flags
        // are read from that loaded record.
        return BusinessDataServiceHelper.loadSingleFromCache(scheme.getPkValue(), "im_invscheme");
    }
}
