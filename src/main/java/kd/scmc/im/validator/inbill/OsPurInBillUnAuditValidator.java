/*
 * Blocks unaudit of a bill when any of its entries already has a record in im_oswfrecord of one
 * fixed write-off type. validate makes two passes over the batch: the first gathers every entry id
 * from all bills and sends a single query for the whole batch, and the second walks the bills
 * again and reports each matched entry. preparePropertys adds the entry seq field, which the
 * second pass puts in the error text.
 */
package kd.scmc.im.validator.inbill;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OsPurInBillUnAuditValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		// Extends the base property set rather than replacing it, so the entry seq is loaded along
		// with whatever the base validator needs.
		Set<String> preparePropertys = super.preparePropertys();
		preparePropertys.add("billentry.seq");
		return preparePropertys;
	}

	@Override
	public void validate() {
		// 验证条目,获取进行验证的分录id
		Set<Long> entryIds = new HashSet<>(16);
		// Ids from every bill go into one set so the record table is queried once per batch, not
		// once per bill.
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject billObj = dataEntity.getDataEntity();
			DynamicObjectCollection entires = billObj.getDynamicObjectCollection("billentry");
			for (DynamicObject entry : entires) {
				Long entryId = entry.getLong("id");
				entryIds.add(entryId);
			}
		}
		// 根据分录id查询指定核销类型的委外核销记录
		Set<Long> hasRecordEntryIds = new HashSet<>(16);
		QFilter recordFilter = new QFilter("entry.billentryid", "in", entryIds);
		// Only records carrying this exact write-off type id count; records of any other type
		// never block unaudit.
		recordFilter.and("writeofftypeid", "=", 1450063878372197376L);
		DynamicObjectCollection records = QueryServiceHelper.query("im_oswfrecord",
				"entry.billid, entry.billentryid", recordFilter.toArray());
		for (DynamicObject record : records) {
			hasRecordEntryIds.add(record.getLong("entry.billentryid"));
		}
		// 查询无结果直接返回
		if (hasRecordEntryIds.isEmpty()) {
			// Skipping the second pass here leaves every bill in the batch without errors.
			return;
		}
		// 查询有结果，增加反审核校验失败提示
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject billObj = dataEntity.getDataEntity();
			DynamicObjectCollection entires = billObj.getDynamicObjectCollection("billentry");
			for (DynamicObject entry : entires) {
				Long entryId = entry.getLong("id");
				// Each matched entry yields its own message, so a bill with two written-off
				// entries gets two errors.
				if (hasRecordEntryIds.contains(entryId)) {
					String tipMsg = ResManager.loadKDString(
							"单号%1$s，第%2$s行分录，已委外核销，不允许反审核。请先反审核委外采购入库单后重试。",
							"IM-E-205863", "scmc-im-opplugin");
					this.addErrorMessage(dataEntity, String.format(tipMsg, dataEntity.getBillNo(), entry.getInt("seq")));
				}
			}
		}
	}
}
