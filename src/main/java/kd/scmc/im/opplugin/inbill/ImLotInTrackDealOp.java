/*
 * Loads the bill header, material entry and "afterentity" fields this operation needs, then hands
 * the whole batch of bills to ImLotInTrackHelper.dealLotInTrack inside a trace span once the
 * operation transaction ends. The field list in onPreparePropertys names the properties loaded for
 * the operation.
 */
package kd.scmc.im.opplugin.inbill;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.ImLotInTrackHelper;

/**
* 描述：批号追溯处理操作插件
*/
public class ImLotInTrackDealOp extends AbstractOperationServicePlugIn {
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The masterid.id paths fetch the material master's id through the material reference, for
        // both the billentry and the afterentity collections.
        String fields = "id,org,biztype,biztime,"
                + "billentry,billentry.material,billentry.seq,billentry.inlotnumber,billentry.lotnumber,billentry.producedate,billentry.expirydate,"
                + "afterentity,afterentity.material1,afterentity.lotnumber1,afterentity.producedate1,afterentity.expirydate1,"
                + "billentry.material.masterid.id,afterentity.material1.masterid.id";
        List<String> list = Arrays.asList(fields.split(","));
        e.getFieldKeys().addAll(list);
    }
    
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Try-with-resources closes the span even when the helper throws.
        try (TraceSpan span = Tracer.create("ImLotInTrackDealOp", "endOperationTransaction");) {
            DynamicObject[] dataEntities = e.getDataEntities();
            ImLotInTrackHelper.dealLotInTrack(dataEntities);
        }
    }
}
