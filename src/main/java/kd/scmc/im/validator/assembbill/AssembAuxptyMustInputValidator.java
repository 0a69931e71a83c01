/*
 * Checks that inventory assembly bills fill in the auxiliary property of every before-assembly
 * material that has auxiliary properties enabled. A first pass over every billentry row and its
 * nested afterentity rows collects the master material ids, which are loaded in one batch from
 * cache. A second pass reads each flagged row's auxiliary property value as JSON and compares its
 * key count with the number of auxptyentry rows on the loaded material. Missing and incomplete
 * rows are gathered per billentry row and reported as errors on the bill.
 */
package kd.scmc.im.validator.assembbill;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.scmc.im.utils.IMStringUtils;

/**
 * 组装前产品提交校验必录辅助属性
 *
 */
public class AssembAuxptyMustInputValidator extends AbstractValidator {

    /**
     * 分录校验
     */
    @Override
    public void validate() {
        // Each data entity is checked on its own, and errors are attached to that entity.
        for (ExtendedDataEntity entity : dataEntities) {
            checkAuxpty(entity);
        }
    }

    /**
     * 当启用辅助属性时，辅助属性值必录；
     * @param entity
     */
    private void checkAuxpty(ExtendedDataEntity entity) {
        DynamicObject billEntity = entity.getDataEntity();
        DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
        // A bill with no billentry rows has nothing to check, so no material query is made.
        if (col == null || col.size() == 0) return;
        List<Long> allMasterid = new ArrayList<Long>();
        for (int i = 0; i < col.size(); i++) {
            DynamicObject row = col.get(i);
            DynamicObjectCollection afterEntrys = row.getDynamicObjectCollection("afterentity");
            for (DynamicObject afterEntry : afterEntrys) {
                DynamicObject billMat = afterEntry.getDynamicObject("material1");//物料
                if (billMat == null) {
                    continue;
                }
                // material1 can hold either a bd_material record itself or another record whose
                // masterid points to the bd_material, so the enabled flag is read from whichever
                // of the two it is.
                if ("bd_material".equals(billMat.getDataEntityType().getName())) {
                    if (billMat.getBoolean("isuseauxpty")) {
                        allMasterid.add((Long) billMat.getPkValue());
                    }
                } else {
                    if (billMat.getBoolean("masterid.isuseauxpty")) {
                        DynamicObject mat = billMat.getDynamicObject("masterid");//物料主数据
                        allMasterid.add((Long) mat.getPkValue());
                    }
                }
            }
        }
        // The list may contain duplicates when several rows use the same material, and an
        // in-filter tolerates that.
        QFilter filter = new QFilter("id", "in", allMasterid);
        // The result is keyed by primary key, so the second pass can look up the full material,
        // including its auxptyentry rows, by the key held on the bill.
        Map<Object,DynamicObject> res = BusinessDataServiceHelper.loadFromCache("bd_material",new QFilter[]{filter});

        Set<Integer> sets = null;
        Set<Integer> fulsets = null;
        for (int i = 0; i < col.size(); i++) {
            // Both sets are rebuilt for each billentry row, so each error message lists only the
            // before-assembly seq values under that row, in the order they were met.
            sets = new LinkedHashSet<Integer>();
            fulsets = new LinkedHashSet<Integer>();
            DynamicObject row = col.get(i);
            DynamicObjectCollection afterEntrys = row.getDynamicObjectCollection("afterentity");
            for (DynamicObject afterEntry : afterEntrys) {
                DynamicObject billMat = afterEntry.getDynamicObject("material1");//物料
                if (billMat == null) {
                    continue;
                }
                DynamicObject mat = null;
                if ("bd_material".equals(billMat.getDataEntityType().getName())) {
                    mat = billMat;
                    if (!billMat.getBoolean("isuseauxpty")) {
                        continue;
                    }
                } else {
                    mat = billMat.getDynamicObject("masterid");//物料主数据
                    if (!mat.getBoolean("isuseauxpty")) {
                        continue;
                    }
                }
                //单据中的物料启用辅助属性
                DynamicObject auxpty = afterEntry.getDynamicObject("auxpty1");
                if (null != auxpty) {
                    // A material missing from the cached result is skipped rather than reported.
                    if (!res.containsKey(mat.getPkValue())) {
                        continue;
                    }
                    mat = res.get(mat.getPkValue());
                    DynamicObjectCollection auxCol = mat.getDynamicObjectCollection("auxptyentry");
                    // A material with no auxptyentry rows has nothing to compare against, so any
                    // filled value passes.
                    if (auxCol == null || auxCol.size() == 0) continue;
                    //解析辅助属性值，与物料的辅助属性个数比较
                    String auxValue = auxpty.get("value").toString();
                    try {
                        // The stored value is a JSON object with one key per filled property. For
                        // example, a material with 3 auxptyentry rows and a value of two keys
                        // gives 3 != 2, so that row's seq goes into fulsets.
                        Map<String, Object> map = (Map<String, Object>) JSONUtils.cast(auxValue, HashMap.class);
                        int matAuxNum = auxCol.size();
                        int billAuxSize = map.size();
                        if (matAuxNum != billAuxSize) {
                            fulsets.add(afterEntry.getInt("seq"));
                        }
                    } catch (IOException e) {
                        // A value that cannot be parsed throws instead of adding an error, which
                        // aborts the whole validation run, not just this bill.
                        throw new KDBizException(IMStringUtils.append(ResManager.loadKDString("解析“辅助属性值”异常。", "AssembAuxptyMustInputValidator_0",
                                "scmc-im-opplugin", new Object[0]), new Object[]{e.getMessage()}));
                    }
                } else {
                    // An enabled material with no auxiliary property chosen at all is recorded
                    // separately from one that is only partly filled.
                    sets.add(afterEntry.getInt("seq"));
                }
            }
            if (sets.size() != 0) {
                // i + 1 turns the zero-based loop index into the one-based billentry row number,
                // and the set prints as a bracketed list of before-assembly seq values.
                this.addErrorMessage(entity, ResManager.loadKDString("请输入组装后分录第{0}行中，组装前分录第{1}行中“辅助属性”。", "AssembAuxptyMustInputValidator_6", "scmc-im-opplugin", new Object[]{(i + 1), sets}));
            }
            if (fulsets.size() != 0) {
                this.addErrorMessage(entity, ResManager.loadKDString("请输入组装后分录第{0}行中，组装前分录第{1}行中“辅助属性”。", "AssembAuxptyMustInputValidator_5", "scmc-im-opplugin", new Object[]{(i + 1), fulsets}));
            }
        }

    }
}
