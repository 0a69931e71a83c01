/*
 * Stops bills whose book date is before an owner's current cost accounting period start, or on or
 * before the owner's accounting close date. On submit, it can instead move the book date past the
 * latest close date. validate first collects every bill's owners, then fetches start and close
 * dates for all of them in one remote call, so getAllOwnerIds must run before getCloseDate. Each
 * bill is then checked owner by owner against these shared maps, and error messages are added to
 * the bill.
 */
package kd.scmc.im.validator.adjustbill;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.CloseDateHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.business.helper.SupplyChainParameterHelper;
import kd.scmc.im.utils.DateUtils;

/**
 * 库存调整单核算期间卡控
 */
public class AdjustBillCalCloseCheckValidator extends AbstractValidator {
	protected static final Log logger = LogFactory.getLog(AdjustBillCalCloseCheckValidator.class);
	// 获取当前传入单据中的所有的货主信息
	private Set<Long> ownerIds = new HashSet<>(16);

	// 获取当前货主的编码和名称
	private Map<Long, String[]> ownerInfo = new HashMap<>(16);

	// 根据货主id获取核算当前期间的开始日期
	private Map<Long, Object[]> startDateMap = new HashMap<>(16);
	// 根据货主id获取核算关账日期
	private Map<Long, Object[]> closeDateMap = new HashMap<>(16);

	// 获得当前单据对应的货主Id
	private Map<Long, Set<Long>> billOwners = new HashMap<>(16);

	@Override
	public void validate() {
		try (TraceSpan span = Tracer.create("AdjustBillCalCloseCheckValidator", "validate");) {
			if (!MetaDataHelper.isBizAppExistCal()) {// 核算模块是否部署
				return;
			}
			// Date moving is only considered for the submit operation.
			boolean updateEnable = "submit".equals(this.getOperateKey());
			// 获得当前单据对应的货主,供getCloseDate查询使用
			getAllOwnerIds();
			// 获取货主对应的核算开始日期和关账日期
			getCloseDate();
			// With submit, the first flag makes the close date check move the book date instead of
			// failing; the second also copies the moved date into biztime.
			boolean closeNextDayEnable = SupplyChainParameterHelper.getEnableScmParam("INV0008");
			boolean dateEqualsEnable = SupplyChainParameterHelper.getEnableScmParam("INV0004");

			for (ExtendedDataEntity entity : dataEntities) {
				DynamicObject invBill = entity.getDataEntity();
				// For operations other than unaudit and unsubmit, CloseDateHelper.initBookDate
				// runs first, so the checks read the date it sets.
				if (!"unaudit".equals(this.getOperateKey()) && !"unsubmit".equals(this.getOperateKey()))
					CloseDateHelper.initBookDate(this.entityKey, invBill);
				Date bookDate = invBill.getDate("bookdate");
				// The date is truncated to the start of the day so that time of day never affects
				// comparisons with period dates. A bill without a book date is not checked.
				bookDate = DateUtils.getDayStartTime(bookDate);
				if (bookDate == null)
					continue;
				// Each bill is checked against its own owners.
				for (Long id : billOwners.get((Long) entity.getBillPkId())) {
					// 记账日期早于核算当前期间开始日期
					if (!startDateMap.isEmpty()) {
						// An owner missing from the map yields null, which isBeforeStartDate
						// ignores.
						Object[] startDateValues = startDateMap.get(id);
						isBeforeStartDate(entity, bookDate, startDateValues);
					}
					// 记账日期不晚于核算关账日期
					if (!closeDateMap.isEmpty()) {
						// Here updateDate replaces the close date check, so no close date error is
						// raised. It runs once per owner, but only the first call can change the
						// date, because afterwards the book date is past the latest close date.
						if (closeNextDayEnable && updateEnable) {
							updateDate(entity, dateEqualsEnable);
							continue;
						}
						Object[] closeDateValues = closeDateMap.get(id);
						isAfterCloseDate(entity, bookDate, closeDateValues, id);
					}
				}
			}
		}
	}

	/**
	 * Picks the latest non-null close date among the bill's owners; when it is on or after the
	 * book date, the book date becomes the next day. For example, close dates on days 10 and 20 of
	 * a month with a book date of day 15 give day 21.
	 */
	private void updateDate(ExtendedDataEntity entity, boolean dateEqualsEnable) {
		Set<Long> owners = this.billOwners.get((Long) entity.getBillPkId());
		Date lastCloseDate = null;
		for (Long owner : owners) {
			Object[] objects = this.closeDateMap.get(owner);
			if (objects == null)
				continue;
			Date closeDate = (Date) objects[0];
			if (closeDate == null)
				continue;
			if (lastCloseDate != null && closeDate.compareTo(lastCloseDate) <= 0)
				continue;
			lastCloseDate = closeDate;
		}
		Date bookDate = (Date) entity.getValue("bookdate");
		// 关账日期>=单据记账日期,修改单据记账日期 > 关账日期
		if (bookDate != null && lastCloseDate != null && lastCloseDate.compareTo(bookDate) >= 0) {
			Date time = DateUtils.addOneDay(lastCloseDate);
			entity.setValue("bookdate", time);
			if (dateEqualsEnable)
				entity.setValue("biztime", time);
		}
	}

	/**
	 * 获取核算的关账日期和开始日期
	 */
	private void getCloseDate() {
		// The service returns startDate and closeDate maps keyed by owner id, and these replace
		// the field maps wholesale.
		try {
			@SuppressWarnings("unchecked")
			Map<String, Map<Long, Object[]>> ownerCloseDate = (Map<String, Map<Long, Object[]>>) DispatchServiceHelper
					.invokeBizService("fi", "cal", "CalCloseService", "getOwnerCloseDate", new Object[] { ownerIds });
			startDateMap = ownerCloseDate.get("startDate");
			closeDateMap = ownerCloseDate.get("closeDate");
		} catch (Exception e) {
			// Any failure is logged and turned into a business exception that stops validation.
			logger.error(e);
			throw new KDBizException(
					ResManager.loadKDString("获取存货核算配置失败，请稍后再试或联系管理员。", "CloseDateHelper_6", "scmc-im-business", new Object[0]));
		}
	}

	/**
	 * 获取所有单据货主,最终结果是一张单据对应多个货主
	 */
	private void getAllOwnerIds() {
		// 获取单据的货主-一张单据对应多个货主
		for (ExtendedDataEntity entity : dataEntities) {
			DynamicObject invBill = entity.getDataEntity();
			DynamicObjectCollection invBillEntryList = invBill
					.getDynamicObjectCollection("billentry");
			Set<Long> owners = new HashSet<>();
			// Entries without an owner are skipped; a bill with none gets an empty set and no
			// period checks.
			for (DynamicObject entry : invBillEntryList) {
				DynamicObject owner = entry.getDynamicObject("owner");
				if (owner != null) {
					long ownerId = owner.getLong("id");
					String ownerNum = owner.getString("number");
					String ownerName = owner.getString("name");
					// 一张单据对应多个货主
					ownerIds.add(ownerId);
					// Stored as number and name for the error message.
					ownerInfo.put(ownerId, new String[] {ownerNum, ownerName});
					owners.add(ownerId);
				}
			}
			this.billOwners.put((Long) entity.getBillPkId(), owners);
		}
	}

	/**
	 * 判断记账日期是否早于核算当前期间的开始日期
	 */
	private void isBeforeStartDate(ExtendedDataEntity entity, Date bookDate, Object[] startDateValues) {
		// Element 0 is the period start date; elements 1 and 2 appear in the message as the cost
		// account's code and name.
		if (startDateValues == null || startDateValues.length <= 0)
			return;
		Date startDate = (Date) startDateValues[0];
		// A book date equal to the start date passes; only earlier dates fail.
		if (bookDate.compareTo(startDate) < 0) {
			if (logger.isDebugEnabled())
				logger.debug(String.format(
						"当前计算后记账日期【%1s】小于存货核算成本账簿编码【%2s】名称【%3s】的核算当前期间的开始日期【%4s】",
						new Object[] { DateUtils.getDateString(bookDate), startDateValues[1], startDateValues[2],
								DateUtils.getDateString(startDate) }));
			addErrorMessage(entity, String.format(ResManager.loadKDString(
					"当前计算后记账日期“%1s”小于存货核算成本账簿（编码“%2s”，名称“%3s”）的核算当前期间的开始日期“%4s”。",
					"AdjustBillCalCloseCheckValidator_4", "scmc-im-opplugin", new Object[0]),
					new Object[] { DateUtils.getDateString(bookDate), startDateValues[1], startDateValues[2],
							DateUtils.getDateString(startDate) }));
		}
	}

	/**
	 * 判断记账日期是否不晚于核算关账日期
	 */
	private void isAfterCloseDate(ExtendedDataEntity entity, Date bookDate, Object[] closeDateValues, Long ownerId) {
		if (closeDateValues == null || closeDateValues.length <= 0)
			return;
		Date closeDate = (Date) closeDateValues[0];
		// The close day itself fails too, not only earlier dates. An owner that has not been
		// closed yet has no close date and passes.
		if (closeDate != null && bookDate.compareTo(closeDate) <= 0) {
			// The owner number and name come from getAllOwnerIds, and getOperationName fills in
			// the operation in the message.
			String[] ownerNumName = this.ownerInfo.get(ownerId);
			if (logger.isDebugEnabled())
				logger.debug(String.format(
						"当前计算后记账日期【%1$s】小于等于货主编码【%2$s】名称【%3$s】的核算关账日期【%4$s】，不能%5$s当前及以前记账日期单据。",
						new Object[] { DateUtils.getDateString(bookDate), ownerNumName[0], ownerNumName[1],
								DateUtils.getDateString(closeDate), getOperationName() }));
			addErrorMessage(entity,
					String.format(ResManager.loadKDString(
							"当前计算后记账日期“%1$s”小于等于货主（编码“%2$s”，名称“%3$s”）的核算关账日期“%4$s”，不能%5$s当前及以前记账日期单据，请先修改记账日期或者先反关账再进行操作。",
							"AdjustBillCalCloseCheckValidator_2", "scmc-im-opplugin", new Object[0]),
							new Object[] { DateUtils.getDateString(bookDate), ownerNumName[0], ownerNumName[1],
									DateUtils.getDateString(closeDate), getOperationName() }));
		}
	}
}
