/*
 * Validates material requisition bills row by row and per header. Each entity goes through four
 * checks in order: the lot number, the org time zone, the shelf-life dates, then the VMI owner
 * type. Every failure is recorded as a message on the entity, and none of the checks stops the
 * others. preparePropertys adds the extra fields these checks read. The lot-number check also
 * writes trimmed lot numbers back onto the rows.
 */
package kd.scmc.im.validator.outbill;

import java.util.Date;
import java.util.Set;
import java.util.TimeZone;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.inte.api.IInteService;
import kd.bos.service.ServiceFactory;
import kd.scmc.im.utils.IMStringUtils;

/**
 * 领料单：批号、保质期、业务时间及VMI货主类型校验
 */
public class MaterialReqDateValidator extends AbstractValidator {

	/**
	 * Fetched once per validator instance and used only by getSysTimezone.
	 */
	private IInteService service = ServiceFactory.getService(IInteService.class);

	@Override
	public Set<String> preparePropertys() {
		// Adds the fields the checks below read, so they are loaded with the bills.
		Set<String> set = super.preparePropertys();
		set.add("lotnumber");
		set.add("producedate");
		set.add("expirydate");
		set.add("supplyownertype");
		return set;
	}

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			lotNumValidator(dataEntity);
			checkBizTime(dataEntity);
			shelfLifeDateValidator(dataEntity);
			checkSupplierOwnerType(dataEntity);
		}
	}

	/**
	 * VMI业务类型创建单据时校验
	 */
	private void checkSupplierOwnerType(ExtendedDataEntity dataEntity) {
		DynamicObject billEntity = dataEntity.getDataEntity();
		DynamicObject bizType = billEntity.getDynamicObject("biztype");
		// Applies only when a business type is set and its domain is "6". Any owner type other
		// than bd_supplier then adds one Error message.
		if (bizType != null && "6".equals(bizType.get("domain"))){
			String supplyOwnerType = billEntity.getString("supplyownertype");
			if (!"bd_supplier".equals(supplyOwnerType)) {
				String msg = ResManager.loadKDString("VMI业务类型仅能领用货主为供应商的库存，请修改业务类型或货主类型。",
						"MaterialReqDateValidator_4", "scmc-im-opplugin", new Object[0]);
				addMessage(dataEntity, msg, ErrorLevel.Error);
			}
		}
	}

	private void lotNumValidator(ExtendedDataEntity dataEntity) {
		DynamicObject billEntity = dataEntity.getDataEntity();
		DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
		for (DynamicObject row : col) {
			String lotNum = row.getString("lotnumber");
			if (row.getBoolean("material.enablelot")) {
				// 给批号去首尾空格
				lotNum = lotNum.replaceAll("　", " ").trim();
				if (!StringUtils.isEmpty(lotNum)) {
					row.set("lotnumber", lotNum);
				}
			} else {
				// 如果物料没开启批号管理，批号就不能有值
				lotNum = lotNum.replaceAll("　", " ").trim();
				if (!StringUtils.isEmpty(lotNum)) {
					String msg = ResManager.loadKDString("第%s行物料未开启批号管理，批号不允许有值。",
							"MaterialReqDateValidator_2", "scmc-im-opplugin", new Object[0]);
					addMessage(dataEntity, String.format(msg, row.getInt("seq")), ErrorLevel.Error);
				}
			}
		}
	}
	
	private void shelfLifeDateValidator(ExtendedDataEntity dataEntity) {
		DynamicObject billEntity = dataEntity.getDataEntity();
		DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
		int count = 0;
		for (DynamicObject row : col) {
			Date produceDate = row.getDate("producedate");
			Date expiryDate = row.getDate("expirydate");
			
			DynamicObject materialInvInfo = row.getDynamicObject("material");
			if (materialInvInfo == null) {
				continue;
			}
			
			// Rows whose material uses shelf-life management, or that have no material, are
			// skipped. So are rows where both dates are empty. One date set is enough to fail.
			if (materialInvInfo.getBoolean("enableshelflifemgr")) {
				continue;
			}

			if (produceDate == null && expiryDate == null) {
				continue;
			}
			
			String msg = ResManager.loadKDString("第%s行物料未开启保质期管理，“生产日期”和“到期日期”不允许有值。", "MaterialReqDateValidator_3", "scmc-im-opplugin", new Object[0]);
			addMessage(dataEntity, String.format(msg, row.getInt("seq")), ErrorLevel.Error);
			
			// After 1000 row errors on one bill, a summary message is added and the remaining rows
			// are not checked.
			if (++ count >= 1000) {
				addMessage(dataEntity, ResManager.loadKDString("失败信息过多，无法展示，建议先处理现在的失败原因。", "MaterialReqDateValidator_5", "scmc-im-opplugin", new Object[0]));
				break;
			}
		}
	}

	/**
	 * 业务时间校验
	 */
	private void checkBizTime(ExtendedDataEntity dataEntity) {
		// The biztime field's display name is used as the prefix of the message.
		LocaleString bizTimeName = dataEntity.getDataEntity().getDynamicObjectType().getProperty("biztime")
				.getDisplayName();
		DynamicObject org = dataEntity.getDataEntity().getDynamicObject("org");
		TimeZone orgZone = this.getOrgZone(org);
		if (orgZone == null) {
			this.addMessage(dataEntity,
					IMStringUtils.append(bizTimeName.getLocaleValue(),
							new Object[] {ResManager.loadKDString("获取“组织时区”和“系统时区”有误，请联系管理员。",
									"MaterialReqDateValidator_0", "scmc-im-opplugin", new Object[0])}),
					ErrorLevel.FatalError);
		}
	}

	/**
	 * Uses the org's own time zone if it has one, and otherwise the system time zone.
	 */
	private TimeZone getOrgZone(DynamicObject org) {
		TimeZone timeZone = null;
		DynamicObject timezone = org.getDynamicObject("timezone");
		if (timezone == null) {
			timeZone = getSysTimezone();
		} else {
			String timeArea = timezone.getString("number");
			// TimeZone.getTimeZone returns GMT for an unrecognized ID instead of null.
			timeZone = TimeZone.getTimeZone(timeArea);
		}
		return timeZone;
	}

	private TimeZone getSysTimezone() {
		DynamicObject sysTimezoneMeta = service.getSysTimezone();
		String timeArea = sysTimezoneMeta.getString("number");
		return TimeZone.getTimeZone(timeArea);
	}
}
