/*
 * Picks the handler class and its steps from the first bill's form id: each param key turns a step
 * on, and its value names the bill field to fill. The list must be non-empty, since get(0) throws
 * otherwise, and all bills are handled as that one form. Initial balance bills (im_initbill) get
 * no handler and yield an empty list, while unlisted forms get the base handler with line type
 * only.
 */
package kd.scmc.im.validator.integration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description EAS集成接口
 */
public class EASIntegrationUnit {

	/**
	 * 
	 * @Description 进行EAS集成参数处理
	 * @param datas
	 *@return 错误信息
	 */
	public static List<String> handle(List<DynamicObject> datas) {
		
		String formId = datas.get(0).getDataEntityType().getName();
		
		List<String> result = new ArrayList<>();
		
		EASIntegrationHandle easIntegrationHandle = null;
		
		Map<String, String> param = new HashMap<>(10);
		switch (formId) {
		case "im_initbill":
			break;
		case "im_purreceivebill":
			param.put("currency", "currency");
			param.put("settleCurrency", "settlecurrency");
			param.put("exRateTable", "exratetable");
			param.put("exChangeRate", "exchangerate");
			param.put("lineType", "linetype");
			param.put("inVoiceBizType", "invoicebiztype");
			
			easIntegrationHandle = new PurReceiveBillIntegrationHandle();
			break;
		case "im_purinbill":
		case "im_ospurinbill":
			param.put("currency", "currency");
			param.put("exRateTable", "exratetable");
			param.put("lineType", "linetype");
			param.put("inv", "inv");
			param.put("outInv", "outInv");

			easIntegrationHandle = new PurInBillIntegrationHandle();
			break;
		case "im_saloutbill":
			param.put("currency", "currency");
			param.put("exRateTable","exratetable");
			param.put("lineType", "linetype");
			param.put("inv", "inv");
			param.put("outInv", "outInv");
			easIntegrationHandle = new SaleOutIntegrationHandle();
			break;
		case "im_transoutbill":
			// Transfer out and in bills write the org currency into settlescurrency through the
			// currency step and set no exchange rate table.
			param.put("currency", "settlescurrency");
			param.put("lineType", "linetype");
			easIntegrationHandle = new EASIntegrationHandle();
			break;
		case "im_transinbill":
			param.put("currency", "settlescurrency");
			param.put("lineType", "linetype");
			easIntegrationHandle = new TransferInBillIntegrationHandle();
			break;
		case "im_transapply":
			param.put("lineType", "linetype");
			easIntegrationHandle = new EASIntegrationHandle();
			break;
		case "im_otherinbill":
		case "im_productinbill":
		case "im_otheroutbill":
			param.put("currency", "settlecurrency");
			param.put("lineType", "linetype");
			easIntegrationHandle = new EASIntegrationHandle();
			break;
		case "im_materialreqoutbill":
		case "im_osmaterialreqoutbill":
			param.put("currency", "settlecurrency");
			param.put("lineType", "linetype");
			param.put("outInv", "outInv");
			easIntegrationHandle = new MaterialReqOutIntegrationHandle();
			break;
		// 其他参数
		default:
			param.put("lineType", "linetype");
			easIntegrationHandle = new EASIntegrationHandle();
			break;

		}
		// 期初单不做处理
		if (easIntegrationHandle != null) {
			result = easIntegrationHandle.handleIntegrationData(datas, param);
		}
		return result;
	}
}
