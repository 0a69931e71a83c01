/*
 * Checks the location on after rows against their warehouse, using warehouse and location field
 * names passed to the constructor. For each before row, the after rows are scanned and their seq
 * values collected into two groups: rows missing a location where the warehouse uses locations,
 * and rows carrying one where it does not. Each non-empty group adds one error message for that
 * before row, built from an InvBillErrorCode code together with the entry captions and the
 * collected seqs.
 */
package kd.scmc.im.validator.adjustbill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

/**
 *@Desc 校验转换后分录的仓位：启用仓位的仓库必填仓位，未启用仓位的仓库不允许填仓位
 */
public class AdjustLocationMustInputValidator extends AbstractValidator {

	
	  private String warehouse;									//仓库
	  private String loaction;									//仓位
	  
	  /**
	   * Both names are read off each after row with getDynamicObject, so they are keys of the
	   * after entry's warehouse and location fields.
	   */
	  public AdjustLocationMustInputValidator(String warehouse,String loaction){
		  this.warehouse = warehouse;
		  this.loaction = loaction;
	  }
	  @Override
	  public void validate() {
	    for (ExtendedDataEntity dataEntity : this.dataEntities) {  
	       checkLoaction(dataEntity);
	    }
	  }
	  
	  private void checkLoaction(ExtendedDataEntity entity){
		  DynamicObject invBill = entity.getDataEntity();
	      DynamicObjectCollection col = invBill.getDynamicObjectCollection("billentry");
	      // seq is incremented at the top of each pass, so the first before row is reported as 1.
	      int seq = 0;
	      Object[] errorMsgParams = null;
	      InvBillErrorCode errorCodeObj = null;
	      for (DynamicObject entry : col) {  
	   	     seq++;
	   	     // Both collections are fresh for each before row, so a message lists only that row's
	   	     // after seqs. The list keeps order and duplicates, while the set drops repeated seqs
	   	     // and has no fixed order.
	   	     List<Integer> missingLocSeqs = new ArrayList<Integer>(col.size());
	   	     Set<Integer> errLocSet = new HashSet<Integer>(col.size());
	   	     DynamicObjectCollection subCol = entry.getDynamicObjectCollection("afterentity");
	   	     for(DynamicObject dym:subCol){
		   		 DynamicObject Wh = dym.getDynamicObject(this.warehouse);		   		
		   		 // After rows without a warehouse are skipped for both checks.
		   		 if(CommonUtils.isNull(Wh)){
		   			 continue;
		   		 }
		   		 boolean isOpenLocation = Wh.getBoolean("isopenlocation");
		   		 DynamicObject loc = dym.getDynamicObject(this.loaction);
		   		 // A warehouse without locations must not carry one. The after row's seq is
		   		 // recorded, as for the missing locations below.
		   		 if(!isOpenLocation){
		   			if(loc!=null){
		   				errLocSet.add(dym.getInt("seq"));
		   			}
		   			continue;
		   		 }		   		 
		   		 if(CommonUtils.isNull(loc))
		   		 {
		   			missingLocSeqs.add(dym.getInt("seq"));
		   		 }
	   	     }
	   	    errorCodeObj =new InvBillErrorCode();
	   	    String entryName = col.getDynamicObjectType().getDisplayName().getLocaleValue();
	   	    String afterEntryName = subCol.getDynamicObjectType().getDisplayName().getLocaleValue();
	   	    // Parameters are the before entry caption, the before row number, the after entry
	   	    // caption and the seqs found.
	   	    if(missingLocSeqs.size()>0){
	   	    	errorMsgParams =new Object[]{entryName,seq,afterEntryName,missingLocSeqs};
	   	    	String tip = CommonUtils.getCodeErrorMessage( 
	   	    			errorCodeObj.getCONFIRM_AFTER_ENTRY_LOACTION(), errorMsgParams);
				this.addErrorMessage(entity, tip);
			}
	   	    if(errLocSet.size()>0){
	   	    	String tip = CommonUtils.getCodeErrorMessage( 
	   	    			new InvBillErrorCode().getCONFIRM_AFTER_ENTRY_NO_LOACTION(), new Object[]{entryName,seq,afterEntryName,errLocSet});
				this.addErrorMessage(entity, tip);
	   	    }
	   	    
   	     }
	  }
}
