/*
 * Enable status with its stored code; ENABLE is stored as "1".
 */
package kd.scmc.im.enums;

/**
 * 启用状态枚举
 */
public enum EnableStatusEnum {

    /** 启用 */
    ENABLE("1");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
