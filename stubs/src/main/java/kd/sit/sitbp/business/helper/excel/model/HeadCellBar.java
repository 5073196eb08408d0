// Stand-in of the SIT base module's head bar of a sheet: the head cells of its content columns.
package kd.sit.sitbp.business.helper.excel.model;

import java.util.List;

public class HeadCellBar {
    private final List<HeadCellInfo> contentHeadCellInfoList;

    public HeadCellBar(List<HeadCellInfo> contentHeadCellInfoList) {
        this.contentHeadCellInfoList = contentHeadCellInfoList;
    }

    public List<HeadCellInfo> getContentHeadCellInfoList() {
        return contentHeadCellInfoList;
    }
}
