/*
 * Reuses the location check unchanged, with the warehouse and location keys of the transit fields
 * passed in.
 */
package kd.scmc.im.validator.general;

/**
 * 在途仓位校验：调出单的调入仓库、调入单的调出仓库启用仓位管理时必须填写仓位
 */
public class TransitLocationMustInputValidator extends LocationMustInputValidator {

    public TransitLocationMustInputValidator(String warehouseKey, String locationKey) {
        super(warehouseKey, locationKey);
    }
}
