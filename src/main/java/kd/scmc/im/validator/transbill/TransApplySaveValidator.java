/*
 * Checks transfer application bills before save by running four entry-level checks on each bill in
 * turn. Warehouses and organizations are checked against the transfer type, lot numbers against
 * the material's lot setting, and production and expiry dates against its shelf-life setting.
 * Owner and inventory types are checked for VMI business types. Each check reads the same
 * "billentry" collection and adds its own messages, so one bill can collect several errors. The
 * lot check also writes the trimmed lot number back into the row, so the saved value can differ
 * from the entered one.
 */
package kd.scmc.im.validator.transbill;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

public class TransApplySaveValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // Declares the entry and header fields the checks read so they are loaded with the bills
        // being validated.
        Set<String> set = super.preparePropertys();
        set.add("lotnumber");// 批号
        set.add("producedate");// 生产日期
        set.add("expirydate");// 到期日期
        set.add("ownertype");// 货主类型
        set.add("inownertype");// 调入货主类型
        set.add("invtype");// 库存类型
        set.add("warehouse");// 调出仓库
        set.add("inwarehouse");// 调入仓库
        set.add("inowner");// 调入货主
        set.add("owner");// 货主
        set.add("transtype");// 调拨类型
        set.add("outorg");// 调出货主组织
        set.add("inorg");// 调入货主组织
        set.add("material");// 物料
        return set;
    }

    @Override
    public void validate() {
        // All four checks run for each bill even when an earlier one has already added an error.
        for (ExtendedDataEntity entity : this.dataEntities) {

            // 校验调出调入仓库及组织
            this.checkEntry(entity);

            // 批号校验： 未开启批号管理，批号不允许填写。
            this.lotNumValidator(entity);

            // 未开启保质期管理，生产日期和到期日期不允许填写。
            this.shelfLifeDateValidator(entity);

            // VMI业务类型校验
            this.checkSupplierOwnerType(entity);

        }
    }

    /**
     * Acts only when the business type's domain is "6", which the comment marks as VMI. A row then
     * fails if the out owner is not a supplier or the in owner is not an organization. It fails
     * separately if its inventory type is missing or its number is not 113. Each failing row adds
     * its own message, and the text holds no row number, so three bad rows give three identical
     * errors.
     */
    private void checkSupplierOwnerType(ExtendedDataEntity dataEntity) {
        DynamicObject billEntity = dataEntity.getDataEntity();
        DynamicObject bizType = billEntity.getDynamicObject("biztype");
        DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
        for (DynamicObject row : col) {
            // The business type is a header field, so when it is null every row is skipped.
            if (bizType == null) {
                continue;
            }
            // 判断业务类型是否为VMI业务类型
            if ("6".equals(bizType.get("domain"))) {
                String ownerType = row.getString("ownertype");
                String inOwnerType = row.getString("inownertype");
                DynamicObject invType = row.getDynamicObject("invtype");
                // vmi业务类型
                if (!"bd_supplier".equals(ownerType) || !"bos_org".equals(inOwnerType)) {
                    // VMI业务类型仅能调出货主为供应商及调入货主为核算组织的库存，请修改业务类型或货主类型。
                    String msg =
                        ResManager.loadKDString("VMI业务类型仅能调出货主为供应商及调入货主为核算组织的库存，请修改业务类型或货主类型。",
                            "TransApplySaveValidator_2", "scmc-im-opplugin", new Object[0]);
                    this.addMessage(dataEntity, msg, ErrorLevel.Error);
                }
                if (!(invType != null && "113".equals(invType.getString("number")))) {
                    // VMI业务类型仅能调出库存类型为VMI的库存，请修改业务类型或出库库存类型。
                    String msg = ResManager.loadKDString("VMI业务类型仅能调出库存类型为VMI的库存，请修改业务类型或出库库存类型。",
                        "TransApplySaveValidator_3", "scmc-im-opplugin", new Object[0]);
                    this.addMessage(dataEntity, msg, ErrorLevel.Error);
                }

            }
        }
    }

    /**
     * Rows whose material enables lots get their lot number normalized and written back; rows
     * whose material does not must have a blank lot number after the same normalizing.
     */
    private void lotNumValidator(ExtendedDataEntity dataEntity) {
        DynamicObject billEntity = dataEntity.getDataEntity();
        DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");// 调拨申请单分录
        for (DynamicObject row : col) {
            String lotNum = row.getString("lotnumber");// 批号
            if (row.getBoolean("material.enablelot")) {// 启用批号
                // 批号字符串去除全角空格
                lotNum = lotNum.replaceAll("　", " ").trim();
                if (StringUtils.isEmpty(lotNum)) {
                    continue;
                }
                // Only a non-blank normalized value is written back; a blank one is left as
                // entered.
                row.set("lotnumber", lotNum);
            } else {
                // 批号字符串去除全角空格
                lotNum = lotNum.replaceAll("　", " ").trim();
                if (!StringUtils.isEmpty(lotNum)) {// 不启用批号，不允许填写
                    // 第%s行物料未开启批号管理，批号不允许有值。
                    String msg =
                        ResManager.loadKDString("第%s行物料未开启批号管理，批号不允许有值。", "TransApplySaveValidator_0",
                            "scmc-im-opplugin", new Object[0]);
                    // seq is the row's sequence number filling %s, so row 3 gives a message
                    // starting "第3行".
                    this.addMessage(dataEntity, String.format(msg,row.getInt("seq")), ErrorLevel.Error);
                }
            }
        }
    }

    /**
     * Rows whose material has shelf-life management switched off must carry neither a production
     * nor an expiry date; rows with no material are not checked.
     */
    private void shelfLifeDateValidator(ExtendedDataEntity dataEntity) {
        DynamicObject billEntity = dataEntity.getDataEntity();
        // 调拨申请单分录
        DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
        int count = 0;
        for (DynamicObject row : col) {
            Date produceDate = row.getDate("producedate");
            Date expiryDate = row.getDate("expirydate");
            // 物料
            DynamicObject materialInvInfo = row.getDynamicObject("material");
            if (materialInvInfo != null && !materialInvInfo.getBoolean("enableshelflifemgr")) {// 物料未启用保质期管理
                if (produceDate != null || expiryDate != null) {// 不允许填写日期
                    // 第%s行物料未开启保质期管理，“生产日期”和“到期日期”不允许有值。
                    String msg = ResManager.loadKDString("第%s行物料未开启保质期管理，“生产日期”和“到期日期”不允许有值。",
                        "TransApplySaveValidator_1", "scmc-im-opplugin", new Object[0]);
                    this.addMessage(dataEntity, String.format(msg,row.getInt("seq")), ErrorLevel.Error);
                    // After the 1000th such error, one extra notice is added and the loop stops,
                    // so this check adds at most 1001 messages per bill; the lot check has no cap.
                    if (++count >= 1000) {
                        // 失败信息过多，无法展示，建议先处理现在的失败原因。
                        this.addMessage(dataEntity,
                            ResManager.loadKDString("失败信息过多，无法展示，建议先处理现在的失败原因。",
                                "TransApplySaveValidator_4", "scmc-im-opplugin", new Object[0]));
                        break;
                    }
                }
            }
        }
    }

    /**
     * 校验分录的调出调入仓库及组织
     *
     * @param entity
     */
    private void checkEntry(ExtendedDataEntity entity) {
        DynamicObject bill = entity.getDataEntity();
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
        // Both helpers walk the rows by index, so a missing or empty entry collection ends the
        // check here.
        if (CommonUtils.isNull(entries) || entries.size() == 0) {
            return;
        }
        // 校验调拨的出入仓库
        this.checkWarehouse(entity);
        // 校验调拨的组织
        this.checkOrg(entity);
    }

    /**
     * 调拨类型为B时，调出与调入组织不能为同一个
     *
     * @param entity
     */
    private void checkOrg(ExtendedDataEntity entity) {
        DynamicObject bill = entity.getDataEntity();
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
        // transtype is a header value read once, so every row is tested against the same type; for
        // any type other than "B" no row can fail.
        String transType = bill.getString("transtype");
        // 错误行索引
        Set<Integer> errIndex = new HashSet<>();
        for (int i = 0; i < entry.size(); i++) {
            if ("B".equals(transType)) {
                // 调出组织
                DynamicObject outOrg = entry.get(i).getDynamicObject("outorg");
                // 调入组织
                DynamicObject inOrg = entry.get(i).getDynamicObject("inorg");
                // A row with either organization empty passes; the two organizations are compared
                // by primary key value.
                if (inOrg != null && outOrg != null && inOrg.getPkValue().equals(outOrg.getPkValue())) {
                    // Stored as 1-based row numbers to match what the user sees, e.g. matching
                    // indexes 0 and 2 give {1, 3}.
                    errIndex.add(i + 1);
                }
            }
        }
        if (errIndex.size() > 0) {
            ErrorCode err = new InvBillErrorCode().getERROR_TRANSINOUT_ORG();
            // The whole set goes into one message for the bill, formatted through its toString,
            // e.g. "[1, 3]".
            String msg = String.format(err.getMessage(), errIndex);
            this.addMessage(entity, msg);
        }
    }

    /**
     * 调拨类型为A时，调出与调入的仓库和货主不能都相同
     *
     * @param entity
     */
    private void checkWarehouse(ExtendedDataEntity entity) {
        DynamicObject bill = entity.getDataEntity();
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
        String transType = bill.getString("transtype");
        // 错误行索引
        Set<Integer> errIndex = new HashSet<>();
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject entryRow = entry.get(i);
            // A type "A" row fails only when both warehouses are set and equal and both owners are
            // set and equal. The same warehouse with different or missing owners passes.
            if ("A".equals(transType)) {
                DynamicObject outWh = entryRow.getDynamicObject("warehouse");
                DynamicObject inWh = entryRow.getDynamicObject("inwarehouse");
                DynamicObject inOwner = entryRow.getDynamicObject("inowner");
                DynamicObject outOwner = entryRow.getDynamicObject("owner");
                if (!CommonUtils.isNull(outWh) && !CommonUtils.isNull(inWh)
                    && outWh.getPkValue().equals(inWh.getPkValue())) {
                    boolean sameOwner = !CommonUtils.isNull(inOwner) && !CommonUtils.isNull(outOwner)
                        && inOwner.getPkValue().equals(outOwner.getPkValue());
                    if (sameOwner) {
                        errIndex.add(i + 1);
                    }
                }
            }
        }
        if (errIndex.size() > 0) {
            // As in checkOrg, one message lists every failing row number for the bill.
            ErrorCode errCode = new InvBillErrorCode().getERROR_TRANSAPPLY_WAREHOUSE();
            String msg = String.format(errCode.getMessage(), errIndex);
            this.addMessage(entity, msg);
        }
    }
}
