/*
 * Rejects each rebuild entity whose org field is empty, adding one localized error for each entity
 * that fails.
 */
package kd.scmc.im.validator.rebuild.balance;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ReBuildInvAccValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity entity : this.dataEntities) {
			DynamicObject dataEntity = entity.getDataEntity();
			DynamicObject org = dataEntity.getDynamicObject("org");
			// Only whether the org is present is checked; its contents are not inspected.
			if (org == null) {
				String msg = ResManager.loadKDString("库存组织不能为空。", "ReBuildInvAccValidator_0", "scmc-im-opplugin",
						new Object[0]);
				addErrorMessage(entity, msg);
			}
		}
	}

}
