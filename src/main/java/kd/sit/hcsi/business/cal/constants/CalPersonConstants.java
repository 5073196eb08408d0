/*
 * Holds string keys shared by the social-insurance calculation pages: a form show-parameter key,
 * multi-select base-data field paths, operation keys for viewing, adjusting, importing and
 * exporting adjustment detail, and item key prefixes.
 */
package kd.sit.hcsi.business.cal.constants;

/**
 * 社保计算页面常量
 */
public class CalPersonConstants {

    /**
     * The private constructor stops instantiation, since every member is a static constant.
     */
    private CalPersonConstants(){}

    public static final String FORM_SHOW_PARAMETER_STANDARD_KEY = "insuredStandardVIds";

    /**
     * Dotted paths reach the id and name of the fbasedataid subfield of a multi-select base-data
     * entry.
     */
    public static final String MUL_BASE_DATA_ID = "fbasedataid.id";

    public static final String MUL_BASE_DATA_NAME = "fbasedataid.name";

    // 查看或调整明细
    public static final String DO_ADJUST_DATA_OP = "donothing_adjustdetail";

    public static final String VIEW_ADJUST_DATA_OP = "donothing_viewadjust";

    public static final String VIEW_ADJUSTDATA_OP = "donothing_viewadjustdata";

    // 调整数据导入
    public static final String IMPORT_ADJUST_DATA_OP = "import_adjustdata";

    // 导出查看明细
    public static final String VIEW_ADJUSTDATA_EXPORT_OP = "donothing_export";

    // 导出调整明细
    public static final String EXPORT_ADJUSTDATA_OP = "export_adjustdata";

    // 列表模板缓存标记
    public static final String LIST_CACHE_OP_NUMBER = "export_adjustdata";

    public static final String SUM_ITEM_PREFIX = "s";

    public static final String INSURANCE_ITEM_PREFIX = "i";
}
