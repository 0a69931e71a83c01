/*
 * Checks the materials on the entry rows of inventory bills against two settings held per
 * organization, then adds errors or warnings to the bill. validate first calls loadParamMap, which
 * reads the parameters of every organization in the batch into materialScopeMap and
 * materialIsolateMap. It then runs checkMaterialScope and checkMaterialIsolate on each bill that
 * has an org; both read those maps. Each check asks InvBizDataCtrlHelper for a result per row,
 * then per material, and reports each material marked false. For assembly, disassembly and
 * adjustment bills, each entry row's "afterentity" sub-rows are also checked.
 */
package kd.scmc.im.validator.tpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterReader;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.datactrl.DataCtrlSchemeResultHandle;
import kd.scmc.im.business.helper.datactrl.InvBizDataCtrlHelper;
import kd.scmc.im.business.helper.datactrl.MaterielIsolateResultHandle;
import kd.scmc.im.business.helper.datactrl.MaterielScopeResultHandle;
import kd.scmc.im.business.helper.datactrl.QualifiedMaterielIsolateResultHandle;
import kd.scmc.im.business.helper.datactrl.QualifiedMaterielScopeResultHandle;
import kd.scmc.im.business.helper.datactrl.UnQualifiedMaterielIsolateResultHandle;
import kd.scmc.im.business.helper.datactrl.UnQualifiedMaterielScopeResultHandle;

public class WarehouseMaterialValidator extends AbstractValidator {
    private static final Log log = LogFactory.getLog(WarehouseMaterialValidator.class);
    // 物料范围校验
    private Map<Long, Object> materialScopeMap = new HashMap<>(16);
    // 库管员（组、部门）物料隔离校验
    private Map<Long, Boolean> materialIsolateMap = new HashMap<>(16);

    @Override
    public void validate() {
        // The trace span is closed by try-with-resources; any exception from loading parameters or
        // from either check falls through to the catch below.
        try (TraceSpan tracer = Tracer.create("WarehouseMaterialValidator", "validate")){
            //参数
            this.loadParamMap();

            for (ExtendedDataEntity entity : this.dataEntities) {
                DynamicObject billEntity = entity.getDataEntity();
                DynamicObject org = billEntity.getDynamicObject("org");
                // Bills without an org get neither check, matching loadParamMap, which also skips
                // them.
                if (org != null) {
                    // 库存物料范围校验
                    this.checkMaterialScope(entity);
                    // 库管员物料隔离校验
                    this.checkMaterialIsolate(entity);
                }
            }
        } catch (Exception e){
            log.error("库存单据物料范围校验发生异常", e);
            String msg = ResManager.loadKDString("库存单据物料范围校验发生异常", "WarehouseMaterialValidator_0", "scmc-im-opplugin");
            // Every bill in the batch gets the error, including bills already checked; messages
            // added before the exception stay, so a bill can carry both.
            for (ExtendedDataEntity entity : this.dataEntities) {
                this.addMessage(entity, msg, ErrorLevel.Error);
            }
        }
    }


    /**
     * 单据是否为组装、拆卸或调整单据（含子分录）
     */
    private boolean isTransBill(){
        String entityName = this.entityKey;
        return entityName.equals("im_assembbill") || entityName.equals("im_disassemblebill")
                || entityName.equals("im_adjustbill") ;
    }


    /***
     * 校验分录物料是否在库管员（组、部门）管理范围内，仅在组织开启物料隔离参数时执行.
     ***/
    private void checkMaterialIsolate(ExtendedDataEntity entity) {
        DynamicObject billEntity = entity.getDataEntity();
        Long orgId = billEntity.getLong("org.id");
        // loadParamMap seeds false for each org in the batch, so the FALSE default here only
        // matters for an org id it never saw.
        Boolean isolate = this.materialIsolateMap.getOrDefault(orgId, Boolean.FALSE);
        if (!isolate) {
            return;
        }

        String billDisplayName = billEntity.getDataEntityType().getDisplayName().getLocaleValue();
        DynamicObjectCollection entryRows = billEntity.getDynamicObjectCollection("billentry");
        boolean isTransBill = this.isTransBill();
        // The result is keyed by zero-based row index, then by material master id, with a flag
        // telling whether that material passes for that row.
        Map<Long, Map<Long, Boolean>> checkResultMap = InvBizDataCtrlHelper.buildLimitHelper(this.getMaterielIsolateResultHandle())
                .checkData(entryRows, billEntity.getDataEntityType().getName(), "billentry.material.masterid");

        for (int entryRowIdx = 0; entryRowIdx < entryRows.size(); ++entryRowIdx) {
            DynamicObject entryRow = entryRows.get(entryRowIdx);
            // The index is cast to long because the map's keys are Long; an int key would box to
            // Integer and never match.
            Map<Long, Boolean> idKeyMap = checkResultMap.get((long)entryRowIdx);
            DynamicObject materialInv = entryRow.getDynamicObject("material");
            // A row without a material is skipped completely, so its sub-rows are not checked
            // either.
            if (null == materialInv) {
                continue;
            }
            DynamicObject material = materialInv.getDynamicObject("masterid");
            Long matId = (Long)material.getPkValue();
            // Only an explicit false is reported. For example, with idKeyMap {1001=false} and
            // matId 1001 an error is added; with {1001=true}, no key 1001, or no map for the row,
            // nothing is added.
            if (idKeyMap != null && idKeyMap.containsKey(matId) && !idKeyMap.get(matId)) {
                String msg = ResManager.loadKDString("{0}第{1}行，物料：{2}（{3}）不在库管员（组、部门）管理范围内，请检查“库管员-物料关系设置”。", "IM-E-576154", "scmc-im-opplugin", new Object[]{billDisplayName, String.valueOf(entryRowIdx + 1), material.getString("number"), material.getString("name")});
                this.addMessage(entity, msg, ErrorLevel.Error);
            }

            if(isTransBill){
                // Each entry row builds its own helper and makes its own checkData call over that
                // row's sub-rows.
                this.checkMaterielIsolateWithSubEntity(entity, entryRowIdx, entryRow);
            }
        }
    }

    private void checkMaterielIsolateWithSubEntity(ExtendedDataEntity entity, int entryRowIdx, DynamicObject entryRow) {
        String entryDisplayName = entryRow.getDataEntityType().getDisplayName().getLocaleValue();
        DynamicObjectCollection subEntryRows = entryRow.getDynamicObjectCollection("afterentity");
        String subEntryDisplayName = subEntryRows.getDynamicObjectType().getDisplayName().getLocaleValue();
        // The field path runs through afterentity.material1. The type name passed here is
        // this.entityKey, not the bill type name used for the entry rows.
        Map<Long, Map<Long, Boolean>> checkResultMap = InvBizDataCtrlHelper.buildLimitHelper(this.getMaterielIsolateResultHandle())
                .checkData(subEntryRows, this.entityKey, "billentry.afterentity.material1.masterid");

        for (int subEntryRowIdx = 0; subEntryRowIdx < subEntryRows.size(); ++subEntryRowIdx) {
            DynamicObject subEntryRow = subEntryRows.get(subEntryRowIdx);
            // The key is the sub-row's index within this entry row's afterentity collection, not
            // within the whole bill.
            Map<Long, Boolean> idKeyMap = checkResultMap.get((long)subEntryRowIdx);
            DynamicObject materialInv = subEntryRow.getDynamicObject("material1");
            if (null == materialInv) {
                continue;
            }
            DynamicObject material = materialInv.getDynamicObject("masterid");
            Long matId = (Long)material.getPkValue();
            if (idKeyMap != null && idKeyMap.containsKey(matId) && !idKeyMap.get(matId)) {
                String msg = ResManager.loadKDString("{0}第{1}行的{2}第{3}行，物料：{4}（{5}）不在库管员（组、部门）管理范围内，请检查“库管员-物料关系设置”。", "IM-E-883677", "scmc-im-opplugin", new Object[]{entryDisplayName, String.valueOf(entryRowIdx + 1), subEntryDisplayName, String.valueOf(subEntryRowIdx + 1), material.getString("number"), material.getString("name")});
                this.addMessage(entity, msg, ErrorLevel.Error);
            }
        }
    }

    private void loadParamMap() {
        String operateKey = getOperateKey();
        // The set removes repeated orgs, so each organization is requested once even when many
        // bills share it.
        Set<Long> orgIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject org = bill.getDynamicObject("org");
            if (org != null) {
                orgIds.add(org.getLong("id"));
                // Isolation starts off for each org; only the submit branch below can turn it on.
                this.materialIsolateMap.put(org.getLong("id"), false);
            }
        }

        // All orgs are read in one batched call from the parameter cache. The result is keyed by
        // org id as a string.
        Map<String, Map<String, Object>> batchAppParameters = ParameterReader.loadBatchSystemParameterByOrgFromCache(
                new AppParam(null, "=9Q86DR2P+Q", "05", new ArrayList<>(orgIds), 0L, 0L));
        if (batchAppParameters != null && !batchAppParameters.isEmpty()) {
            for (Map.Entry<String, Map<String, Object>> batchAppParameter : batchAppParameters.entrySet()) {
                // The string key is parsed with Long.valueOf; a key that is not numeric throws,
                // and validate's catch marks every bill with an error.
                String orgId = batchAppParameter.getKey();
                Map<String, Object> parameters = batchAppParameter.getValue();
                if (parameters != null) {
                    // The scope level is stored only when the key is present; otherwise
                    // checkMaterialScope falls back to "0" and skips the org.
                    if (parameters.containsKey("fmeterialscope")) {
                        Object materialScope = parameters.getOrDefault("fmeterialscope", "0");
                        this.materialScopeMap.put(Long.valueOf(orgId), materialScope);
                    }

                    // Isolation is read only for the submit operation; for any other operation
                    // every org keeps the false seed, so checkMaterialIsolate returns at once.
                    if ("submit".equals(operateKey) && parameters.containsKey("fmaterialisolate")) {
                        Boolean materialIsolate = (Boolean)parameters.getOrDefault("fmaterialisolate", Boolean.FALSE);
                        this.materialIsolateMap.put(Long.valueOf(orgId), materialIsolate);
                    }
                }
            }

        }
    }

    private void checkMaterialScope(ExtendedDataEntity entity) {
        DynamicObject billEntity = entity.getDataEntity();
        Long orgId = billEntity.getLong("org.id");
        // The stored value is cast to String. "0" skips the check, "1" gives warnings and "2"
        // gives errors. Any other value still runs the lookups and the sub-row walk but adds no
        // message.
        String level = (String)this.materialScopeMap.getOrDefault(orgId, "0");
        if ("0".equals(level)) {
            return;
        }

        boolean isTrans = isTransBill();
        DynamicObjectCollection entryRows = billEntity.getDynamicObjectCollection("billentry");
        // The message names the entry collection's type, while the isolation message names the
        // bill's type.
        String entryDisplayName = entryRows.getDynamicObjectType().getDisplayName().getLocaleValue();
        Map<Long, Map<Long, Boolean>> checkResultMap = InvBizDataCtrlHelper.
                buildLimitHelper(this.getMaterielScopeResultHandle())
                .checkData(entryRows, billEntity.getDataEntityType().getName(), "billentry.material.masterid");

        for (int entryRowIdx = 0; entryRowIdx < entryRows.size(); ++entryRowIdx) {
            DynamicObject entryRow = entryRows.get(entryRowIdx);
            Map<Long, Boolean> idMap = checkResultMap.get((long)entryRowIdx);
            DynamicObject materialInv = entryRow.getDynamicObject("material");
            if (null == materialInv) {
                continue;
            }
            DynamicObject material = materialInv.getDynamicObject("masterid");
            Long matId = (Long)material.getPkValue();
            if (idMap != null && idMap.containsKey(matId) && !idMap.get(matId)) {
                String msg = ResManager.loadKDString("{0}第{1}行，物料：{2}（{3}）未在对应仓库中定义，请检查“仓库设置”。", "IM-E-286423", "scmc-im-opplugin", new Object[]{entryDisplayName, String.valueOf(entryRowIdx + 1), material.getString("number"), material.getString("name")});
                // For example, with level "2" a material outside the warehouse definition blocks
                // the bill as an Error; with "1" the same row only gets a Warning.
                if ("2".equals(level)) {
                    this.addMessage(entity, msg, ErrorLevel.Error);
                } else if ("1".equals(level)) {
                    this.addMessage(entity, msg, ErrorLevel.Warning);
                }
            }

            // The sub-row check runs whether or not the parent row passed. Only a missing parent
            // material skips it, through the continue above.
            if (isTrans) {
                // The org's level is passed on, so sub-rows get the same severity as their parent
                // rows.
                this.checkMaterielScopeWithSubEntity(entity, entryRowIdx, entryRow, level);
            }
        }
    }

    /**
     * entryRowIdx is the parent row's zero-based index; the message shows it one-based.
     */
    private void checkMaterielScopeWithSubEntity(ExtendedDataEntity entity, int entryRowIdx, DynamicObject entryRow, String level) {
        // The parent row's own type name fills the first placeholder of the message; the sub-entry
        // collection's type name fills the third.
        String entryDisplayName = entryRow.getDataEntityType().getDisplayName().getLocaleValue();
        DynamicObjectCollection subEntryRows = entryRow.getDynamicObjectCollection("afterentity");
        String subEntryName = subEntryRows.getDynamicObjectType().getDisplayName().getLocaleValue();
        Map<Long, Map<Long, Boolean>> checkResultMap = InvBizDataCtrlHelper.buildLimitHelper(this.getMaterielScopeResultHandle())
                .checkData(subEntryRows, this.entityKey, "billentry.afterentity.material1.masterid");


        for (int subEntryRowIdx = 0; subEntryRowIdx < subEntryRows.size(); ++subEntryRowIdx) {
            DynamicObject subEntryRow = subEntryRows.get(subEntryRowIdx);
            Map<Long, Boolean> idKeyMap = checkResultMap.get((long)subEntryRowIdx);

            DynamicObject materialInv = subEntryRow.getDynamicObject("material1");
            if (null == materialInv) {
                continue;
            }
            DynamicObject material = materialInv.getDynamicObject("masterid");
            Long matId = (Long)material.getPkValue();
            // Same rule as for the parent rows: only a material explicitly mapped to false for
            // this sub-row is reported.
            if (idKeyMap != null && idKeyMap.containsKey(matId) && !idKeyMap.get(matId)) {
                String msg = ResManager.loadKDString("{0}第{1}行的{2}第{3}行，物料：{4}（{5}）未在对应仓库中定义，请检查“仓库设置”。", "IM-E-805472", "scmc-im-opplugin",
                        new Object[]{entryDisplayName, String.valueOf(entryRowIdx + 1), subEntryName, String.valueOf(subEntryRowIdx + 1),
                                material.getString("number"), material.getString("name")});
                if ("2".equals(level)) {
                    this.addMessage(entity, msg, ErrorLevel.Error);
                } else if ("1".equals(level)) {
                    this.addMessage(entity, msg, ErrorLevel.Warning);
                }
            }
        }
    }

    private DataCtrlSchemeResultHandle[] getMaterielScopeResultHandle() {
        // For "im_invinspectbill" three handles (general, qualified and unqualified material
        // scope) are passed to the helper; every other bill gets only the general one. All three
        // are built with false.
        return "im_invinspectbill".equals(this.entityKey) ?
                new DataCtrlSchemeResultHandle[]{
                        new MaterielScopeResultHandle(false),
                        new QualifiedMaterielScopeResultHandle(false),
                        new UnQualifiedMaterielScopeResultHandle(false)} :
                new DataCtrlSchemeResultHandle[]{ new MaterielScopeResultHandle(false)};
    }

    private DataCtrlSchemeResultHandle[] getMaterielIsolateResultHandle() {
        // Follows the same choice as getMaterielScopeResultHandle, but with the isolation handles,
        // which take no arguments.
        return "im_invinspectbill".equals(this.entityKey) ?
                new DataCtrlSchemeResultHandle[]{
                        new MaterielIsolateResultHandle(),
                        new QualifiedMaterielIsolateResultHandle(),
                        new UnQualifiedMaterielIsolateResultHandle()} :
                new DataCtrlSchemeResultHandle[]{new MaterielIsolateResultHandle()};
    }
}
