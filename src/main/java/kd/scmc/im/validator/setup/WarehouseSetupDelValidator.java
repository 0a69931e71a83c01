/*
 * Blocks deletion of a warehouse setup when its warehouse has been started, has finished
 * initialisation, or is referenced by an opening inventory bill of the same org. Each entity runs
 * all three checks, and each failure adds a separate error naming the warehouse.
 */
package kd.scmc.im.validator.setup;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.utils.CommonUtils;

/**
 * 仓库设置删除校验器
 */

public class WarehouseSetupDelValidator extends AbstractValidator {

	@SuppressWarnings("unchecked")
	@Override
	public Set<String> preparePropertys() {
		// Adds the status and warehouse fields to the properties the framework loads, so validate
		// can read them on the entities it is handed.
		Set<String> set = super.preparePropertys();
		set.add("initstatus");
		set.add("startstatus");
		set.add("warehouse");
		return set;

	}

	@Override
	public void validate() {
		for (ExtendedDataEntity entity : this.dataEntities) {
			checkEnableStatus(entity);
			checkInitStatus(entity);
			checkRef(entity);
		}

	}

	private void checkRef(ExtendedDataEntity entity) {
		DynamicObject invWare = entity.getDataEntity();
		DynamicObject wh = invWare.getDynamicObject("warehouse");
		DynamicObject org = invWare.getDynamicObject("org");
		// Any im_initbill in the same org with an entry on this warehouse blocks deletion. Only
		// the id is loaded, because existence is all the check needs.
		QFilter filter = new QFilter("org", "=", org.getPkValue());
		filter.and(new QFilter("billentry.warehouse", "=", wh.getPkValue()));
		DynamicObject res = BusinessDataServiceHelper.loadSingle("im_initbill", "id", new QFilter[] { filter });
		if (!CommonUtils.isNull(res)) {
			addMessage(entity,
					String.format(ResManager.loadKDString("仓库设置“%s”删除失败，初始库存中已存在该仓库。",
							"WarehouseSetupDelValidator_0", "scmc-im-opplugin", new Object[0]), wh.getString("name")),
					ErrorLevel.Error);
		}
	}

	private void checkInitStatus(ExtendedDataEntity entity) {
		DynamicObject invWare = entity.getDataEntity();
		String initStatus = invWare.getString("initstatus");
		DynamicObject wh = invWare.getDynamicObject("warehouse");
		// Only the status value B is rejected; any other value, including empty, passes.
		if ("B".equals(initStatus)) {
			addMessage(entity,
					String.format(ResManager.loadKDString("仓库设置“%s“删除失败,该仓库已结束初始化。",
							"WarehouseSetupDelValidator_1", "scmc-im-opplugin", new Object[0]), wh.getString("name")),
					ErrorLevel.Error);
		}
	}

	private void checkEnableStatus(ExtendedDataEntity entity) {
		DynamicObject invWare = entity.getDataEntity();
		String enableStatus = invWare.getString("startstatus");
		DynamicObject wh = invWare.getDynamicObject("warehouse");
		// Same rule as the init check, applied to the start status.
		if ("B".equals(enableStatus)) {
			addMessage(entity,
					String.format(ResManager.loadKDString("仓库设置“%s“删除失败,该仓库已启用。",
							"WarehouseSetupDelValidator_2", "scmc-im-opplugin", new Object[0]), wh.getString("name")),
					ErrorLevel.Error);
		}
	}

}
