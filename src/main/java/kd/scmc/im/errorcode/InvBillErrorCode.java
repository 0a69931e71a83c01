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
        return new ErrorCode("ERROR_WAREHOUSESET_NOTEXIT", ResManager.loadKDString("库存组织“{0}”不存在已启用的仓库“{1}”的仓库设置。",
            "InvBillErrorCode_0", "scmc-im-opplugin"));
    }

    /**
     * {0} 库存组织名称，{1} 仓库名称
     */
    public ErrorCode getERROR_WAREHOUSE_UNINIT() {
        return new ErrorCode("ERROR_WAREHOUSE_UNINIT", ResManager.loadKDString("库存组织“{0}”的仓库“{1}”未结束初始化。",
            "InvBillErrorCode_1", "scmc-im-opplugin"));
    }
}
