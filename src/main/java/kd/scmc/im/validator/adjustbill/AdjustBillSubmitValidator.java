/*
 * Checks inventory adjustment bills on submit. A bill with no business type only gets an error.
 * Any other bill first gets a shared check on the keeper and owner fields of its after rows, then
 * at most one type-specific check, chosen by comparing the type's primary key with the
 * AdjustBillConst ids. Each check walks the "billentry" rows and their nested "afterentity" rows
 * and adds error messages instead of stopping, so one bill can collect many messages. Most checks
 * compare a before row with its after rows through AdjustBillSubmitHelper, while the serial-number
 * check also reads stored serial-number relations for saved bills.
 */
package kd.scmc.im.validator.adjustbill;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.helper.AdjustBillSubmitHelper;
import kd.scmc.im.consts.AdjustBillConst;

public class AdjustBillSubmitValidator extends AbstractValidator {
	
	@Override
	public void validate() {
		// Bills are handled one by one, and a failing bill does not stop the loop, since errors
		// are only collected as messages.
		for (ExtendedDataEntity fullEntity : dataEntities) {
			
			DynamicObject inventaryAdjustBill = fullEntity.getDataEntity();
			DynamicObject bizType = inventaryAdjustBill.getDynamicObject("biztype");
			// Without a business type neither the shared check nor any type-specific check runs
			// for this bill; the continue skips both.
			if(bizType==null) {
				addMessage(fullEntity, ResManager.loadKDString("业务类型为空","AdjustBillSubmitValidator_0", "scmc-im-opplugin"), ErrorLevel.Error);
				continue;
			}
			
			// 公共验证
			this.conmmonValidate(fullEntity);
			
			// The primary key is cast to Long so that equals can match the boxed constant ids; a
			// type outside the six listed gets only the shared check.
			Long bizTypeId = (Long)bizType.getPkValue();
			
			if (AdjustBillConst.BIZTYPE_MATERIALADJUST.equals(bizTypeId)) {
				this.validateByMaterialAdjust(fullEntity);
			} else if (AdjustBillConst.BIZTYPE_LOTADJUST.equals(bizTypeId)) {
				this.validateByLotAdjust(fullEntity);
			} else if (AdjustBillConst.BIZTYPE_STATUSADJUST.equals(bizTypeId)) {
				this.validateByStatusAdjust(fullEntity);
			} else if (AdjustBillConst.BIZTYPE_SNADJUST.equals(bizTypeId)) {
				this.validateBySnAdjust(fullEntity);
			} else if (AdjustBillConst.BIZTYPE_UNITADJUST.equals(bizTypeId)) {
				this.validateByUnitAdjust(fullEntity);
			} else if (AdjustBillConst.BIZTYPE_INSPECTADJUST.equals(bizTypeId)) {
				this.validateByInspectAdjust(fullEntity);
			}
		}
	}
	
	/**
	 * 检验转换
	 * @param fullEntity
	 */
	private void validateByInspectAdjust(ExtendedDataEntity fullEntity) {
		// At most one after row is allowed per before row. A single after row is reported when
		// hasChange returns false over lot number, production date, expiry date, warehouse,
		// location and inventory status, and a before row with no after rows passes unchecked.
		DynamicObject inventaryAdjustBill = fullEntity.getDataEntity();
		// 此处billentry指基础entry
		DynamicObjectCollection entrys = inventaryAdjustBill.getDynamicObjectCollection("billentry");
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			
			DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection("afterentity");
			// More than one after row is reported and not compared further; row numbers in
			// messages are the 1-based position i + 1.
			if(afterEntrys.size()>1) {
				this.addMessage(fullEntity, ResManager.loadKDString("分录第{0}行在物料转换后，不允许有多条。", "AdjustBillSubmitValidator_26", "scmc-im-opplugin", i + 1),
						ErrorLevel.Error);
			} else if(!afterEntrys.isEmpty()){
				//获取转换后的第一行
				DynamicObject afterEntry = afterEntrys.get(0);
				// 验证批号、生产日期、到期日期、仓库、仓位、库存状态是否相同
				boolean hasChange = AdjustBillSubmitHelper.hasChange(entry, afterEntry,
						new String[] { "lotnumber", "producedate", "expirydate",
								"warehouse", "location", "invstatus" });
				if (!hasChange) {
					this.addMessage(fullEntity, ResManager.loadKDString("转换后行号为{0}的所有维度与转换前全部相同，请修改。", "AdjustBillSubmitValidator_25", "scmc-im-opplugin", i + 1),
							ErrorLevel.Error);
				}
			}
			
		}
		
	}
	
	/**
	 * 公共验证
	 * @param fullEntity
	 */
	private void conmmonValidate(ExtendedDataEntity fullEntity) {
		// An empty or missing entry collection returns early, before the display-name lookup
		// below.
		DynamicObject inventaryAdjustBill = fullEntity.getDataEntity();
		DynamicObjectCollection entrys = inventaryAdjustBill.getDynamicObjectCollection("billentry");
		if(entrys==null || entrys.size()==0) {
			return;
		}
		
		MainEntityType dataEntityType = (MainEntityType) inventaryAdjustBill.getDataEntityType();
		// The localized caption of the "billentry" property names the entry in the message, so the
		// text follows the user's language.
		String beforeEntryName = dataEntityType.findProperty("billentry").getDisplayName().getLocaleValue();
		
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			//获取转后条目
			DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection("afterentity");
			if(afterEntrys==null || afterEntrys.size()==0) {
				continue;
			}
			// Each after row is compared on its own, so a before row with several mismatching
			// after rows gets one message per after row.
			for (int j = 0; j < afterEntrys.size(); j++) {
				DynamicObject afterEntry = afterEntrys.get(j);
				// 验证保管者类型、保管者、货主类型、货主
				boolean hasChange = AdjustBillSubmitHelper.hasChange(entry, afterEntry, new String[] {
					"keepertype", "keeper", "ownertype", "owner" });
				// Here a true result is the error, because keeper type, keeper, owner type and
				// owner must stay the same across the conversion.
				if (hasChange) {
					this.addMessage(fullEntity, ResManager.loadKDString("{0}第{1}行的出库库存类型、出库库存状态、出库货主类型、出库货主、出库保管者类型、出库保管者，与转换后不一致。", "AdjustBillSubmitValidator_3", "scmc-im-opplugin", beforeEntryName, i + 1),
							ErrorLevel.Error);
				}
			}
		}
	}

	/**
	 * 物料转换
	 * @param fullEntity
	 */
	private void validateByMaterialAdjust(ExtendedDataEntity fullEntity) {
		// Several after rows are allowed. Each after row for which compareTo returns true against
		// the before row's material adds a message, so two such after rows under one before row
		// give two messages.
		DynamicObject inventaryAdjustBill = fullEntity.getDataEntity();
		DynamicObjectCollection entrys = inventaryAdjustBill.getDynamicObjectCollection("billentry");
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			DynamicObject material = entry.getDynamicObject("material");
			DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection("afterentity");
			for (int j = 0; j < afterEntrys.size(); j++) {
				DynamicObject afterEntry = afterEntrys.get(j);
				DynamicObject subMaterial = afterEntry.getDynamicObject("material1");
				if (AdjustBillSubmitHelper.compareTo(material, subMaterial)) {
					this.addMessage(fullEntity, ResManager.loadKDString("分录第{0}行的物料在转换前后应不一致，请修改。", "AdjustBillSubmitValidator_28", "scmc-im-opplugin", i + 1),
						ErrorLevel.Error);
				}
			}
		}
	}

	/**
	 * 验证状态转换 
	 * @param fullEntity
	 */
	private void validateByStatusAdjust(ExtendedDataEntity fullEntity) {
		// More than one after row is reported. Otherwise the single after row, if there is one, is
		// reported when hasChange returns false for both inventory status and inventory type.
		DynamicObject inventaryAdjustBill = fullEntity.getDataEntity();
		DynamicObjectCollection entrys = inventaryAdjustBill.getDynamicObjectCollection("billentry");
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			
			DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection("afterentity");
			if(afterEntrys.size()>1) {
				this.addMessage(fullEntity, ResManager.loadKDString("分录第{0}行在非批次物料转换后，不允许有多条。", "AdjustBillSubmitValidator_27", "scmc-im-opplugin", i + 1),
						ErrorLevel.Error);
			} else {
				for (int j = 0; j < afterEntrys.size(); j++) {
					DynamicObject afterEntry = afterEntrys.get(j);
					// 验证库存状态、库存类型
					boolean hasChange = AdjustBillSubmitHelper.hasChange(entry, afterEntry,
							new String[] { "invstatus", "invtype" });
					if (!hasChange) {
						this.addMessage(fullEntity, ResManager.loadKDString("分录第{0}行的库存状态和库存类型在转换前后应不一致，请修改。", "AdjustBillSubmitValidator_29", "scmc-im-opplugin", i + 1),
								ErrorLevel.Error);
					}
				}
			}
			
		}
	}

	/**
	 * 批次转换
	 * @param fullEntity
	 */
	private void validateByLotAdjust(ExtendedDataEntity fullEntity) {
		// Several after rows are allowed here. Each is checked for its lot number with hasChange,
		// and their baseqty1 values must add up to the before row's baseqty.
		DynamicObject inventaryAdjustBill = fullEntity.getDataEntity();
		DynamicObjectCollection entrys = inventaryAdjustBill.getDynamicObjectCollection("billentry");
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection("afterentity");
			BigDecimal baseQty = entry.getBigDecimal("baseqty");
			BigDecimal totleBaseQty = BigDecimal.ZERO;
			for (int j = 0; j < afterEntrys.size(); j++) {
				DynamicObject afterEntry = afterEntrys.get(j);
				BigDecimal afterBaseQty = afterEntry.getBigDecimal("baseqty1");
				totleBaseQty = totleBaseQty.add(afterBaseQty);
				
				// 校验批号
				boolean hasChange = AdjustBillSubmitHelper.hasChange(entry, afterEntry, new String[] { "lotnumber" });
				if (!hasChange) {
					this.addMessage(fullEntity, ResManager.loadKDString("请输入不同于转换前分录第{0}行的批号。", "AdjustBillSubmitValidator_21", "scmc-im-opplugin", i + 1),
						ErrorLevel.Error);
				}
			}
			
			// compareTo ignores scale, so 10 and 10.00 match. For example, before 10 with after
			// rows 4 and 6 sums to 10 and passes, while 4 and 5 sums to 9 and is reported. With no
			// after rows the total stays zero, so any non-zero before quantity is reported.
			if (totleBaseQty.compareTo(baseQty) != 0) {
				this.addMessage(fullEntity, ResManager.loadKDString("分录第{0}行的合计数量在批次转换前后应一致，请修改。", "AdjustBillSubmitValidator_24", "scmc-im-opplugin", i + 1), ErrorLevel.Error);
			}
		}
	}
	
	/**
	 * 计量单位转换
	 * @param fullEntity
	 */
	private void validateByUnitAdjust(ExtendedDataEntity fullEntity) {
		DynamicObject inventaryAdjustBill = fullEntity.getDataEntity();
		DynamicObjectCollection entrys = inventaryAdjustBill.getDynamicObjectCollection("billentry");
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection("afterentity");
			if(afterEntrys.size()>1) {
				this.addMessage(fullEntity, ResManager.loadKDString("分录第{0}行在非批次物料转换后，不允许有多条。", "AdjustBillSubmitValidator_27", "scmc-im-opplugin", i + 1),
						ErrorLevel.Error);
			} else {
				// This branch is reached only with zero or one after row. The after row must pass
				// the unit check, yet its base quantity must still equal the before row's: before
				// baseqty 12 with after baseqty1 12 passes whatever the units are. With no after
				// rows, the zero total is compared against baseqty.
				BigDecimal baseQty = entry.getBigDecimal("baseqty");
				BigDecimal totleBaseQty = BigDecimal.ZERO;
				for (int j = 0; j < afterEntrys.size(); j++) {
					DynamicObject afterEntry = afterEntrys.get(j);
					BigDecimal afterBaseQty = afterEntry.getBigDecimal("baseqty1");
					totleBaseQty = totleBaseQty.add(afterBaseQty);
					
					// 校验计量单位
					boolean hasChange = AdjustBillSubmitHelper.hasChange(entry, afterEntry,
							new String[] { "unit" });
					if (!hasChange) {
						this.addMessage(fullEntity, ResManager.loadKDString("请输入不同于转换前分录第{0}行的计量单位。", "AdjustBillSubmitValidator_22", "scmc-im-opplugin", i + 1), ErrorLevel.Error);
					}
				}
				
				if (totleBaseQty.compareTo(baseQty) != 0) {
					this.addMessage(fullEntity, ResManager.loadKDString("分录第{0}行的物料基本计量单位在转换前后应一致，请修改。", "AdjustBillSubmitValidator_23", "scmc-im-opplugin", i + 1), ErrorLevel.Error);
				}
			}
		}
	}

	/**
	 * 验证序列号转换
	 * @param fullEntity
	 */
	private void validateBySnAdjust(ExtendedDataEntity fullEntity) {
		// Pairs each before row id with the id of its first after row. For a saved bill it then
		// loads the serial numbers recorded for this bill's entries and reports any before row
		// that shares a serial number with its paired after row.
		DynamicObject inventaryAdjustBill = fullEntity.getDataEntity();
		// 此处billentry指基础entry
		DynamicObjectCollection entrys = inventaryAdjustBill.getDynamicObjectCollection("billentry");
		
		// 获取各明细对应关系
		Map<Long, Long> before2AfterIdMap = new LinkedHashMap<>(entrys.size());
		// The map keeps insertion order, so iterating it later visits before rows in entry order
		// and seq follows their row numbers.
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection("afterentity");
			// Several after rows are reported, but the first one is still paired and checked
			// below. A before row without after rows is kept with no pair, so the row numbers below
			// stay in step.
			if(afterEntrys.size()>1) {
				this.addMessage(fullEntity, ResManager.loadKDString("分录第{0}行在非批次物料转换后，不允许有多条。", "AdjustBillSubmitValidator_27", "scmc-im-opplugin", i + 1),
						ErrorLevel.Error);
			}
			Long afterId = afterEntrys.isEmpty() ? null : afterEntrys.get(0).getLong("id");
			before2AfterIdMap.put(entry.getLong("id"), afterId);
		}
		
		// The validator's entity key serves as the bill type filter, together with the bill id, to
		// select this bill's rows from sbs_billsnrelation.
		String billType = this.getEntityKey();
		// An id of 0 returns before any query, but the multiple-after-row messages above have
		// already been added for such a bill.
		Long pkValue = inventaryAdjustBill.getLong("id");
		// 新增
		if (pkValue == 0L) {
			return;
		}
		
		QFilter filter = new QFilter("billtype", "=", billType).and("billid", "=", pkValue);
		DataSet billSNRelations = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"sbs_billsnrelation", "entryid,entryentity.snnumber snnumber", filter.toArray(), "");
		
		// Groups serial numbers by entry id; putIfAbsent creates the set the first time an entry
		// appears, so several relation rows for one entry end up in one set.
		Map<Long, Set<String>> snRelationMap = new HashMap<>(16);
		Iterator<Row> iterator = billSNRelations.iterator();
		while (iterator.hasNext()) {
			Row billSNRelation = iterator.next();
			Long entryId = billSNRelation.getLong("entryid");
			snRelationMap.putIfAbsent(entryId, new HashSet<>());
			snRelationMap.get(entryId).add(billSNRelation.getString("snnumber"));
		}
		// The DataSet is closed after it is fully read; everything needed from it is now in
		// snRelationMap.
		billSNRelations.close();
		
		int seq = 1;
		// 比较转换前后明细的序列号
		for (Entry<Long, Long> idEntry : before2AfterIdMap.entrySet()) {
			Long beforeId = idEntry.getKey();
			Long afterId = idEntry.getValue();
			
			Set<String> beforeSnIds = snRelationMap.get(beforeId);
			Set<String> afterSnIds = snRelationMap.get(afterId);
			// A pair is compared only when both its before id and its after id have serial numbers
			// in the map.
			if (beforeSnIds!=null && afterSnIds!=null) {
				int afterSnSize = afterSnIds.size();
				// addAll grows the after set held in the map. For example, before {A, B} and after
				// {B, C} give afterSnSize 2, and the merged set {A, B, C} has 3 elements, fewer
				// than 2 + 2, so the shared B is reported.
				afterSnIds.addAll(beforeSnIds);
				// 合并后数量少于转换前后数量之和说明存在相同序列号
				if (afterSnIds.size() < beforeSnIds.size() + afterSnSize) {
					this.addErrorMessage(fullEntity, ResManager.loadKDString("转换前物料明细第{0}行与对应转换后物料明细的序列号不能相同。",
							"AdjustBillSubmitValidator_19", "scmc-im-opplugin", seq));
				}
			}
			
			seq++;
		}
	}

}
