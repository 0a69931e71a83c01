/*
 * Checks that each converted entry whose material uses auxiliary properties carries an auxiliary
 * property value with one key per property defined on that material. checkAuxpty first gathers the
 * master material ids that need a value across all rows. It loads those materials in one cached
 * query, then walks the rows again and adds an error message for each failing converted entry.
 */
package kd.scmc.im.validator.adjustbill;

import java.io.IOException;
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
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.JSONUtils;

public class AdjustAuxptyMustInputValidator extends AbstractValidator {
	@Override
	public void validate() {
		for (ExtendedDataEntity entity : dataEntities) {
			checkAuxpty(entity);
		}
	}

	/**
	 * A missing or empty billentry collection returns without checks. Messages use the billentry
	 * index plus one, so several converted entries under one row report the same row number.
	 */
	private void checkAuxpty(ExtendedDataEntity entity) {
		DynamicObject billEntity = entity.getDataEntity();

		DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
		if (col == null || col.size() == 0) {
			return;
		}
		List<Long> allMasterid = new ArrayList<>();
		for (int i = 0; i < col.size(); i++){
			DynamicObject row = col.get(i);
			DynamicObjectCollection afterEntrys = row.getDynamicObjectCollection("afterentity");
			for (DynamicObject afterEntry : afterEntrys) {
				// material1 may be a material master (bd_material) or another entity whose
				// masterid points to the master; both passes resolve to the master so its id
				// matches the keys of the cached map.
				DynamicObject billMat = afterEntry.getDynamicObject("material1");
				if (billMat == null) {
					continue;
				}
				// 物料
				if ("bd_material".equals(billMat.getDataEntityType().getName())) {
					if (billMat.getBoolean("isuseauxpty")) {
						allMasterid.add((Long)billMat.getPkValue());
					}
				}else{
					if (billMat.getBoolean("masterid.isuseauxpty")) {
						DynamicObject mat = billMat.getDynamicObject("masterid");
						allMasterid.add((Long)mat.getPkValue());
					}
				}
			}
		}
		// One batch load replaces a query per row; the result is keyed by primary key.
		QFilter filter = new QFilter("id", "in", allMasterid);
		Map<Object, DynamicObject> res = BusinessDataServiceHelper.loadFromCache("bd_material", new QFilter[] { filter });
		for (int i = 0; i < col.size(); i++){
			DynamicObject row = col.get(i);
			DynamicObjectCollection afterEntrys = row.getDynamicObjectCollection("afterentity");
			for (DynamicObject afterEntry : afterEntrys) {
				DynamicObject billMat = afterEntry.getDynamicObject("material1");
				if (billMat == null) {
					continue;
				}
				DynamicObject mat = billMat;
				if ("bd_material".equals(billMat.getDataEntityType().getName())) {
					if (!billMat.getBoolean("isuseauxpty")) {
						continue;
					}
				}else{
					mat = billMat.getDynamicObject("masterid");
					if (!mat.getBoolean("isuseauxpty")) {
						continue;
					}
				}
				DynamicObject auxpty = afterEntry.getDynamicObject("auxpty1");
				if (null != auxpty) {
					// A material missing from the loaded map, or one with no auxptyentry rows, is
					// skipped rather than reported.
					if(!res.containsKey(mat.getPkValue())){
	                    continue;
	                }
					mat = res.get(mat.getPkValue());
					DynamicObjectCollection auxCol = mat.getDynamicObjectCollection("auxptyentry");
					if (auxCol == null || auxCol.size() == 0) {
						continue;
					}
					// The value is parsed as JSON and its key count is compared with the
					// material's auxptyentry rows; for example, three rows against a value with
					// two keys adds an error for that row.
					String auxValue = auxpty.get("value").toString();
					try {
						Map<String, Object> map = (Map<String, Object>)JSONUtils.cast(auxValue, HashMap.class);
						int billAuxSize = map.size();
						if (auxCol.size() != billAuxSize) {
							addMessage(entity, ResManager.loadKDString("请输入第{0}行对应转换后分录中“辅助属性”字段。", "AdjustAuxptyMustInputValidator_0", "scmc-im-opplugin", new Object[] {
			                    i + 1
			                }), ErrorLevel.Error);
						}
					} catch (IOException e) {
						// A parse failure aborts the whole validation with an exception instead of
						// adding a message.
						throw new KDBizException(ResManager.loadKDString("解析辅助属性值时出现异常：{0}。", "AdjustAuxptyMustInputValidator_2", "scmc-im-opplugin", new Object[] {
			                    e.getMessage()
			            }));
					}
				} else {
					addMessage(entity, ResManager.loadKDString("请填写第{0}行对应转换后分录中“辅助属性”字段。", "AdjustAuxptyMustInputValidator_3", "scmc-im-opplugin", new Object[] {
		                    i + 1
		                }), ErrorLevel.Error);
				}
			}
		}
	}
}
