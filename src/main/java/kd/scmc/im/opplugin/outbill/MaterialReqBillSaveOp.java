/*
 * Prepares requisition and transfer-apply bills for saving. It registers the apply-bill template
 * validator for "save", then in the transaction stamps the last-update user and time on each bill.
 * It sorts bills into two lists: creation type "1" or "3" goes to import handling, and a first row
 * whose source system is "EAS" marks integration handling. A bill can land in both lists.
 * Integration bills get a default line type on every row, and requisition bills also get the org's
 * base currency. Import bills go to one import handler, and any messages it collects abort the
 * save with a single exception.
 */
package kd.scmc.im.opplugin.outbill;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.LineTypeHelper;
import kd.scmc.im.validator.improt.BillTplImportHandle;
import kd.scmc.im.validator.improt.ImportHandleUnit;
import kd.scmc.im.validator.plugin.ApplyBillValidatorPlugin;
import kd.scmc.im.validator.plugin.BillTplBaseValidatorPlugin;

/**
 * @Description 领料申请单--保存操作插件
 */
public class MaterialReqBillSaveOp extends AbstractOperationServicePlugIn
{
    /**
     * 获取需要加载的字段
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e)
    {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("org");//组织
        e.getFieldKeys().add("bizorg");//业务组织
        e.getFieldKeys().add("billcretype");//单据创建方式
        e.getFieldKeys().add("billentry");//表体
        e.getFieldKeys().add("materialmasterid");//物料主键
        e.getFieldKeys().add("biztype");//业务类型
    }

    /**
     * 注册校验器
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e)
    {
        super.onAddValidators(e);
        BillTplBaseValidatorPlugin tplValidator = new ApplyBillValidatorPlugin(e, "save", this.billEntityType.getName());
        tplValidator.validate();
    }


    /**
     * 保存前，根据 单据创建方式 赋值
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e)
    {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> importData = new ArrayList<DynamicObject>();
        List<DynamicObject> integrationData = new ArrayList<DynamicObject>();

        for( DynamicObject dataEntity : dataEntities)
        {
            DynamicObjectCollection billEntry = dataEntity.getDynamicObjectCollection("billentry");
            // The stamp happens before any branching, so every bill in the batch gets it whatever
            // its creation type or source.
            dataEntity.set("lastupdateuser", UserServiceHelper.getCurrentUser("id"));
            dataEntity.set("lastupdatetime", new Date());
            // 1. 关联物料 物料主键：导入设值
            //保存前 「单据创建方式」为导入或者界面自录
            String billCreType = dataEntity.getString("billcretype");
            // Import bills are only collected here and are handled together after the loop.
            if( "1".equals(billCreType) || "3".equals(billCreType)){
                importData.add(dataEntity);
            }

            //2.集成
            //以首行的源系统判断是否为EAS集成单据
            if( billEntry == null || billEntry.size() == 0) continue;
            // The continue above skips bills whose row collection is null or empty, so get(0)
            // always has a row; only the first row's source system decides whether the bill counts
            // as integrated.
            String srcsystem = billEntry.get(0).getString("srcsystem");
            if( "EAS".equals(srcsystem)){
                integrationData.add(dataEntity);
            }
        }




        // 处理EAS的集成单据
        if( !integrationData.isEmpty() )
        {
            for( DynamicObject item : integrationData )
            {
                // The entity type name selects which fills apply; integrated bills of any other
                // form are collected but left unchanged.
                String formId = item.getDataEntityType().getName();
                // 领料申请单
                if( "im_materialreqbill".equals(formId))
                {
                    // 结算货币：组织对应的基本货币
                    settleCurrencyHandle(item);
                    // 设置行类型:业务类型
                    setLineType(item);
                }
                // Transfer-apply bills only get the line type; the settlement currency is set for
                // requisition bills alone.
                if( "im_transapply".equals(formId))
                {
                    // 设置行类型:业务类型
                    setLineType(item);
                }
            }



        }


        // 没有导入数据时不处理（集成单据已在上面处理）
        if( dataEntities.length == 0 || importData.isEmpty() )
            return;

        // All import bills are handed to the handler in one call, and its error messages cover the
        // whole batch.
        BillTplImportHandle importHandle = ImportHandleUnit.getImportHandle(importData);

        //导入的收集校验提示
        List<String> errorMsg = importHandle.getErrorMsg();
        // Messages are joined with CRLF after each one, so "a" and "b" become "a\r\nb\r\n". The
        // result is thrown as a KDBizException, which aborts the operation.
        if (!errorMsg.isEmpty())
        {
            StringBuilder sb = new StringBuilder();
            for (String err : errorMsg)
            {
                sb.append(err).append("\r\n");
            }

            throw new KDBizException(sb.toString());
        }
    }

    /**
     * 设置结算货币 = 当前组织对应的基本货币
     * @param data
     */
    private void settleCurrencyHandle( DynamicObject data )
    {
        // A null org, or a null or empty currency table, leaves the settlement currency untouched.
        DynamicObject org = data.getDynamicObject("org");
        if( org != null)
        {
            Long orgId = (Long)org.getPkValue();
            Map<String, Long> currencyTable = CurrencyHelper.getCurrencyAndExRateTable(orgId);
            if( currencyTable == null || currencyTable.size() == 0 )
                return;
            // The "baseCurrencyID" entry of the org's table is written straight into the id key of
            // the currency field.
            data.set("settlecurrency_id", currencyTable.get("baseCurrencyID"));
        }
    }

    /**
     * 1.获取业务类型以及查业务类型对应的行类型的默认行类型
     * 2.给单据数据的表体行设置行类型
     * @param data
     */
    private void setLineType( DynamicObject data )
    {
        DynamicObject bizType = data.getDynamicObject("biztype");
        if( bizType != null )
        {
            // A bill without a business type keeps its row line types unchanged. Otherwise the
            // single default id from LineTypeHelper overwrites the line type on every row.
            Long bizTypeId = (Long)bizType.getPkValue();
            // 基于业务类型获取默认行类型
            Long lineTypeId = LineTypeHelper.getDefaultLineType(bizTypeId);
            // 设置行类型
            DynamicObjectCollection billentry = data.getDynamicObjectCollection("billentry");
            // Rows are updated in place on the bill's own entry collection.
            for(DynamicObject entry : billentry){
                entry.set("linetype",lineTypeId);
            }
        }
    }


}
