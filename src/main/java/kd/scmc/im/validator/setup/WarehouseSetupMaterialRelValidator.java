/*
 * Checks one material-to-warehouse-setup row before it is saved. The warehouse setup for its org
 * and warehouse must exist, and exactly one of material and material group must be set. The chosen
 * material or group must not already sit on another row of that setup, and a material must fall
 * within the org's inventory base-data scope. All four checks run for every entity, each skipping
 * or adding errors on its own. The duplicate check loads the stored setup with its material
 * entries and compares primary keys and row sequence numbers, so resubmitting a row at its own
 * sequence is not a duplicate.
 */
package kd.scmc.im.validator.setup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 仓库设置与物料关系校验器
 */
public class WarehouseSetupMaterialRelValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity entity : this.dataEntities) {
			// 校验仓库设置是否存在
			existsWarehouseSetup(entity);

			// 校验物料与物料分类不可同时为空不可同时存在
			validateMaterialAndMaterialGroup(entity);

			// 校验物料与所选仓库设置下的物料编码及物料分类编码不可以放重复的信息
			validateMaterialAndMaterialGroupExist(entity);
			
			//物料权限校验
			orgPermissionMaterial(entity);
		}
	}
	
	/**
	 * 物料权限校验
	 * @param entity
	 */
	private void orgPermissionMaterial(ExtendedDataEntity entity){
		DynamicObject dataEntity = entity.getDataEntity();
		DynamicObject org = dataEntity.getDynamicObject("org");
		DynamicObject material = dataEntity.getDynamicObject("materialnumber");
		// Without an org or a material, as on a group-only row, the scope check is skipped.
		if(org == null || material == null){
			return;
		}
		Long orgId = (Long) org.getPkValue();
		Long materialId = (Long) material.getPkValue();
		
		// Starts from the base-data visibility filter for bd_materialinventoryinfo under this org,
		// then narrows it to the single material id. No match means the material is outside the
		// org's control scope.
		QFilter permissionMaterialFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo",orgId);
		permissionMaterialFilter.and("id","=",materialId);
		
		boolean exists = QueryServiceHelper.exists("bd_materialinventoryinfo", permissionMaterialFilter.toArray());
		if(!exists){
			addMessage(entity,ResManager.loadKDString("物料不在库存组织管控策略范围内。",
					"WarehouseSetupMaterialRelValidator_5", "scmc-im-opplugin", new Object[0]),ErrorLevel.Error);
		}
	}

	/**
	 * 校验仓库设置是否存在
	 * 
	 * @param entity
	 */
	private void existsWarehouseSetup(ExtendedDataEntity entity) {
		DynamicObject dataEntity = entity.getDataEntity();
		DynamicObject org = dataEntity.getDynamicObject("org");
		DynamicObject warehouse = dataEntity.getDynamicObject("warehouse");
		// A missing org or warehouse skips this check rather than raising an error.
		if (org == null || warehouse == null) {
			return;
		}

		Object orgId = org.getPkValue();
		Object warehouseId = warehouse.getPkValue();

		QFilter qFilter = new QFilter("org", "=", orgId);
		qFilter.and("warehouse", "=", warehouseId);

		boolean exists = QueryServiceHelper.exists("im_warehousesetup", qFilter.toArray());

		if (!exists) {
			addMessage(entity,
					ResManager.loadKDString("仓库设置不存在。", "WarehouseSetupMaterialRelValidator_0", "scmc-im-opplugin", new Object[0]),
					ErrorLevel.Error);
		}
	}

	/**
	 * 校验物料与所选仓库设置下的物料编码及物料分类编码不可以放重复的信息
	 * 
	 * @param entity
	 */
	private void existsMaterialOrMaterialGroup(DynamicObject setUp, ExtendedDataEntity entity) {
		DynamicObject dataEntity = entity.getDataEntity();
		DynamicObject material = dataEntity.getDynamicObject("materialnumber");
		DynamicObject materialGroup = dataEntity.getDynamicObject("materialgrpnumber");

		DynamicObjectCollection entryEntity = setUp.getDynamicObjectCollection("materialentity");
		// The same routine runs for material (type 0) and material group (type 1) and does nothing
		// for whichever is empty. Seqfield supplies the row's sequence, and 0 is treated as a new
		// row.
		existsMaterialOrMaterialGroup(material, entryEntity, entity, 0, dataEntity.getInt("seqfield"));
		existsMaterialOrMaterialGroup(materialGroup, entryEntity, entity, 1, dataEntity.getInt("seqfield"));
	}

	private void existsMaterialOrMaterialGroup(DynamicObject materialOrGroup,
			DynamicObjectCollection entryEntity, ExtendedDataEntity entity, int type, int seq) {

		if (materialOrGroup != null) {
			// A zero sequence is replaced by one past the last stored row, so it cannot match any
			// existing seq. Example: with two stored rows, seq 0 becomes 3.
			seq = seq == 0 ? entryEntity.size() + 1 : seq;
			// Maps a primary key to the set of sequences it appears on. The row being checked is
			// entered first, so its set is the one tested at the end.
			Map<Long, Set<Integer>> seqMap = new HashMap<>(16);

			Long pkValue = (Long) materialOrGroup.getPkValue();
			Set<Integer> currentAddMaterialSeqSet = seqMap.get(pkValue);
			if (currentAddMaterialSeqSet == null) {
				currentAddMaterialSeqSet = new HashSet<>(16);
				seqMap.put(pkValue, currentAddMaterialSeqSet);
			}
			currentAddMaterialSeqSet.add(seq);
			
			String entryConst = "";
			String msg = "";
			if(type == 0) {
				entryConst = "materialnumber";
				msg = ResManager.loadKDString("仓库设置下已经存在此物料编码。", "WarehouseSetupMaterialRelValidator_1",
						"scmc-im-opplugin", new Object[0]);
			} else if(type == 1) {
				entryConst = "materialgrpnumber";
				msg = ResManager.loadKDString("仓库设置下已经存在此物料分类编码。", "WarehouseSetupMaterialRelValidator_2",
						"scmc-im-opplugin", new Object[0]);
			}
			
			for (DynamicObject entry : entryEntity) {
				DynamicObject materialEntry = entry.getDynamicObject(entryConst);
				if (materialEntry == null) {
					continue;
				}

				Long entryPkValue = (Long) materialEntry.getPkValue();
				// A stored entry with the same key adds its seq to the checked row's set, and an
				// equal seq collapses in the set. Example: material A checked at seq 2 against a
				// stored A at seq 2 gives {2}, no error; against A at seq 1 it gives {2, 1},
				// error.
				Set<Integer> entrySeqSet = seqMap.get(entryPkValue);
				if (entrySeqSet == null) {
					entrySeqSet = new HashSet<>(16);
					seqMap.put(entryPkValue, entrySeqSet);
				}
				entrySeqSet.add(entry.getInt("seq"));
			}

			if (currentAddMaterialSeqSet.size() > 1) {
				addMessage(entity, msg, ErrorLevel.Error);
				return;
			}
		}
	}

	/**
	 * 校验物料与物料分类不可同时为空不可同时存在
	 * 
	 * @param entity
	 */
	private void validateMaterialAndMaterialGroup(ExtendedDataEntity entity) {
		DynamicObject dataEntity = entity.getDataEntity();
		DynamicObject material = dataEntity.getDynamicObject("materialnumber");
		DynamicObject materialGroup = dataEntity.getDynamicObject("materialgrpnumber");

		if (material == null && materialGroup == null) {
			addMessage(entity,
					ResManager.loadKDString("物料编码和物料分类编码不能同时为空。",
							"WarehouseSetupMaterialRelValidator_3", "scmc-im-opplugin", new Object[0]),
					ErrorLevel.Error);
			return;
		} else if (null != material && null != materialGroup) { // 都不为空的情况
			addMessage(entity,
					ResManager.loadKDString("物料、物料分类不可同时存在。", "WarehouseSetupMaterialRelValidator_4", "scmc-im-opplugin",
							new Object[0]),
					ErrorLevel.Error);
			return;
		}
	}

	/**
	 * 校验物料与所选仓库设置下的物料编码及物料分类编码不可以放重复的信息
	 * 
	 * @param entity
	 */
	private void validateMaterialAndMaterialGroupExist(ExtendedDataEntity entity) {
		DynamicObject dataEntity = entity.getDataEntity();
		DynamicObject org = dataEntity.getDynamicObject("org");
		DynamicObject warehouse = dataEntity.getDynamicObject("warehouse");
		if (org == null || warehouse == null) {
			return;
		}

		QFilter qFilter = new QFilter("org", "=", org.getPkValue());
		qFilter.and("warehouse", "=", warehouse.getPkValue());
		// Only the entries' material, group and seq are loaded, which is all the duplicate
		// comparison reads.
		DynamicObject setUp = BusinessDataServiceHelper.loadSingle("im_warehousesetup",
				"id, materialentity.materialnumber, materialentity.materialgrpnumber, materialentity.seq",
				qFilter.toArray());

		if (setUp != null) {
			existsMaterialOrMaterialGroup(setUp, entity);
		}
	}

}
