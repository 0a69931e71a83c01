/*
 * Validates a warehouse setup's own entry lists before save. Operator rows must not repeat a user,
 * and material rows must each name a material or a group and must not repeat either. Duplicates
 * are found by grouping row sequence numbers under each primary key and reporting any key with
 * more than one sequence, one error per repeated key.
 */
package kd.scmc.im.validator.setup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

public class WarehouseSetupValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity entity : this.dataEntities) {
			validateUser(entity);

			validateMaterial(entity);
		}

	}

	private void validateMaterial(ExtendedDataEntity entity) {
		// 物料编码不可重复。
		// 物料分类编码不可重复。
		DynamicObject invWare = entity.getDataEntity();
		DynamicObjectCollection cols = invWare.getDynamicObjectCollection("materialentity");

		if (cols.isEmpty()) {
			return;
		}

		Map<Long, List<Integer>> matIdAndSeqMap = new HashMap<Long, List<Integer>>(cols.size());
		// Sized to the entry count, since no map can hold more keys than there are rows.
		Map<Long, List<Integer>> matGroIdAndSeqMap = new HashMap<Long, List<Integer>>(cols.size());
		List<Integer> seqs;

		for (DynamicObject entry : cols) {
			DynamicObject material = entry.getDynamicObject("materialnumber");
			DynamicObject materialGroup = entry.getDynamicObject("materialgrpnumber");
			int seq = entry.getInt("seq");

			// The first row with neither field adds one error and stops the scan. Rows after it
			// are not grouped, so only the rows before it are checked for repeats.
			if (material == null && materialGroup == null) {
				addMessage(entity,
						ResManager.loadKDString("物料编码、物料分类编码不可同时为空。", "WarehouseSetupValidator_0", "scmc-im-opplugin",
								new Object[0]),
						ErrorLevel.Error);
				break;
			}

			// A row may carry both a material and a group, and each is grouped in its own map.
			if (material != null) {
				Long materialId = (Long) material.getPkValue();
				seqs = matIdAndSeqMap.get(materialId);
				if (seqs == null) {
					seqs = new ArrayList<Integer>(16);
					matIdAndSeqMap.put(materialId, seqs);
				}
				seqs.add(seq);
			}

			if (materialGroup != null) {
				Long matgroupId = (Long) materialGroup.getPkValue();
				seqs = matGroIdAndSeqMap.get(matgroupId);
				if (seqs == null) {
					seqs = new ArrayList<Integer>(16);
					matGroIdAndSeqMap.put(matgroupId, seqs);
				}
				seqs.add(seq);
			}
		}

		for (List<Integer> seqsVal : matIdAndSeqMap.values()) {
			if (seqsVal.size() > 1) {
				// The list fills the format placeholder through its toString, so rows 1 and 3
				// sharing a material are reported as [1, 3].
				addMessage(entity,
						String.format(
								ResManager.loadKDString("第%1$s行物料编码重复。", "WarehouseSetupValidator_7", "scmc-im-opplugin",
										new Object[0]),
								seqsVal),
						ErrorLevel.Error);
			}
		}

		for (List<Integer> seqsVal : matGroIdAndSeqMap.values()) {
			if (seqsVal.size() > 1) {
				addMessage(entity,
						String.format(
								ResManager.loadKDString("第%1$s行物料分类编码重复。", "WarehouseSetupValidator_8", "scmc-im-opplugin",
										new Object[0]),
								seqsVal),
						ErrorLevel.Error);
			}
		}
	}

	private void validateUser(ExtendedDataEntity entity) {
		DynamicObject invWare = entity.getDataEntity();
		DynamicObjectCollection uCol = invWare.getDynamicObjectCollection("operatorentity");
		if (uCol.size() == 0) {
			return;
		}
		checkSameUser(uCol, entity);
	}

	private void checkSameUser(DynamicObjectCollection cols, ExtendedDataEntity entity) {
		if (cols.isEmpty()) {
			return;
		}

		Map<Long, List<Integer>> OpeIdAndSeqMap = new HashMap<Long, List<Integer>>(cols.size());
		List<Integer> seqs;

		for (DynamicObject entry : cols) {
			DynamicObject operator = entry.getDynamicObject("operatoruser");
			// Rows without a user are ignored rather than flagged.
			if (operator == null) {
				continue;
			}

			Object pkValue = operator.getPkValue();
			// Lookup uses the raw key object, while insertion casts it to Long, so the cast throws
			// if a user key is not a Long.
			seqs = OpeIdAndSeqMap.get(pkValue);
			if (seqs == null) {
				seqs = new ArrayList<Integer>(16);
				OpeIdAndSeqMap.put((Long) pkValue, seqs);
			}
			seqs.add(entry.getInt("seq"));
		}

		for (List<Integer> seqsVal : OpeIdAndSeqMap.values()) {
			// One message per repeated user, listing every sequence that user appears on.
			if (seqsVal.size() > 1) {
				addMessage(entity,
						String.format(
								ResManager.loadKDString("第%1$s行业务员设置重复。", "WarehouseSetupValidator_6", "scmc-im-opplugin",
										new Object[0]),
								seqsVal),
						ErrorLevel.Error);
			}
		}
	}
}
