/*
 * On save, checks that the header bizorg and each entry's entryreqorg resolve to a company through
 * OrgUnitServiceHelper.getCompanyByOrg. A null or empty result adds a FatalError message. One map
 * caches lookup results by org primary key, and it is shared across header orgs, entry orgs and
 * every bill in the batch. Whether each field exists is worked out once, from the first bill's
 * entity type, and reused for the rest of the batch.
 */
package kd.scmc.im.validator.inbill;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.utils.IMStringUtils;

public class PurInBillSaveValidator extends AbstractValidator {

	private static final Log log = LogFactory.getLog(PurInBillSaveValidator.class);

	@Override
	public void validate() {
		// Null or empty results are cached too; because the check uses containsKey, a failed org
		// is looked up only once per batch yet is still reported for every bill that uses it.
		Map<Object, Map<String, Object>> bizOrgMapChace = new HashMap<Object, Map<String, Object>>(512);
		boolean hasBizOrg = false;
		boolean hasCheckBizOrg = false;
		boolean hasEntryReqOrg = false;
		boolean hasCheckEntryReqOrg = false;
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject entity = dataEntity.getDataEntity();

			// The flag is set after the first check, so later bills reuse the first bill's answer;
			// this relies on all bills in the batch sharing one entity type.
			if (!hasCheckBizOrg) {
				hasBizOrg = MetaDataHelper.isExistField((MainEntityType) entity.getDataEntityType(), "bizorg");
				hasCheckBizOrg = true;
			}

			if (hasBizOrg) {
				DynamicObject bizOrg = dataEntity.getDataEntity().getDynamicObject("bizorg");
				if (bizOrg != null) {
					// The cast requires org primary keys to be Long values.
					Long pkValue = (Long) bizOrg.getPkValue();
					if (!bizOrgMapChace.containsKey(pkValue)) {
						bizOrgMapChace.put(pkValue, getCompanyByOrg(pkValue));
					}
					Map<String, Object> bizOrgMap = bizOrgMapChace.get(pkValue);
					if ((bizOrgMap == null) || (bizOrgMap.isEmpty())){
						this.addMessage(dataEntity,
							IMStringUtils.append(
								ResManager.loadKDString("采购组织 ", "PurInBillSaveValidator_0", "scmc-im-opplugin"), new Object[] {bizOrg.getString("name"), ResManager.loadKDString("未找到核算组织，请联系系统管理员。", "PurInBillSaveValidator_1", "scmc-im-opplugin")}),ErrorLevel.FatalError);
					}
				}
			}

			DynamicObjectCollection entrys = entity.getDynamicObjectCollection("billentry");

			// The row number in the message is the 1-based position i + 1.
			for (int i = 0; i < entrys.size(); i++) {
				Map<String, Object> orgMap = null;
				// Because this check sits inside the row loop, it runs only once some bill has at
				// least one entry.
				if (!hasCheckEntryReqOrg) {
					hasEntryReqOrg = MetaDataHelper.isExistField((MainEntityType) entity.getDataEntityType(),
							"billentry", "entryreqorg");
					hasCheckEntryReqOrg = true;
				}
				if (hasEntryReqOrg) {
					DynamicObject entryReqOrg = entrys.get(i)
							.getDynamicObject("entryreqorg");
					if (entryReqOrg != null) {
						Long pkValue = (Long) entryReqOrg.getPkValue();
						if (!bizOrgMapChace.containsKey(pkValue)) {
							bizOrgMapChace.put(pkValue, getCompanyByOrg(pkValue));
						}
						orgMap = bizOrgMapChace.get(pkValue);
						if ((orgMap == null) || (orgMap.isEmpty())){
							this.addMessage(dataEntity,
								  IMStringUtils.append(ResManager.loadKDString("第", "PurInBillSaveValidator_2", "scmc-im-opplugin"),
									new Object[] {i + 1, ResManager.loadKDString("行分录中的需求组织 ", "PurInBillSaveValidator_3", "scmc-im-opplugin"), entryReqOrg.getString("name"),ResManager.loadKDString("未找到核算组织，请联系系统管理员。", "PurInBillSaveValidator_1", "scmc-im-opplugin")}),ErrorLevel.FatalError);
						}
					}
				}
			}
		}
	}

	/**
	 * Protected so a subclass can replace the company lookup. This version passes fixed flag
	 * arguments through to the service helper.
	 */
	protected Map<String, Object> getCompanyByOrg(Long bizOrgId) {
		return OrgUnitServiceHelper.getCompanyByOrg(bizOrgId, false, true);
	}

}
