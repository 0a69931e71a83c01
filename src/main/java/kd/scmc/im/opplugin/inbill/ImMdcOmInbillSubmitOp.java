/*
 * Submit plugin for an inbound bill: it asks for four price and tax amount fields (taxpayer type
 * and local-currency amounts) to be loaded and registers PurInBillPriceTaxValidator on the submit
 * operation.
 */
package kd.scmc.im.opplugin.inbill;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scmc.im.validator.inbill.PurInBillPriceTaxValidator;

/**
 * 描述：入库单提交操作插件，校验价税
 */
public class ImMdcOmInbillSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("taxpayertype");// 纳税人类型
        e.getFieldKeys().add("curamountandtax");// 折本含税额
        e.getFieldKeys().add("curdeductibleamt");// 折本可抵额
        e.getFieldKeys().add("intercostamt");// 折本运保额
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PurInBillPriceTaxValidator());
    }

}
