/*
 * Holds the line type IDs of one business type. The set is stored as given, and
 * BillTypeMaterialHelper adds to it through the getter.
 */
package kd.scmc.im.business.helper.linetype;

import java.util.Set;

/**
 * 业务类型可用的行类型
 */
public class LineTypeParam {

    private final Set<Long> lineTypeIds;

    public LineTypeParam(Set<Long> lineTypeIds) {
        this.lineTypeIds = lineTypeIds;
    }

    public Set<Long> getLineTypeIds() {
        return lineTypeIds;
    }
}
