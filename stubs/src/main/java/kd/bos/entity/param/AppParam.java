/* Stand-in for the host platform (kd.bos): which app parameters to read, for which orgs. */
package kd.bos.entity.param;

import java.util.List;

public class AppParam {

    private final String appId;
    private final List<Long> orgIds;

    public AppParam(String viewType, String appId, String orgFuncId, List<Long> orgIds, Long actBookId, Long accountBookId) {
        this.appId = appId;
        this.orgIds = orgIds;
    }

    public String getAppId() {
        return appId;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }
}
