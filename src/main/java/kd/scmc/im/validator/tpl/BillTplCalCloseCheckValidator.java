/*
 * Checks inventory bills against their owners' inventory-costing dates during a bill operation,
 * but only when the costing application is present. validate first gathers each bill's owners from
 * its entries into shared maps. It then fetches every owner's cost-book start date, close date and
 * initialisation state in one service call, so the gathering must run first. Initial stock bills
 * also get checks on owner initialisation and on entry stock-in dates. Each bill's book date is
 * then compared with its own owners' start and close dates, or, on submit, moved past the latest
 * close date when both parameters allow it.
 */
package kd.scmc.im.validator.tpl;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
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
 * 公共单据操作的核算关账校验，包括：
 * 1）校验当前单据的计算记账日期不小于货主成本账簿的核算开始日期，
 * 2）校验当前单据的计算记账日期大于货主的关账日期
 * 注意：
 *    分录货主为空时，跳过校验
 */
public class BillTplCalCloseCheckValidator extends AbstractValidator {
	
	protected static final Log logger = LogFactory.getLog(BillTplCalCloseCheckValidator.class);
	
	//当前单据所有的货主
	private Set<Long> ownerIds = new HashSet<Long>(16);
	//货主编码+名称
	private Map<Long, String[]> ownerInfo = new HashMap<Long, String[]>(16);
	//货主核算开始日期（可能多个货主）
	private Map<Long, Object[]> startDateMap = new HashMap<Long, Object[]>(16);
	//货主关账日期（可能多个货主）
	private Map<Long, Object[]> closeDateMap = new HashMap<Long, Object[]>(16);
	//key是单据id,value货主id集合
	private Map<Long, Set<Long>> billOwners = new HashMap<Long, Set<Long>>(16);
	//已初始化的货主，key是货主id
	private Map<Long, Object[]> hasInitMap = new HashMap<Long, Object[]>(16);
	
	@Override
	public void validate() {
		try(TraceSpan span = Tracer.create("BillTplCalCloseCheckValidator", "validate")){
		
			if(!MetaDataHelper.isBizAppExistCal()){
				return;
			}
			
			// Only the submit operation may move book dates forward through updateDate; every
			// other operation gets the plain close-date check.
			boolean updateEnable = "submit".equals(getOperateKey());
			//获取所有单据分录中的货主信息
			getAllOwnerIds();
			//获取货主关账日期
			getCloseDate();
			//初始库存单：校验分录中的货主是否已初始化
			String entityName = this.getValidateContext().getBillEntityType().getName();
			// Initial stock bills get two extra checks. Once the owner-initialisation check has
			// recorded any error, the validator returns before the stock-in date check and before
			// every per-bill date check.
			if("im_initbill".equals(entityName)) {
				checkOwnerInit();
				ValidateResult validateResult = this.getValidateResult();
				List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
				if(!allErrorInfo.isEmpty()){
					return;
				}
				
				//校验入库日期
				checkStockInDate();
			}
			
			//是否关账记账到次日后才操作日期相关字段
			boolean closeNextDayEnable = SupplyChainParameterHelper.getEnableScmParam("INV0008");
			//供应链参数 INV0004：业务日期随记账日期一同更新
			boolean dateEqualsEnable = SupplyChainParameterHelper.getEnableScmParam("INV0004");
			//进行逐单据校验
			for (ExtendedDataEntity entity : dataEntities) {

				DynamicObject invBill = entity.getDataEntity();
				
				if (invBill == null || isSkip(invBill)) {
					continue;
				}
				
				//修改记账日期
				if(!"unaudit".equals(getOperateKey()) && !"unsubmit".equals(getOperateKey())) {
					// Recomputes the book date before it is read below, except for unaudit and
					// unsubmit, which keep the stored date.
					CloseDateHelper.initBookDate(this.entityKey, invBill);
				}
				
				// 获取单据记账日期
				Date date = invBill.getDate("bookdate");
				// Truncating to the start of the day makes the comparisons with the start and
				// close dates work per day, not per instant. A bill without a book date is not
				// checked; the others still are.
				date = DateUtils.getDayStartTime(date);
				if (date == null) {
					continue;
				}
				
				// Each bill is checked against the dates of its own owners.
				for (Long id : billOwners.getOrDefault((Long) entity.getBillPkId(), Collections.<Long>emptySet())) {
					//成本账簿开始核算日期
					if (!this.startDateMap.isEmpty()) {
						Object[] startDateValues = this.startDateMap.get(id);
						isBeforeStartDate(entity, date, startDateValues);
					}
					
					//成本核算账簿关账日期
					if (!this.closeDateMap.isEmpty()) {
						// With both parameters on, a submitted bill is not rejected for its close
						// date; updateDate moves its book date instead. The call repeats for each
						// owner but looks at all of the bill's owners each time, so after the
						// first move the later calls find the date already past the close date.
						if(closeNextDayEnable && updateEnable) {
							updateDate(entity, dateEqualsEnable);
						}else {
							Object[] closeDateValues = this.closeDateMap.get(id);		
							isAfterCloseDate(entity, date, closeDateValues, id);
						}
					}
				}
			}
		}
	}
	
	/**
	 * 关账记账到次日后才操作日期相关字段更新单据时间 
	 * @param entity
	 * @property bookdate 记账日期
	 * @property biztime 业务日期
	 * @param dateEqualsEnable boolean值，参数
	 */
	private void updateDate(ExtendedDataEntity entity, boolean dateEqualsEnable) {
		//单据的所有货主
		Set<Long> owners = this.billOwners.get((Long) entity.getBillPkId());
		// Finds the latest close date among the bill's owners, ignoring owners with no entry or a
		// null close date. Example: owners closed on day 10 and day 12 give day 12.
		Date latestCloseDate = null;
		for(Long owner : owners) {
			Object[] closeDateValues = this.closeDateMap.get(owner);
			if(closeDateValues == null) {
				continue;
			}
			Date closeDate = (Date) closeDateValues[0];
			//求出单据货主最晚的关账日期
			if((closeDate != null) && (latestCloseDate==null || closeDate.compareTo(latestCloseDate) > 0)) {
				latestCloseDate = closeDate;
			}
		}
		Date bookDate = (Date) entity.getValue("bookdate");
		// Only a book date on or before that latest close date is moved, to the following day. A
		// book date on day 12 becomes day 13, while day 14 is left as it is. With no close date at
		// all nothing changes.
		if((bookDate!=null) && (latestCloseDate!=null) && (latestCloseDate.compareTo(bookDate) >= 0)) {
			//取日期的次日
			Date time = DateUtils.addOneDay(latestCloseDate);
			//设置记账日期
			entity.setValue("bookdate", time);
			if (dateEqualsEnable) {
				// 业务日期与记账日期保持一致
				entity.setValue("biztime", time);
			}
		}
	}

	/**
	 * Bills whose type has an isinitbill field set to true are left out of owner gathering and
	 * date checks. Types without the field are never skipped.
	 */
	private boolean isSkip(DynamicObject invBill) {
		boolean isExist = MetaDataHelper.isExistField(invBill.getDataEntityType(), "isinitbill");
		if(isExist && invBill.getBoolean("isinitbill")){
			return true;
		}
		return false;
	}

	/**
	 * 校验分录中的货主是否已在存货核算模块结束初始化
	 */
	private void checkOwnerInit() {
		// Without initialisation data from the costing service there is nothing to check.
		if (this.hasInitMap == null || this.hasInitMap.isEmpty()){
			return;
		}
		
		//已初始化的货主
		Set<Long> initOwners = this.hasInitMap.keySet();
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			//循环检查单据分录货主
			for (DynamicObject entry : entrys) {
				DynamicObject owner = entry.getDynamicObject("owner");
				if (owner == null) {
					continue;
				}
				Long ownerId = owner.getLong("id");
				// One error is added per entry whose owner has finished initialisation, so an
				// owner repeated on several entries yields repeated messages.
				if(!initOwners.contains(ownerId)) {
					//货主未初始化跳过
					continue;
				}
				String ownerName = owner.getString("name");
				addErrorMessage(dataEntity, String.format(ResManager.loadKDString("入库货主“%s”在存货核算模块已结束初始化，不允许录入初始库存单。",
						"BillTplCalCloseCheckValidator_1", "scmc-im-opplugin", new Object[0]), ownerName));
			}
		}
	}

	private void checkStockInDate() {
		// Without start dates no stock-in date can be compared.
		if (this.startDateMap == null || this.startDateMap.isEmpty()) {
			return;
		}
		Date stockInDate;
		Date startDate;
		Object[] startDateValues;
		String errMsg;
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			for (int i=0;i<entrys.size();i++) {
				DynamicObject entry = entrys.get(i);
				stockInDate = entry.getDate("stockindate");
				DynamicObject owner = entry.getDynamicObject("owner");
				// Entries lacking a stock-in date or an owner are not checked.
				if (null == stockInDate || null == owner) {
					continue;
				}
				//获取货主核算日期
				long ownerId = owner.getLong("id");
				 startDateValues = this.startDateMap.get(ownerId);
				if (startDateValues != null && startDateValues.length > 0) {
					startDate = (Date) startDateValues[0];
					// A stock-in date on or after the cost book's start date is rejected. The row
					// number in the message is one-based, so the first entry reports row 1.
					if(stockInDate.compareTo(startDate) >= 0){
						errMsg = String.format(ResManager.loadKDString("分录第%1s行，当前计算后入库日期“%2s”大于等于存货核算成本账簿（编码“%3s”，名称“%4s”）的核算当前期间的开始日期“%5s”。", 
									"BillTplCalCloseCheckValidator_0", "scmc-im-opplugin", new Object[0]),
									i+1,DateUtils.getDateString(stockInDate),startDateValues[1],startDateValues[2],
									DateUtils.getDateString(startDate));
						addErrorMessage(dataEntity, errMsg);
					}
				}
			}
		}
	}
	
	/**
	 * 获取所有单据分录中的货主信息
	 */
	private void getAllOwnerIds() {
		// Transfer bills choose owners by the inventory scheme's update flags. A transfer-in bill
		// uses owner for the in side and transitowner for the out side; a transfer-out bill uses
		// transitowner for the in side and outowner for the out side. A bill without a scheme gets
		// no billOwners entry and is checked against no owner.
		if ("im_transinbill".equals(entityKey) || "im_transoutbill".equals(entityKey)) {
			for (ExtendedDataEntity entity : dataEntities) {

				DynamicObject invBill = entity.getDataEntity();

				if (null == invBill || isSkip(invBill)) {
					continue;
				}

				DynamicObject invScheme = invBill.getDynamicObject("invscheme");
				if (invScheme != null) {
					boolean isInUpd = invScheme.getBoolean("isinupdate");
					boolean isOutUpd = invScheme.getBoolean("isoutupdate");

					DynamicObjectCollection invBillEntryList = invBill.getDynamicObjectCollection("billentry");
					// 单据分录的货主id集合
					Set<Long> owners = new HashSet<>();
					for (DynamicObject entry : invBillEntryList) {
						if (isInUpd) {
							DynamicObject owner = null;
							if ("im_transinbill".equals(entityKey)) {
								owner = entry.getDynamicObject("owner");
							} else {
								owner = entry.getDynamicObject("transitowner");
							}
							if (owner != null) {
								long ownerId = owner.getLong("id");
								String ownerNum = owner.getString("number");
								String ownerName = owner.getString("name");
								this.ownerIds.add(ownerId);
								// ownerInfo keeps the number and name used in the close-date
								// message; an owner seen again simply overwrites its own entry.
								this.ownerInfo.put(ownerId, new String[] {ownerNum, ownerName});
								owners.add(ownerId);
							}

						}
						if (isOutUpd) {

							DynamicObject owner = null;
							if ("im_transinbill".equals(entityKey)) {
								owner = entry.getDynamicObject("transitowner");
							} else {
								owner = entry.getDynamicObject("outowner");
							}
							if (owner != null) {
								long ownerId = owner.getLong("id");
								String ownerNum = owner.getString("number");
								String ownerName = owner.getString("name");
								this.ownerIds.add(ownerId);
								this.ownerInfo.put(ownerId, new String[] {ownerNum, ownerName});
								owners.add(ownerId);
							}
						}
					}
					// Keyed by the bill's primary key so validate checks each bill only against
					// its own owners.
					this.billOwners.put((Long) entity.getBillPkId(), owners);
				}
			}
		}else{	
			// Other bills collect both the entry owner and, where present, the out owner, so a
			// bill is checked against both sides.
			for (ExtendedDataEntity entity : dataEntities) {
	
				DynamicObject invBill = entity.getDataEntity();
				
				if (null == invBill || isSkip(invBill)) {
					continue;
				}
				
				DynamicObjectCollection invBillEntryList = invBill.getDynamicObjectCollection("billentry");
				//单据分录的货主id集合
			    Set<Long> owners = new HashSet<>();
				for (DynamicObject entry : invBillEntryList) {
					DynamicObject owner = entry.getDynamicObject("owner");
					if (owner != null) {
						long ownerId = owner.getLong("id");
						String ownerNum = owner.getString("number");
						String ownerName = owner.getString("name");
						this.ownerIds.add(ownerId);
						this.ownerInfo.put(ownerId, new String[] {ownerNum, ownerName});
						owners.add(ownerId);
					}
					
					//位置调整单没有调出货主
					if(!"im_locationtransfer".equals(entityKey) && (entry.getDynamicObject("outowner") != null)) {
						DynamicObject outOwner = entry.getDynamicObject("outowner");
						long outOwnerId = outOwner.getLong("id");
						String outOwnerNum = outOwner.getString("number");
						String outOwnerName = outOwner.getString("name");
						this.ownerIds.add(outOwnerId);
						this.ownerInfo.put(outOwnerId, new String[] {outOwnerNum, outOwnerName});
						owners.add(outOwnerId);
					}
					
				}
				this.billOwners.put((Long) entity.getBillPkId(), owners);
			}
		}
		
	}
	
	/**
	 * 获取货主关账日期
	 */
	@SuppressWarnings("unchecked")
	private void getCloseDate() {
		try {
			// One remote call covers all owners of all bills. The three maps are read from the
			// result under the keys startDate, closeDate and hasInit, each keyed by owner id.
			Map<String, Map<Long, Object[]>> ownerCloseDate = (Map<String, Map<Long, Object[]>>) DispatchServiceHelper
					.invokeBizService("fi", "cal", "CalCloseService", "getOwnerCloseDate", new Object[] { this.ownerIds });

			//货主-核算开始日期
			this.startDateMap = ownerCloseDate.get("startDate");
			//货主-关账日期
			this.closeDateMap = ownerCloseDate.get("closeDate");
			this.hasInitMap = ownerCloseDate.get("hasInit");
		} catch (Exception e) {
			// Any failure in the call or in reading its result is logged and turned into a
			// business error, so the operation stops instead of running without the checks.
			logger.error(e);
			throw new KDBizException(ResManager.loadKDString("获取存货核算配置失败，请稍后再试或联系管理员。", "CloseDateHelper_6", "scmc-im-business", new Object[0]));
		}
	}
	
	/**
	 * 校验单据记账日期小于核算开始日期
	 * @param entity
	 * @param bookDate
	 * @param startDateValues startDate, 编码, 名称
	 */
	private void isBeforeStartDate(ExtendedDataEntity entity, Date bookDate, Object[] startDateValues) {
		// An owner without a start date entry passes. Ordinary bills fail when the book date is
		// before the start date. Initial stock bills fail when the book date is on or after it.
		if (startDateValues != null && startDateValues.length > 0) {
			Date startDate = (Date) startDateValues[0];
			String entityName = this.getValidateContext().getBillEntityType().getName();
			String errMsg;
			if (bookDate.compareTo(startDate) < 0 && !"im_initbill".equals(entityName)) {// 大于等于开始日期才算成功
				errMsg = String.format(ResManager.loadKDString("当前计算后记账日期“%1s”小于存货核算成本账簿（编码“%2s”，名称“%3s”）的核算当前期间的开始日期“%4s”。", "BillTplCalCloseCheckValidator_2", "scmc-im-opplugin", new Object[0]),
								DateUtils.getDateString(bookDate), startDateValues[1], startDateValues[2], DateUtils.getDateString(startDate));
				addErrorMessage(entity, errMsg);
			} else if (bookDate.compareTo(startDate) >= 0 && "im_initbill".equals(entityName)){
				errMsg = String.format(ResManager.loadKDString("当前计算后记账日期“%1s”大于等于存货核算成本账簿（编码“%2s”，名称“%3s”）的核算当前期间的开始日期“%4s”。", "BillTplCalCloseCheckValidator_3", "scmc-im-opplugin", new Object[0]),
						DateUtils.getDateString(bookDate), startDateValues[1], startDateValues[2], DateUtils.getDateString(startDate));
				addErrorMessage(entity, errMsg);
			}
			
		}
	}
	
	/**
	 * 校验单据记账日期大于核算关账日期
	 * @param entity
	 * @param bookDate
	 * @param closeDateValues closeDate, ...
	 */
	private void isAfterCloseDate(ExtendedDataEntity entity, Date bookDate, Object[] closeDateValues, Long ownerId) {
		if (closeDateValues != null && closeDateValues.length > 0) {
			Date closeDate = (Date) closeDateValues[0];
			// A book date equal to the close date is also rejected, because the closed day itself
			// is locked.
			// An owner that has not been closed yet has no close date and passes.
			if (closeDate != null && bookDate.compareTo(closeDate) <= 0) {
				// The stored value holds the number and the name.
				String[] ownerNumName = this.ownerInfo.get(ownerId);
				// The owner's number and name are always found here, because getAllOwnerIds fills
				// ownerInfo for every id it puts into billOwners. The last placeholder takes the
				// name of the current operation.
				String errMsg = String.format(ResManager.loadKDString("当前计算后记账日期“%1$s”小于等于货主（编码“%2$s”，名称“%3$s”）的核算关账日期“%4$s”，不能%5$s当前及以前记账日期单据，请先修改记账日期或者先反关账再进行操作。", 
						"BillTplCalCloseCheckValidator_4", "scmc-im-opplugin",
						new Object[0]), DateUtils.getDateString(bookDate), ownerNumName[0], ownerNumName[1], DateUtils.getDateString(closeDate),
						getOperationName());
				addErrorMessage(entity, errMsg);
			}
		}
	}
}
