package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 序列号帮助类
 */
public class SerialNumberHelper {

    /**
     * 物料（库存信息）是否启用序列号管理
     */
    public static boolean isEnableSerial(DynamicObject material) {
        return material != null && material.getBoolean("enableserial");
    }
}
