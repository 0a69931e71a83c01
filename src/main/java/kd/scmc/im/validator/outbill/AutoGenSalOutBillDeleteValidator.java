/*
 * Blocks deletion of outbound bills whose inventory scheme number is "231" or "2311", unless the
 * operation's backwriteoff_tag variable holds a value other than "false".
 */
package kd.scmc.im.validator.outbill;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class AutoGenSalOutBillDeleteValidator  extends AbstractValidator{

    @Override
    public void validate() {
        // A missing variable defaults to "false", so the check applies unless a caller sets the
        // tag explicitly.
        String backWriteOffVal = this.getOption().getVariableValue("backwriteoff_tag", "false");
        
        if ("false".equals(backWriteOffVal)) {
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                String invschemeNum = dataEntity.getDataEntity().getString("invscheme.number");
                
                if ("231".equals(invschemeNum)|| "2311".equals(invschemeNum)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("委托代销售出/售出退回的单据不允许删除，请到委托代销结算记录中做反结算处理。", "IM-E-602565", "scmc-im-opplugin", new Object[0]));
                }
            }
        }
    }

}
