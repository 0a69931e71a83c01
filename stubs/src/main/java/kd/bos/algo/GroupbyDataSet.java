/* Stand-in for the host platform's data sets (kd.bos.algo): a grouping of a data set. */
package kd.bos.algo;

public class GroupbyDataSet {

    private final DataSet groups;

    GroupbyDataSet(DataSet groups) {
        this.groups = groups;
    }

    public DataSet finish() {
        return groups;
    }
}
