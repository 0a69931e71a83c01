/*
 * For bills whose business type is the AdjustBillConst other-adjust id, allows at most one after
 * row per before row. That after row is reported when hasChange returns false over auxiliary
 * property, production date, expiry date, project, configured code and track number. Bills of any
 * other type, or with no business type, are not checked here.
 */
package kd.scmc.im.validator.adjustbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.im.business.helper.AdjustBillSubmitHelper;
import kd.scmc.im.consts.AdjustBillConst;

public class AdjustConfigCodeTrackNumValidator extends AbstractValidator {
	
	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			DynamicObject bizType = bill.getDynamicObject("biztype");
			if (bizType != null) {
				// 获取业务类型ID
				Long bizTypeId = (Long) bizType.getPkValue();
				if (AdjustBillConst.BIZTYPE_OTHERADJUST.equals(bizTypeId)) {
					//其他转换
					validateByOtherAdjust(dataEntity);
				}
			}
		}
	}
	
	
	private void validateByOtherAdjust(ExtendedDataEntity fullEntity) {
		
		DynamicObject bill = fullEntity.getDataEntity();
		DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
		for (int i = 0; i < entrys.size(); i++) {
			
			DynamicObject entry = entrys.get(i);
			
			DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection("afterentity");
			
			// More than one after row is reported and the row is skipped, so at most one after row
			// reaches the comparison; with none, nothing is compared.
			if(afterEntrys.size()>1) {
				this.addMessage(fullEntity, ResManager.loadKDString("非批次转换，物料转换转换前行号为{0}的分录，转换后分录不允许有多条。", "AdjustConfigCodeTrackNumValidator_4", "scmc-im-opplugin", i + 1),
						ErrorLevel.Error);
				continue;
			}
			
			for (DynamicObject afterEntry : afterEntrys) {
				boolean hasChange = AdjustBillSubmitHelper.hasChange(entry, afterEntry,
						new String[] { "auxpty", "producedate", "expirydate", "project", "configuredcode", "tracknumber"});
				if (!hasChange) {
					this.addMessage(fullEntity, ResManager.loadKDString("分录第{0}行的辅助属性、生产日期、到期日期、项目号、配置号、跟踪号应转换前后不完全相同，请修改。", "AdjustConfigCodeTrackNumValidator_5",
							"scmc-im-opplugin", i+1),
							ErrorLevel.Error);
				}
			}

		}
		
	}
	
}
