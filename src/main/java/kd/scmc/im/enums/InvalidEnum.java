/*
 * Invalid status with stored codes: NO is "0" and YES is "1", read through getValue.
 */
package kd.scmc.im.enums;

/**
 * 失效状态枚举
 */
public enum InvalidEnum {

    /** 未失效 */
    NO("0"),
    /** 已失效 */
    YES("1");

    private final String value;

    InvalidEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
