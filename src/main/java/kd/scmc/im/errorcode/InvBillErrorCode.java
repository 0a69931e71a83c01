/*
 * Builds ErrorCode objects for inventory bill checks. Each pairs a fixed code with a localized
 * message loaded from the scmc-im-opplugin resources. The methods are instance methods, so callers
 * need an instance, and each call builds a new ErrorCode. Methods without parameters return
 * templates whose {n} or %s placeholders the caller must fill. The methods that take names and row
 * numbers pass them straight to loadKDString.
 */
package kd.scmc.im.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 库存单据错误码，提示信息中的 {0}、{1}… 由 CommonUtils.getCodeErrorMessage 替换
 */
public class InvBillErrorCode {

    /**
     * {0} 库存组织名称，{1} 仓库名称
     */
    public ErrorCode getERROR_WAREHOUSESET_NOTEXIT() {
        // The code string and resource key stay fixed: callers identify the error by the code, and
        // the key picks the localized text.
        return new ErrorCode("ERROR_WAREHOUSESET_NOTEXIT", ResManager.loadKDString("库存组织“{0}”不存在已启用的仓库“{1}”的仓库设置。",
            "InvBillErrorCode_0", "scmc-im-opplugin"));
    }

    /**
     * {0} 库存组织名称，{1} 仓库名称
     */
    public ErrorCode getERROR_WAREHOUSE_UNINIT() {
        // Two placeholders: {0} is the org name and {1} is the warehouse name, in that order.
        return new ErrorCode("ERROR_WAREHOUSE_UNINIT", ResManager.loadKDString("库存组织“{0}”的仓库“{1}”未结束初始化。",
            "InvBillErrorCode_1", "scmc-im-opplugin"));
    }

    /**
     * {0} 组装后分录的行号
     */
    public ErrorCode getNO_BEFORE_MATERIAL() {
        // One placeholder, {0}, is the row number in the assembled-product entry.
        return new ErrorCode("NO_BEFORE_MATERIAL", ResManager.loadKDString("组装后分录第{0}行没有组装前分录。",
            "InvBillErrorCode_6", "scmc-im-opplugin"));
    }

    /**
     * {0} 行号，{1} 仓库字段名称，{2} 仓位字段名称
     */
    public ErrorCode getCONFIRM_ENTRY_LOACTION() {
        // {1} and {2} are field names, not values, so the message names the warehouse and location
        // fields themselves.
        return new ErrorCode("CONFIRM_ENTRY_LOACTION", ResManager.loadKDString("第{0}行的{1}已启用仓位管理，请填写{2}。",
            "InvBillErrorCode_7", "scmc-im-opplugin"));
    }

    /**
     * {0} 分录名称，{1} 行号，{2} 子分录名称，{3} 子分录行号
     */
    public ErrorCode getCONFIRM_AFTER_ENTRY_LOACTION() {
        // The four placeholders go entry name, row, sub-entry name and sub-row, for a location
        // that is required on the sub-row.
        return new ErrorCode("CONFIRM_AFTER_ENTRY_LOACTION", ResManager.loadKDString("{0}第{1}行对应的{2}第{3}行的仓库已启用仓位管理，请填写仓位。",
            "InvBillErrorCode_8", "scmc-im-opplugin"));
    }

    /**
     * {0} 分录名称，{1} 行号，{2} 子分录名称，{3} 子分录行号
     */
    public ErrorCode getCONFIRM_AFTER_ENTRY_NO_LOACTION() {
        // Same placeholder order as the previous message, but for a location filled in where the
        // warehouse does not use locations.
        return new ErrorCode("CONFIRM_AFTER_ENTRY_NO_LOACTION", ResManager.loadKDString("{0}第{1}行对应的{2}第{3}行的仓库未启用仓位管理，不允许填写仓位。",
            "InvBillErrorCode_9", "scmc-im-opplugin"));
    }

    /**
     * %s 行号：调拨类型为跨组织调拨时调出、调入组织相同
     */
    public ErrorCode getERROR_TRANSINOUT_ORG() {
        // Uses %s, unlike the {n} templates, so it is filled with String.format instead of the {n}
        // replacement.
        return new ErrorCode("ERROR_TRANSINOUT_ORG", ResManager.loadKDString("第%s行的调出组织与调入组织不能相同。",
            "InvBillErrorCode_10", "scmc-im-opplugin"));
    }

    /**
     * %s 行号：调拨类型为组织内调拨时调出、调入的仓库和货主都相同
     */
    public ErrorCode getERROR_TRANSAPPLY_WAREHOUSE() {
        // Also %s-based; it is raised only when both the warehouse and the owner match on both
        // sides.
        return new ErrorCode("ERROR_TRANSAPPLY_WAREHOUSE", ResManager.loadKDString("第%s行的调出仓库和货主与调入仓库和货主不能都相同。",
            "InvBillErrorCode_11", "scmc-im-opplugin"));
    }

    /**
     * 仓库不在库管员的管理范围内
     */
    public ErrorCode getERROR_WAREHOUSESET_OPERATOR(String entryName, String rowNo, String warehouseName, String operatorName) {
        // Passes its four arguments to loadKDString in {0} to {3} order, so the parameter order
        // must match the template.
        return new ErrorCode("ERROR_WAREHOUSESET_OPERATOR", ResManager.loadKDString("{0}第{1}行的仓库“{2}”不在库管员“{3}”的管理范围内，请检查“仓库设置”。",
            "InvBillErrorCode_2", "scmc-im-opplugin", entryName, rowNo, warehouseName, operatorName));
    }

    /**
     * 仓库已隔离给其他库管员
     */
    public ErrorCode getERROR_WAREHOUSESET_ISOLATE_OPERATOR(String entryName, String rowNo, String warehouseName) {
        // Three arguments in {0} to {2} order; no keeper name appears because the warehouse
        // belongs to others.
        return new ErrorCode("ERROR_WAREHOUSESET_ISOLATE_OPERATOR", ResManager.loadKDString("{0}第{1}行的仓库“{2}”已隔离，当前库管员不能使用。",
            "InvBillErrorCode_3", "scmc-im-opplugin", entryName, rowNo, warehouseName));
    }

    /**
     * 子分录行的仓库不在库管员的管理范围内
     */
    public ErrorCode getERROR_SUBENTITY_WAREHOUSESET_OPERATOR(String entryName, String rowNo, String subEntryName, String subRowNo,
        String warehouseName, String operatorName) {
        // Six arguments, with the sub-entry name and sub-row in {2} and {3}, ahead of the
        // warehouse {4} and operator {5}.
        return new ErrorCode("ERROR_SUBENTITY_WAREHOUSESET_OPERATOR", ResManager.loadKDString(
            "{0}第{1}行的{2}第{3}行的仓库“{4}”不在库管员“{5}”的管理范围内，请检查“仓库设置”。", "InvBillErrorCode_4", "scmc-im-opplugin",
            entryName, rowNo, subEntryName, subRowNo, warehouseName, operatorName));
    }

    /**
     * 子分录行的仓库已隔离给其他库管员
     */
    public ErrorCode getERROR_SUBENTITY_WAREHOUSESET_ISOLATE_OPERATOR(String entryName, String rowNo, String subEntryName,
        String subRowNo, String warehouseName) {
        // Five arguments in the same order as the sub-entry scope message, but without the
        // operator.
        return new ErrorCode("ERROR_SUBENTITY_WAREHOUSESET_ISOLATE_OPERATOR", ResManager.loadKDString(
            "{0}第{1}行的{2}第{3}行的仓库“{4}”已隔离，当前库管员不能使用。", "InvBillErrorCode_5", "scmc-im-opplugin",
            entryName, rowNo, subEntryName, subRowNo, warehouseName));
    }
}
