/*
 * Fills in missing values on location-transfer bills when they are saved. Before loading, it asks
 * the operation to load the fields it needs. It registers an import validator and a template
 * validator for "save". Inside the transaction, it walks every bill and copies the business time
 * into an empty book date. For bills created by type "1" or "3", it also fills each row's master
 * reference and an empty settlement currency taken from the org. The whole transaction step runs
 * inside a trace span.
 */
package kd.scmc.im.opplugin.location;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.validator.improt.BillTplImprotValidator;
import kd.scmc.im.validator.plugin.BillTplBaseValidatorPlugin;
import kd.scmc.im.validator.plugin.TransFormBillValidatorPlugin;

/**
 * @description 货位调整暂存操作插件
 */
public class LocationTransferSaveOP extends AbstractOperationServicePlugIn
{
    /**
     * 获取需要加载的字段
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e)
    {
        super.onPreparePropertys(e);
        // These keys are the fields the transaction step reads or writes below; listing them here
        // asks the operation to load them along with the bills.
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("materialmasterid");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("settlescurrency");
    }

    /**
     * 注册校验器
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e)
    {
        super.onAddValidators(e);
        e.getValidators().add(new BillTplImprotValidator());
        // The template validator is built from the event, the action name "save" and this bill's
        // entity name, and validate() is called right here during registration instead of being
        // added to the validator list.
        BillTplBaseValidatorPlugin tplValidator = new TransFormBillValidatorPlugin(e, "save", this.billEntityType.getName());
        tplValidator.validate();
    }

    /**
     * 根据校验,将数据赋值
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e)
    {

        // The span is closed in the finally block on both paths; when the body throws, an error
        // from closing is attached as suppressed so the original exception is still the one
        // rethrown.
        TraceSpan ts = Tracer.create("LocationTransferSaveOP", "beginOperationTransaction");
        Throwable failure = null;
        try
        {
            super.beginOperationTransaction(e);

            DynamicObject[] dataEntities = e.getDataEntities();

            // An empty batch returns at once, and the finally block still closes the span; this
            // also guarantees dataEntities[0] exists below.
            if (dataEntities.length == 0)
                return;

            // 单据表类型
            MainEntityType dataEntityType = (MainEntityType) dataEntities[0].getDataEntityType();
            // The property is looked up once from the first bill's type and reused for every bill
            // in the batch; if it is null, that type has no book date and the copy is skipped.
            IDataEntityProperty bookDateProp = dataEntityType.findProperty("bookdate"); // 账簿日期
            for (DynamicObject dataEntity : dataEntities)
            {
                String billCreType = dataEntity.getString("billcretype");// 创建来源
                // 账簿日期=单据日期
                if (null != bookDateProp)
                {
                    updateBookDate(dataEntity, bookDateProp);
                }


                // 创建来源：1.导入2.接口集成3.前端录入
                if ("1".equals(billCreType) || "3".equals(billCreType))
                {
                    // 货物名称
                    DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("billentry");
                    // Each row with a material gets that material's "masterid" object as its
                    // master reference; rows without a material keep whatever value they had.
                    for( DynamicObject entry : entrys )
                    {
                        // 补充货物名称
                        DynamicObject material = entry.getDynamicObject("material");
                        if( material != null )
                            entry.set("materialmasterid", material.getDynamicObject("masterid"));

                    }
                    // 结算币别为空时取组织对应的币别
                    DynamicObject settleCurreny =  dataEntity.getDynamicObject("settlescurrency");
                    // Only an empty currency is replaced; a currency already on the bill is kept.
                    if( settleCurreny == null )
                    {
                        // The org's primary key is cast to Long and passed to
                        // CurrencyHelper.getCurrency, and the result is stored as the bill's
                        // settlement currency.
                        Long orgId = (Long) dataEntity.getDynamicObject("org").getPkValue();
                        dataEntity.set("settlescurrency",CurrencyHelper.getCurrency(orgId));
                    }

                }
            }
        } catch (Throwable ex) {
            failure = ex;
            throw ex;
        } finally {
            if (ts != null) {
                if (failure != null) {
                    try {
                        ts.close();
                    } catch (Throwable closeEx) {
                        failure.addSuppressed(closeEx);
                    }
                } else {
                    ts.close();
                }
            }
        }
    }



    /**
     * 账簿日期为空时取业务日期
     *
     * @param bookDateProp
     */
    private void updateBookDate(DynamicObject data, IDataEntityProperty bookDateProp)
    {
        // The date is read through the property object but written by the key "bookdate"; if
        // "biztime" is also empty, the book date stays empty.
        java.util.Date bookDate = data.getDate(bookDateProp);
        if (bookDate == null)
            data.set("bookdate", data.getDate("biztime"));

    }
}
