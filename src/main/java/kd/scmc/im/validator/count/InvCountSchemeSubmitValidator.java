/*
 * Scans the split-dimension rows of each submitted counting scheme and reports any row whose
 * dimension string is null or empty. It reports these through addMessage rather than
 * addErrorMessage.
 */
package kd.scmc.im.validator.count;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 盘点方案提交校验规则
 *
 */
public class InvCountSchemeSubmitValidator extends AbstractValidator {
	@Override
	public void validate() {
		// 盘点方案分单维度不能存在空行
		for (ExtendedDataEntity entity : this.dataEntities) {
			DynamicObjectCollection dimensionInfo = (DynamicObjectCollection) entity.getDataEntity()
					.get("dimensionentity");
			if (dimensionInfo != null && dimensionInfo.size() > 0) {
				for (int i = 0; i < dimensionInfo.size(); i++) {
					String dimension = (String) dimensionInfo.get(i).get("dimension");
					if (null == dimension || dimension.isEmpty()) {
						// One message is added for each blank row, so a scheme with two blank rows
						// gets the same text twice.
						this.addMessage(entity, ResManager.loadKDString("盘点方案分单规则存在空行，请检查。",
								"InvCountSchemeSubmitValidator_0", "scmc-im-opplugin", new Object[0]));
					}
				}
			}
		}
	}
}
