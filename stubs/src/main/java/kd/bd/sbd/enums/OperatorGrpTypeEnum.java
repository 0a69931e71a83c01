/* Stand-in for the base-data app's operator group types: the inventory group's value, as the module writes it ("KCZ"). */
package kd.bd.sbd.enums;

public enum OperatorGrpTypeEnum {

    INVENTORYGRP("KCZ");

    private final String value;

    OperatorGrpTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
