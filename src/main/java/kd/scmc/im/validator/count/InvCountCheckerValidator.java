/*
 * Before a counting scheme is issued, each data entity must have a checker. Each entity without
 * one gets its own error message.
 */
package kd.scmc.im.validator.count;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 盘点方案下达校验规则
 *
 */
public class InvCountCheckerValidator extends AbstractValidator {
	@Override
	public void validate() {

		for (ExtendedDataEntity entity : this.dataEntities) {
			// 下达时，盘点参与人不能为空
			DynamicObject checkerDy = (DynamicObject) entity.getDataEntity().get("checker");
			// Only a null value is rejected, and no further fields of the checker record are
			// looked at.
			if (checkerDy == null) {
				this.addErrorMessage(entity, ResManager.loadKDString("请填写盘点人。",
						"InvCountCheckerValidator_1", "scmc-im-opplugin", new Object[0]));
			}
		}
	}
}
