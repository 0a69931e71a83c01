/*
 * Small shared helpers for localized error-code messages and a null test.
 */
package kd.scmc.im.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 通用工具
 */
public class CommonUtils {

    /**
     * 错误码的提示信息，{0}、{1}… 依次替换为参数
     */
    public static String getCodeErrorMessage(ErrorCode errorCode, Object[] args) {
        // The error code's message is the default text and its code is the resource id; args fill
        // {0}, {1} and so on in order.
        return ResManager.loadKDString(errorCode.getMessage(), errorCode.getCode(), "scmc-im-opplugin", args);
    }

    public static boolean isNull(Object obj) {
        return obj == null;
    }
}
