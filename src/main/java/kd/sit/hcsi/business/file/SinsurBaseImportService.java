/*
 * Builds Apache POI streaming workbooks for social insurance base imports: blank import templates,
 * a pre-filled export of current bases, and a result file that lists rejected rows. Each sheet is
 * first described as lists of cell maps, using keys such as index, value, header, color, mustInput
 * and isDropDown, and only then written to cells, with styles and drop-down validation taken from
 * those flags. Type "1" sheets have four description rows, a field-key row and a display-name row,
 * with data starting at row 6. Other types have two description rows, headers at rows 2–3 and data
 * from row 4. Before writing, sampleLine rebuilds the last description row into one cell per
 * column, which extension plugins may then change. The background export reports progress and the
 * stored file url through an app cache entry named by the caller, and error files shift every
 * column right by one so that column 0 holds the message.
 */
package kd.sit.hcsi.business.file;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.hrswc.thread.SWCThreadExecutorService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseImportAddExcelColumnEvent;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseImportSampleLineEvent;
import kd.sdk.sit.hcsi.formplugin.sinsurfilebase.ISinSurFileBaseImportExtPlugin;
import kd.sit.hcsi.business.file.attach.DefaultSinSurFileBaseImportExtPlugin;
import kd.sit.sitbp.business.helper.excel.ExcelHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.enums.SITShowType;
import kd.sit.sitbp.common.enums.SITUnifiedTaskTypeEnum;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitbp.common.util.SITStringUtils;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;

/**
 * Instances hold only the two yes/no label collections, which are filled once and not changed
 * afterwards; everything else is passed through method arguments.
 */
public class SinsurBaseImportService {

    private static final Log logger = LogFactory.getLog(SinsurBaseImportService.class);

    /**
     * Localized yes/no labels used as the explicit list of every insured drop-down; they use the
     * same resource keys as dropDownMap, so exported values always match a list choice.
     */
    List<String> dropDownList = Arrays.asList(
            ResManager.loadKDString("是", "SinsurBaseImportService_15", "sit-hcsi-business"),
            ResManager.loadKDString("否", "SinsurBaseImportService_16", "sit-hcsi-business"));
    /**
     * Maps an insured flag to the label written into exported cells; it is filled in the
     * constructor with the same two resource keys as dropDownList.
     */
    Map<Boolean, String> dropDownMap = new HashMap<>(16);

    public SinsurBaseImportService() {
        dropDownMap.put(Boolean.TRUE, ResManager.loadKDString("是", "SinsurBaseImportService_15", "sit-hcsi-business"));
        dropDownMap.put(Boolean.FALSE, ResManager.loadKDString("否", "SinsurBaseImportService_16", "sit-hcsi-business"));
    }


    /**
     * Returns immediately; the work runs on a pooled thread, so callers poll the app cache under
     * appCacheKey. "complete" counts the files written so far, and "exportUrl" and "status" are
     * set only after the file is stored. If anything throws, the error is logged, "status"
     * becomes "fail", and "complete" keeps the last batch count. An empty files list
     * means every file of welfarePayerId is exported.
     */
    public void exportStdBaseExcelTemplate(List<DynamicObject> files, long welfarePayerId, long coandDimRefId,
                                           long sinSurStdId, String appCacheKey) {

        // The current RequestContext and OperationContext are handed to the executor, so the
        // worker thread runs its queries with the caller's context rather than none.
        SWCThreadExecutorService.execute(() ->
        {
            logger.error("开始构建导出模板");
            try (SXSSFWorkbook wb = new SXSSFWorkbook()) {
                // The millisecond timestamp is appended to the file name so that repeated exports
                // produce distinct names.
                String timestamp = String.valueOf(new Date().getTime());
                String exportFileName = MessageFormat.format(
                        ResManager.loadKDString("社保基数按导入模板导出_{0}.xlsx", "SinsurBaseImportService_48",
                                "sit-hcsi-business"), timestamp);
                SXSSFSheet sheet = wb.createSheet();
                // A window of -1 keeps every row in memory instead of flushing older rows to disk,
                // so rows stay reachable after later rows are created; memory grows with the
                // number of exported files.
                sheet.setRandomAccessWindowSize(-1);

                Map<String, String> descMap = new HashMap<>(2);
                // descMap is filled as a side effect of building the headers and read by
                // assembleStdBaseDescList on the next lines, so the header must be built first.
                List<List<Map<String, Object>>> headList = this.assembleStdBaseHeaderList(coandDimRefId, sinSurStdId, descMap);
                // These offsets match the type "1" branch of createStdBaseDataSheet: description
                // rows 0–3, field keys at row 4, display names at row 5, and file rows from row 6.
                int headIndex = 4;
                int dataIndex = 6;
                List<List<Map<String, Object>>> descList = this.assembleStdBaseDescList(descMap);

                // Turns the last description row (row 3) into one cell per header column and lets
                // the plugin fill it; this must happen before the rows are written.
                this.sampleLine(headList, descList, "1");

                // 设置列宽
                this.setSheetColumnWidth(sheet, headList.get(0).size(), true);
                this.writeDescAndHeaderRow(0, sheet, descList, true, null, "");
                this.writeDescAndHeaderRow(headIndex, sheet, headList, true, null, "");


                // Builds a lookup from insurance type number to id, so that a data column named
                // "number.field" can be resolved to the welfare type id held on each base record.
                HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_sinsurstd");
                DynamicObject sinSurStd = helper.queryOne("id,name,stdentryentity.insurtype", sinSurStdId);
                DynamicObjectCollection sinsurstdObjs = sinSurStd.getDynamicObjectCollection("stdentryentity");
                Map<String, Long> welfareTypeNumberMap = new HashMap<>(sinsurstdObjs.size());
                if (!SITListUtil.isEmpty(sinsurstdObjs)) {
                    for (DynamicObject stdobj : sinsurstdObjs) {
                        welfareTypeNumberMap.put(stdobj.getString("insurtype.number"), stdobj.getLong("insurtype.id"));
                    }
                }

                // Writes one row per file from dataIndex on and advances the "complete" counter in
                // the same cache entry after each batch.
                this.insertIntoSinSurBases(appCacheKey, files, welfarePayerId, welfareTypeNumberMap, wb, sheet, headList, dataIndex);

                String url = ExcelHelper.storeFile(wb, exportFileName);
                // The same cache entry that holds the progress receives the url, then "success",
                // so a poller seeing "success" can already read "exportUrl".
                ISITAppCache isitAppCache = SITAppCache.get(appCacheKey);
                isitAppCache.put("exportUrl", url);
                isitAppCache.put("status", "success");
            } catch (Exception e) {
                logger.error("SinsurBaseImportService  error : ", e);
                SITAppCache.get(appCacheKey).put("status", "fail");
            }
            logger.error("构建导出模板完成");
        }, SITUnifiedTaskTypeEnum.SIT_COMMONASYNCTASK, RequestContext.get(), OperationContext.get());
    }

    /**
     * Column order is taken from the field-key row headList.get(0), so values land under the same
     * headers that were written above them.
     */
    private void insertIntoSinSurBases(String appCacheKey, List<DynamicObject> files, long welfarePayerId, Map<String, Long> welfareTypeNumberMap, SXSSFWorkbook wb, SXSSFSheet sheet, List<List<Map<String, Object>>> headList, int dataIndex) {
        // When the caller passes no files, every file of the welfare payer is loaded instead; the
        // null first argument leaves that query unrestricted except by payer.
        if (files.size() == 0) {
            files = SinSurFileStdImportServiceHelper.querySinSurFile(null, welfarePayerId);
        }

        ISITAppCache isitAppCache = SITAppCache.get(appCacheKey);

        // Batches of 500 keep each bases query bounded; Lists.partition returns consecutive views,
        // so the order of the files is preserved in the sheet.
        List<List<DynamicObject>> partition = Lists.partition(files, 500);
        // A single date style is created for the whole export and shared by every row, instead of
        // adding a new style to the workbook per cell.
        CellStyle dateCellStyle = this.setDateCellStyle(wb);
        int startIndex = dataIndex;

        for (List<DynamicObject> partitionFiles : partition) {
            List<Long> sinSurFileIds = partitionFiles.stream().map(sinSurFile -> sinSurFile.getLong("id")).collect(Collectors.toList());
            Map<Long, List<DynamicObject>> sinSurFileAttachBySinSurFileId = SinSurFileStdImportServiceHelper.queryCurrentSinSurFileBases(sinSurFileIds);

            // The counter is re-read from the cache for each batch and defaults to 0 when absent.
            // A value already stored under this key from an earlier run is added to, not reset.
            Integer complete = isitAppCache.get("complete", Integer.class);
            if (complete == null) {
                complete = 0;
            }
            for (DynamicObject sinSurFile : partitionFiles) {
                // Every file gets a row with its identity cells, even when it has no current
                // bases.
                SXSSFRow row = sheet.createRow(startIndex);
                SXSSFCell cell0 = row.createCell(0);
                cell0.setCellValue(sinSurFile.getString("number"));
                SXSSFCell cell1 = row.createCell(1);
                cell1.setCellValue(sinSurFile.getString("name"));
                SXSSFCell cell2 = row.createCell(2);
                cell2.setCellValue(sinSurFile.getString("employee.empnumber"));

                // Null means the file has no current bases, so its row keeps only the three
                // identity cells.
                List<DynamicObject> sinSurBases = sinSurFileAttachBySinSurFileId.get(sinSurFile.getLong("id"));
                if (sinSurBases != null) {
                    DynamicObject sinSurFileStd = null;
                    // The effective date comes from the first base that references a file
                    // standard; bases without one are passed over.
                    for (DynamicObject sinSurBase : sinSurBases) {
                        sinSurFileStd = sinSurBase.getDynamicObject("sinsurfilestd");
                        if (sinSurFileStd != null) {
                            break;
                        }
                    }

                    // No base carried a standard, so the row is left with its identity cells only.
                    // startIndex must be advanced here because continue skips the increment at the
                    // end of the loop, and without it the next file would overwrite this row.
                    if (sinSurFileStd == null) {
                        logger.error("数据错误，档案编码{}", sinSurBases.get(0).getString("sinsurfile.number"));
                        startIndex++;
                        continue;
                    }
                    SXSSFCell cell3 = row.createCell(3);
                    cell3.setCellStyle(dateCellStyle);
                    // The shared style shows the date in the current user's configured format.
                    cell3.setCellValue(sinSurFileStd.getDate("bsed"));

                    // The first four columns are the fixed ones. cellIndex advances only for
                    // columns whose prefix is an insurance type of this standard, so the fixed
                    // "sinsurfile.number" key, whose prefix is not a type number, does not move
                    // it.
                    int cellIndex = 4;
                    // Collectors.toMap throws IllegalStateException if two bases of one file share
                    // a welfare type id; that exception ends the whole export through the catch in
                    // the async task.
                    Map<Long, DynamicObject> sinSurBaseByWelfareTypeId = sinSurBases.stream().collect(Collectors.toMap(sinSurBase -> sinSurBase.getLong("welfaretype.id"), sinSurBase -> sinSurBase));
                    List<Map<String, Object>> numberList = headList.get(0);

                    for (Map<String, Object> map : numberList) {
                        String columnName = (String) map.get("value");
                        // For example, "X.insured" splits into ["X", "insured"], while "name"
                        // yields a single part and is skipped without moving cellIndex.
                        String[] columnSplit = columnName.split("\\.");
                        if (columnSplit.length > 1) {
                            String welfareTypeNumber = columnSplit[0];
                            Long welfareTypeId = welfareTypeNumberMap.get(welfareTypeNumber);
                            // cellIndex advances whenever the type belongs to the standard, even
                            // if this file has no base for it; that empty cell keeps later types
                            // aligned with their headers.
                            if (welfareTypeId != null) {
                                DynamicObject sinSurBase = sinSurBaseByWelfareTypeId.get(welfareTypeId);
                                if (sinSurBase != null) {
                                    SXSSFCell sinSurBaseCell = row.createCell(cellIndex);
                                    String fieldName = columnSplit[1];
                                    switch (fieldName) {
                                        case "insured":
                                            // Writes the same label that the insured drop-down
                                            // offers, so a re-imported sheet passes the list
                                            // validation.
                                            sinSurBaseCell.setCellValue(this.dropDownMap.get(sinSurBase.getBoolean("insured")));
                                            break;
                                        case "personalcontribution":
                                        case "companycontribution":
                                            // The entry rows are scanned for the insurance
                                            // property mapped to this field name, and its numvalue
                                            // is written as text. If several rows match, the last
                                            // one wins; if none match, the cell stays empty.
                                            DynamicObjectCollection entryentity = sinSurBase.getDynamicObjectCollection("entryentity");
                                            for (DynamicObject object : entryentity) {
                                                if (object.getLong("insuranceprop.id") == SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.get(fieldName)) {
                                                    sinSurBaseCell.setCellValue(object.getString("numvalue"));
                                                }
                                            }
                                            break;
                                        case "remarks":
                                            // The remarks column is filled from the base's
                                            // description field.
                                            sinSurBaseCell.setCellValue(sinSurBase.getString("description"));
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                cellIndex++;
                            }
                        }
                    }
                }

                startIndex++;
            }
            // Progress is counted per batch, so a poller sees the count jump by up to 500 at a
            // time.
            complete += partitionFiles.size();
            isitAppCache.put("complete", complete);
        }
    }

    /**
     * Builds the cell style for effective-date cells: the user's date format plus the same
     * borders, fill and alignment that getColumnStyle applies to template cells.
     */
    private CellStyle setDateCellStyle(SXSSFWorkbook wb) {
        CellStyle headColumnStyle = wb.createCellStyle();
        DataFormat dataFormat = wb.createDataFormat();
        headColumnStyle.setDataFormat(dataFormat.getFormat(getUserDateFormat()));

        headColumnStyle.setBorderBottom(BorderStyle.HAIR);
        headColumnStyle.setBorderTop(BorderStyle.HAIR);
        headColumnStyle.setBorderLeft(BorderStyle.HAIR);
        headColumnStyle.setBorderRight(BorderStyle.HAIR);
        // Uses the same fill index as the plain template cells that writeDescAndHeaderRow creates.
        headColumnStyle.setFillForegroundColor((short) 9);
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headColumnStyle.setAlignment(HorizontalAlignment.GENERAL);
        headColumnStyle.setVerticalAlignment(VerticalAlignment.JUSTIFY);
        headColumnStyle.setHidden(true);
        return headColumnStyle;
    }

    /**
     * 获取用户日期格式
     *
     * @return String 日期格式
     */
    public static String getUserDateFormat() {
        // The format is resolved in this order: the user's own dateformat, then the dateformat of
        // the user's plan, then "yyyy-MM-dd". Only the first settings record is read.
        String timeFormat = null;
        DynamicObject[] userFormatSettings = BusinessDataServiceHelper
                .load("inte_formatcfg", "dateformat,timeformat,plan.timeformat,plan.dateformat",
                        new QFilter[]{
                                new QFilter("user", "=", Long.parseLong(RequestContext.get().getUserId()))
                        });
        if (null != userFormatSettings && userFormatSettings.length > 0) {
            DynamicObject formatcfg = userFormatSettings[0];
            timeFormat = formatcfg.getString("dateformat");
            if (HRStringUtils.isEmpty(timeFormat)) {
                timeFormat = formatcfg.getString("plan.dateformat");
            }
        }
        if (HRStringUtils.isEmpty(timeFormat)) {
            timeFormat = "yyyy-MM-dd";
        }
        return timeFormat;
    }


    /**
     * 导出社保标准模板
     *
     * @param personIdList  人员档案id
     * @param welfarepayerId 参保单位
     * @param coanddimrefId  关联参保标准
     * @return url 导出模板路径
     */
    public String exportStdBaseExcelTemplate(List<Long> personIdList, long welfarepayerId, long coanddimrefId, long sinSurStdId,
                                             boolean isTemplate, String type) {
        // Returns an empty string when building or storing the workbook throws; the exception is
        // only logged.
        String url = "";
        try (SXSSFWorkbook wb = new SXSSFWorkbook()) {
            String timestamp = String.valueOf(new Date().getTime());
            String exportFileName;
            // Type "1" selects the template that adds or updates the standard together with the
            // bases; any other value selects the template that only updates bases.
            if (SITStringUtils.equals("1", type)) {
                exportFileName = MessageFormat.format(
                        ResManager.loadKDString("添加及更新参保标准及险种基数_导入模板_{0}.xlsx", "SinsurBaseImportService_17",
                                "sit-hcsi-business"), timestamp);

            } else {
                exportFileName = MessageFormat.format(
                        ResManager.loadKDString("仅更新险种基数_导入模板_{0}.xlsx", "SinsurBaseImportService_0",
                                "sit-hcsi-business"), timestamp);
            }
            // A null or empty id list gives an empty list, which produces a template with
            // description and header rows but no person rows.
            List<Map<String, String>> personDataList = this.assemblePersonDataList(personIdList);
            this.createStdBaseDataSheet(wb, personDataList, isTemplate, coanddimrefId, sinSurStdId, type, null, null, null);

            url = ExcelHelper.storeFile(wb, exportFileName);
        } catch (Exception e) {
            logger.error("SinsurBaseImportService  error : ", e);
        }
        return url;
    }


    /**
     * 生成社保基数导入失败结果excel
     *
     * @return 文件路径
     */
    public String genErrDataExcel(List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow,
                                  List<Map<String, String>> errDataList, String type, Long coanddimrefId, long sinSurStdId) {
        // dataHead and dataRow are the uploaded sheet's header and data rows, keyed by source
        // column index; errDataList holds maps shaped by assembleErrMap. Returns an empty string
        // on failure.
        String path = "";
        try (SXSSFWorkbook wb = new SXSSFWorkbook()) {
            String timestamp = String.valueOf(new Date().getTime());
            String exportFileName;
            if (SITStringUtils.equals("1", type)) {
                exportFileName = MessageFormat.format(
                        ResManager.loadKDString("添加及更新参保标准及险种基数_数据导入失败结果_{0}.xlsx", "SinsurBaseImportService_45",
                                "sit-hcsi-business"), timestamp);
            } else {
                exportFileName = MessageFormat.format(
                        ResManager.loadKDString("仅更新险种基数_数据导入失败结果_{0}.xlsx", "SinsurBaseImportService_46",
                                "sit-hcsi-business"), timestamp);
            }
            // Passing isTemplate false switches createStdBaseDataSheet to error mode: the uploaded
            // headers are copied back and only failing rows are written, with the message in
            // column 0.
            this.createStdBaseDataSheet(wb, null, false, coanddimrefId, sinSurStdId, type, dataHead, dataRow, errDataList);
            path = ExcelHelper.storeFilePath(wb, exportFileName);
        } catch (Exception e) {
            logger.error("SinsurBaseImportService_genErrDataExcel_error ", e);
        }
        return path;
    }


    /**
     * Both the template path and the error path go through here, so the header layout, plugin
     * columns, sample line and widths stay identical between a template and its error file.
     */
    private void createStdBaseDataSheet(SXSSFWorkbook wb, List<Map<String, String>> personDataList, boolean isTemplate,
                                        long coanddimrefId, long sinSurStdId, String type,
                                        List<Map<Integer, String>> dataHeader, List<Map<Integer, String>> dataRow, List<Map<String, String>> errDataList) {
        SXSSFSheet sheet = wb.createSheet();
        sheet.setRandomAccessWindowSize(-1);
        Map<String, String> descMap = new HashMap<>(2);
        // descMap is filled only for type "1"; the other layout has no header-derived description
        // text.
        List<List<Map<String, Object>>> headList = this.getHeaderListByType(coanddimrefId, sinSurStdId, type, descMap);
        List<List<Map<String, Object>>> descList;
        int headIndex;
        int dataIndex;
        if (SITStringUtils.equals("1", type)) {
            //导入更新标准基数
            descList = this.assembleStdBaseDescList(descMap);
            headIndex = 4;
            dataIndex = 6;
        } else {
            //导出仅更新险种基数使用插件自行添加行尾新增字段
            SinSurFileBaseImportAddExcelColumnEvent sinSurFileBaseImportAddExcelColumnEvent = new SinSurFileBaseImportAddExcelColumnEvent(headList);
            SinSurFileStdServiceHelper.addExcelColumn(sinSurFileBaseImportAddExcelColumnEvent);

            descList = this.assembleOnlyBaseDescDataList();
            headIndex = 2;
            dataIndex = 4;
        }
        // Runs in both modes, so the extension's sample-line hook is called for error files as
        // well.
        this.sampleLine(headList, descList, type);

        // 设置列宽
        this.setSheetColumnWidth(sheet, headList.get(0).size(), isTemplate);

        if (isTemplate) {
            this.writeDescAndHeaderRow(0, sheet, descList, isTemplate, dataHeader, "");
            this.writeDescAndHeaderRow(headIndex, sheet, headList, isTemplate, dataHeader, "");
            // Person rows fill only the first three columns; the remaining cells are left for the
            // user to enter.
            List<List<Map<String, Object>>> personList = this.assemblePersonList(personDataList);
            if (!SITListUtil.isEmpty(personList)) {
                //导入人员
                this.writeExportPersonData(dataIndex, sheet, personList, isTemplate);
            }
        } else {
            //描述及表头
            this.writeDescAndHeaderRow(0, sheet, headList, isTemplate, dataHeader, type);
            // Failing rows start at the same dataIndex as in the template, so the error file lines
            // up with the layout of the original sheet.
            this.writeErrorPersonData(dataRow, dataIndex, sheet, errDataList);
        }
    }

    /**
     * Rebuilds the last description row in place into exactly one cell per field-key column.
     * Existing cells keep their text and color, and each cell gains columnName, so extensions can
     * address cells by field key. For example, in the only-base layout that row has cells at
     * indexes 0 and 6; afterwards it has nine cells (more if columns were added), with 0 and 6
     * keeping their text.
     */
    private void sampleLine(List<List<Map<String, Object>>> headList, List<List<Map<String, Object>>> descList, String type) {

        List<Map<String, Object>> head = headList.get(0);
        List<Map<String, Object>> lastDescList = descList.get(descList.size() - 1);
        // Collectors.toMap requires distinct "index" values in this row; the description rows
        // built in this class satisfy that.
        Map<Object, Map<String, Object>> lastDescListByIndex = lastDescList
                .stream().collect(Collectors.toMap(map -> map.get("index"), k -> k));
        // The list is cleared rather than replaced, because it is the same object held inside
        // descList, so the rebuilt cells are what gets written.
        lastDescList.clear();

        for (Map<String, Object> headMap : head) {
            Object index = headMap.get("index");
            Map<String, Object> cellMap = lastDescListByIndex.get(index);
            // Columns with no description text get an empty, uncolored cell, so every column has a
            // sample-line cell.
            if (cellMap == null) {
                cellMap = new HashMap<>(16);
                cellMap.put("color", false);
                cellMap.put("value", "");
            }
            cellMap.put("columnName", headMap.get("value"));
            cellMap.put("index", index);
            lastDescList.add(cellMap);
        }

        // 进入插件执行
        SinSurFileBaseImportSampleLineEvent sinSurFileBaseImportSampleLineEvent = new SinSurFileBaseImportSampleLineEvent(type, lastDescList);
        // The proxy is created with DefaultSinSurFileBaseImportExtPlugin as the default
        // implementation and bound to the addSampleLine extension point.
        HRPluginProxy<ISinSurFileBaseImportExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(new DefaultSinSurFileBaseImportExtPlugin(), ISinSurFileBaseImportExtPlugin.class,
                "kd.sdk.sit.hcsi.formplugin.sinsurfilebase.ISinSurFileBaseImportExtPlugin#addSampleLine", null);

        // The result of the call is discarded; any effect on the sheet comes only through what the
        // plugin does with the event.
        hrPluginProxy.callReplaceIfPresent(plugin -> {
            plugin.addSampleLine(sinSurFileBaseImportSampleLineEvent);
            return null;
        });
    }

    /**
     * Writes one output row per failing source row, with the message in column 0 and the original
     * cells shifted right by one.
     */
    private void writeErrorPersonData(List<Map<Integer, String>> dataRow, int dataIndex, SXSSFSheet sheet,
                                      List<Map<String, String>> errDataList) {
        // Errors are grouped by their dataIndex string. When two errors name the same row, the
        // first is kept, so only one message per row reaches the file.
        Map<String, Map<String, String>> errMap = errDataList.stream()
                .collect(Collectors.toMap(key -> key.get("dataIndex"), Function.identity(), (v1, v2) -> v1));

        // This style is created on every call and uses the same fill index as the plain
        // description cells.
        CellStyle redColumnStyle = this.getColumnStyle(true, 0, 0, SITShowType.TEXT.getCode(), HorizontalAlignment.GENERAL,
                sheet.getWorkbook(), (short) 9, true);
        Font font = sheet.getWorkbook().createFont();
        font.setColor((short) 10);
        redColumnStyle.setFont(font);
        // An error under dataIndex "0" applies to the whole upload; its message is then repeated
        // on every data row.
        Map<String, String> errMsgMap = errMap.get("0");
        if (errMsgMap != null) {
            // With no data rows at all, only the message is written, on a single row.
            if (SITListUtil.isEmpty(dataRow)) {
                SXSSFRow errRow = sheet.createRow(dataIndex);
                SXSSFCell cell = errRow.createCell(0);
                cell.setCellValue(errMsgMap.get("errMsg"));
                cell.setCellStyle(redColumnStyle);
            } else {
                for (Map<Integer, String> data : dataRow) {
                    SXSSFRow row = sheet.createRow(dataIndex);
                    SXSSFCell cell = row.createCell(0);
                    cell.setCellValue(errMsgMap.get("errMsg"));
                    cell.setCellStyle(redColumnStyle);
                    for (Map.Entry<Integer, String> cellData : data.entrySet()) {
                        SXSSFCell dataCell = row.createCell(cellData.getKey() + 1);
                        dataCell.setCellValue(cellData.getValue());
                    }
                    dataIndex++;
                }
            }
        } else {
            Map<String, Map<Integer, String>> dataMap = new HashMap<>(16);
            // Source rows are keyed by 1-based sheet row number starting after dataIndex; for
            // example, with dataIndex 6 the first data row is "7" and the second "8". An error's
            // dataIndex must use this numbering to find its row.
            int index = dataIndex + 1;
            for (Map<Integer, String> single : dataRow) {
                dataMap.put(index + "", single);
                index++;
            }

            // Only rows that have an error are written, in HashMap iteration order of errMap
            // rather than in source row order.
            for (Map.Entry<String, Map<String, String>> entry : errMap.entrySet()) {
                Map<String, String> rowErrMsgMap = entry.getValue();
                SXSSFRow row = sheet.createRow(dataIndex);
                SXSSFCell errCell = row.createCell(0);
                errCell.setCellValue(rowErrMsgMap.get("errMsg"));
                errCell.setCellStyle(redColumnStyle);

                Map<Integer, String> dataRowMap = dataMap.get(entry.getKey());
                // If no source row matches the error's number, the output row holds only the
                // message.
                if (dataRowMap != null) {
                    for (Map.Entry<Integer, String> cellData : dataRowMap.entrySet()) {
                        SXSSFCell cell = row.createCell(cellData.getKey() + 1);
                        cell.setCellValue(cellData.getValue());
                    }
                }
                dataIndex++;
            }
        }
    }

    /**
     * Builds the error record read by writeErrorPersonData. dataIndex is the 1-based sheet row, or
     * 0 for an error that applies to the whole file, and isAll is stored as "1" or "0".
     */
    public Map<String, String> assembleErrMap(int dataIndex, boolean isAll, String fileNumber, String msg) {
        Map<String, String> errMap = new HashMap<>(4);
        errMap.put("fileNumber", fileNumber);
        errMap.put("errMsg", msg);
        errMap.put("isAll", isAll ? "1" : "0");
        errMap.put("dataIndex", String.valueOf(dataIndex));
        return errMap;
    }


    /**
     * For type "1", descMap receives the payer name, standard name, coanddimref id and data status
     * as a side effect; for other types it is left untouched.
     */
    public List<List<Map<String, Object>>> getHeaderListByType(long coanddimrefId, long sinSurStdId,
                                                               String type, Map<String, String> descMap) {
        List<List<Map<String, Object>>> headList;
        if (SITStringUtils.equals("1", type)) {
            headList = this.assembleStdBaseHeaderList(coanddimrefId, sinSurStdId, descMap);
        } else {
            headList = this.assembleOnlyBaseHeaderList();
        }
        return headList;
    }


    /**
     * Builds the four type "1" description rows: the payer, the standard and coanddimref, a title,
     * and the instruction row that sampleLine later rebuilds. A missing descMap key is formatted
     * by MessageFormat as the text "null".
     */
    private List<List<Map<String, Object>>> assembleStdBaseDescList(Map<String, String> descMap) {
        List<List<Map<String, Object>>> descList = new ArrayList<>(2);
        List<Map<String, Object>> rowList1 = new ArrayList<>(1);
        List<Map<String, Object>> rowList2 = new ArrayList<>(1);
        List<Map<String, Object>> rowList3 = new ArrayList<>(1);
        List<Map<String, Object>> rowList4 = new ArrayList<>(1);

        Map<String, Object> cellMap11 = new HashMap<>(2);
        cellMap11.put("index", 0);
        cellMap11.put("value", MessageFormat.format(
                ResManager.loadKDString("参保单位=“{0}”", "SinsurBaseImportService_42", "sit-hcsi-business"), descMap.get("welFarePayerName")));

        Map<String, Object> cellMap21 = new HashMap<>(2);
        cellMap21.put("index", 0);
        // Row 2 carries two cells, at columns 0 and 1.
        cellMap21.put("value", MessageFormat.format(
                ResManager.loadKDString("参保标准=“{0}”", "SinsurBaseImportService_43", "sit-hcsi-business"), descMap.get("sinSurStdName")));
        Map<String, Object> cellMap22 = new HashMap<>(2);
        cellMap22.put("index", 1);
        cellMap22.put("value", MessageFormat.format(
                ResManager.loadKDString("关联参保标准=“{0}”", "SinsurBaseImportService_47", "sit-hcsi-business"), descMap.get("coanddimref")));

        Map<String, Object> cellMap31 = new HashMap<>(2);
        cellMap31.put("index", 0);
        cellMap31.put("value", ResManager.loadKDString("社保基数设置 #", "SinsurBaseImportService_11",
                "sit-hcsi-business"));

        Map<String, Object> cellMap41 = new HashMap<>(3);
        cellMap41.put("index", 0);
        cellMap41.put("value", ResManager.loadKDString("1、请将鼠标移到灰色标题行查看字段录入要求\r\n2、红色带星号（*）的字段为必录字段\r\n#SetNULL（启用单元格输入NULL清空字段）\r\n3.当各个险种的是否参保列选择“否”时，不需填写险种的个人缴费基数、单位缴费基数",
                "SinsurBaseImportService_44", "sit-hcsi-business"));
        // color marks the instruction cell for the styles named red in writeDescAndHeaderRow;
        // sampleLine keeps this flag when it rebuilds the row.
        cellMap41.put("color", true);

        rowList1.add(cellMap11);
        rowList2.add(cellMap21);
        rowList2.add(cellMap22);
        rowList3.add(cellMap31);
        rowList4.add(cellMap41);

        descList.add(rowList1);
        descList.add(rowList2);
        descList.add(rowList3);
        descList.add(rowList4);

        return descList;
    }


    /**
     * Returns two parallel rows: field keys (header false) at index 0 and display names (header
     * true) at index 1, sharing the same column indexes. For a standard with types X and Y, the
     * keys are the four fixed ones, then X.insured, X.personalcontribution, X.companycontribution,
     * X.remarks, then the same four for Y, at indexes 0–11.
     */
    private List<List<Map<String, Object>>> assembleStdBaseHeaderList(long coanddimrefId, long sinSurStdId, Map<String, String> descMap) {
        List<List<Map<String, Object>>> headerList = new ArrayList<>(2);
        List<Map<String, Object>> numberList = new ArrayList<>(10);
        List<Map<String, Object>> nameList = new ArrayList<>(10);

        List<String> fixedNumberList = Arrays.asList("sinsurfile.number", "name", "empnumber", "bsed");
        List<String> fixedNameList = this.assembleFixedNameList();
        List<String> numberAfterFixList = Arrays.asList("insured", "personalcontribution", "companycontribution", "remarks");
        List<String> nameAfterFixList = Arrays.asList(
                ResManager.loadKDString("是否参保", "SinsurBaseImportService_18", "sit-hcsi-business"),
                ResManager.loadKDString("个人缴费基数", "SinsurBaseImportService_19", "sit-hcsi-business"),
                ResManager.loadKDString("单位缴费基数", "SinsurBaseImportService_20", "sit-hcsi-business"),
                ResManager.loadKDString("备注", "SinsurBaseImportService_21", "sit-hcsi-business"));

        headerList.add(numberList);
        headerList.add(nameList);

        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_coanddimref");
        QFilter filter = new QFilter("id", "=", coanddimrefId);
        // The payer name and data status come from this coanddimref record.
        DynamicObject coandDimRef = helper.queryOne("welfarepayer.name,datastatus", new QFilter[]{filter});

        // When the coanddimref is not found, both rows are returned empty, so callers get zero
        // columns and descMap stays empty.
        if (coandDimRef == null) {
            return headerList;
        }

        helper = new HRBaseServiceHelper("sitbs_sinsurstd");
        DynamicObject sinSurStd = helper.queryOne("id,name,stdentryentity.insurtype", sinSurStdId);

        DynamicObjectCollection sinsurstdObjs = sinSurStd.getDynamicObjectCollection("stdentryentity");

        descMap.put("welFarePayerName", coandDimRef.getString("welfarepayer.name"));
        descMap.put("sinSurStdName", sinSurStd.getString("name"));
        // The id itself is stored as the coanddimref description value.
        descMap.put("coanddimref", coanddimrefId + "");
        descMap.put("dataStatus", coandDimRef.getString("datastatus"));

        // 组装定义的列
        this.assembleFixNumberNameList(numberList, nameList, fixedNumberList, fixedNameList);

        // 组装险种组标科目和列
        if (!SITListUtil.isEmpty(sinsurstdObjs)) {
            for (DynamicObject stdobj : sinsurstdObjs) {
                String number = stdobj.getString("insurtype.number");
                String name = stdobj.getString("insurtype.name");
                this.addSinSurStdColumn(number, name, numberList, nameList, numberAfterFixList, nameAfterFixList);
            }
        }

        return headerList;
    }

    /**
     * Appends one block of columns per insurance type. Both rows use numberList.size() as the
     * block's start, which works because the two rows always grow together and are equal in length
     * before each call.
     */
    private void addSinSurStdColumn(String number, String name, List<Map<String, Object>> numberList,
                                    List<Map<String, Object>> nameList, List<String> tempNumberList,
                                    List<String> tempNameList) {
        int index = numberList.size();
        for (int i = 0; i < tempNumberList.size(); i++) {
            Map<String, Object> columnMap = new HashMap<>(2);
            columnMap.put("index", i + index);
            // The "number.field" key is what insertIntoSinSurBases splits at the dot to find the
            // type and the field.
            columnMap.put("value", number + "." + tempNumberList.get(i));
            columnMap.put("header", false);
            numberList.add(columnMap);
        }
        for (int j = 0; j < tempNameList.size(); j++) {
            Map<String, Object> columnMap = new HashMap<>(4);
            columnMap.put("index", j + index);
            columnMap.put("value", name + "." + tempNameList.get(j));
            columnMap.put("header", true);
            // Only the first column of the block (insured) is marked required, colored and given
            // the yes/no drop-down.
            if (j == 0) {
                // 是否参保
                columnMap.put("color", true);
                columnMap.put("mustInput", true);
                columnMap.put("isDropDown", true);
                columnMap.put("dropDownList", this.dropDownList);
            }
            nameList.add(columnMap);
        }
    }

    private void assembleFixNumberNameList(List<Map<String, Object>> numberList,
                                           List<Map<String, Object>> nameList,
                                           List<String> fixedNumberList,
                                           List<String> fixedNameList) {
        for (int i = 0; i < fixedNumberList.size(); i++) {
            Map<String, Object> fixedNumberMap = new HashMap<>(2);
            fixedNumberMap.put("index", i);
            fixedNumberMap.put("value", fixedNumberList.get(i));
            fixedNumberMap.put("header", false);
            numberList.add(fixedNumberMap);
        }

        for (int i = 0; i < fixedNameList.size(); i++) {
            Map<String, Object> fixedNameMap = new HashMap<>(2);
            fixedNameMap.put("index", i);
            fixedNameMap.put("value", fixedNameList.get(i));
            fixedNameMap.put("header", true);
            // Positions 0 and 3 are the file number and the effective date, the required fixed
            // columns.
            if (i == 0 || i == 3) {
                fixedNameMap.put("color", true);
                fixedNameMap.put("mustInput", true);
            }
            nameList.add(fixedNameMap);
        }
    }

    private List<String> assembleFixedNameList() {
        return Arrays.asList(
                ResManager.loadKDString("社保档案.档案编号", "SinsurBaseImportService_1", "sit-hcsi-business"),
                ResManager.loadKDString("姓名", "SinsurBaseImportService_2", "sit-hcsi-business"),
                ResManager.loadKDString("工号", "SinsurBaseImportService_3", "sit-hcsi-business"),
                ResManager.loadKDString("生效日期", "SinsurBaseImportService_6", "sit-hcsi-business"));
    }

    /**
     * Each person becomes one row holding only the file number, name and employee number, at
     * columns 0–2.
     */
    private List<List<Map<String, Object>>> assemblePersonList(List<Map<String, String>> personDataList) {
        List<List<Map<String, Object>>> personList = new ArrayList<>(personDataList.size());
        if (!SITListUtil.isEmpty(personDataList)) {
            for (Map<String, String> person : personDataList) {
                List<Map<String, Object>> rowList = new ArrayList<>(3);
                Map<String, Object> numberMap = new HashMap<>(2);
                numberMap.put("index", 0);
                numberMap.put("value", person.get("number"));
                Map<String, Object> nameMap = new HashMap<>(2);
                nameMap.put("index", 1);
                nameMap.put("value", person.get("name"));
                Map<String, Object> empNumberMap = new HashMap<>(2);
                empNumberMap.put("index", 2);
                empNumberMap.put("value", person.get("empnumber"));
                rowList.add(numberMap);
                rowList.add(nameMap);
                rowList.add(empNumberMap);
                personList.add(rowList);
            }
        }
        return personList;
    }

    private void writeExportPersonData(int startIndex, SXSSFSheet sheet, List<List<Map<String, Object>>> personDataList,
                                       boolean isTemplate) {
        for (List<Map<String, Object>> personData : personDataList) {
            SXSSFRow row = sheet.createRow(startIndex);
            for (Map<String, Object> cellData : personData) {
                // Outside template mode the cells shift right by one to leave column 0 for
                // messages.
                int cellIndex = (int) cellData.get("index");
                SXSSFCell cell;
                if (isTemplate) {
                    cell = row.createCell(cellIndex);
                } else {
                    cell = row.createCell(cellIndex + 1);
                }
                cell.setCellValue((String) cellData.get("value"));
            }
            startIndex++;
        }
    }

    /**
     * In the only-base layout each data row covers a single file and insurance type, with the type
     * given by name in column 3.
     */
    private List<List<Map<String, Object>>> assembleOnlyBaseHeaderList() {
        List<List<Map<String, Object>>> headerList = new ArrayList<>(10);
        List<Map<String, Object>> numberRowList = new ArrayList<>(10);
        List<Map<String, Object>> nameRowList = new ArrayList<>(10);
        List<String> numberList = Arrays.asList(
                "sinsurfile.number", "name", "empnumber", "welfaretype.name", "bsed",
                "insured", "personalcontribution", "companycontribution", "remarks");
        // The required columns are the file number, insurance type name, effective date and
        // insured; only the insured column at index 5 gets the yes/no list.
        List<Integer> mustInputColumn = Arrays.asList(0, 3, 4, 5);
        List<Integer> isDropDownColumn = Collections.singletonList(5);

        List<String> nameList = this.assembleOnlyBaseHeaderNameList();

        for (int i = 0; i < numberList.size(); i++) {
            Map<String, Object> numberCellMap = new HashMap<>(3);
            numberCellMap.put("index", i);
            numberCellMap.put("value", numberList.get(i));
            numberCellMap.put("header", false);
            numberRowList.add(numberCellMap);
        }

        for (int j = 0; j < nameList.size(); j++) {
            Map<String, Object> nameCellMap = new HashMap<>(4);
            nameCellMap.put("index", j);
            nameCellMap.put("value", nameList.get(j));
            nameCellMap.put("header", true);
            if (mustInputColumn.contains(j)) {
                nameCellMap.put("color", true);
                nameCellMap.put("mustInput", true);
            }
            if (isDropDownColumn.contains(j)) {
                nameCellMap.put("isDropDown", true);
                nameCellMap.put("dropDownList", this.dropDownList);
            }
            nameRowList.add(nameCellMap);
        }

        headerList.add(numberRowList);
        headerList.add(nameRowList);
        return headerList;
    }


    private List<String> assembleOnlyBaseHeaderNameList() {
        return Arrays.asList(
                ResManager.loadKDString("社保档案.档案编号", "SinsurBaseImportService_1", "sit-hcsi-business"),
                ResManager.loadKDString("姓名", "SinsurBaseImportService_2", "sit-hcsi-business"),
                ResManager.loadKDString("工号", "SinsurBaseImportService_3", "sit-hcsi-business"),
                ResManager.loadKDString("险种.名称", "SinsurBaseImportService_5", "sit-hcsi-business"),
                ResManager.loadKDString("生效日期", "SinsurBaseImportService_6", "sit-hcsi-business"),
                ResManager.loadKDString("是否参保", "SinsurBaseImportService_7", "sit-hcsi-business"),
                ResManager.loadKDString("个人缴费基数", "SinsurBaseImportService_8", "sit-hcsi-business"),
                ResManager.loadKDString("单位缴费基数", "SinsurBaseImportService_9", "sit-hcsi-business"),
                ResManager.loadKDString("备注", "SinsurBaseImportService_10", "sit-hcsi-business"));
    }

    /**
     * In template mode, descList rows are written from startIndex on. Otherwise descList and
     * startIndex are not used: the uploaded dataHeader rows are copied from row 0, one column to
     * the right.
     */
    private void writeDescAndHeaderRow(int startIndex, SXSSFSheet sheet, List<List<Map<String, Object>>> descList,
                                       boolean isTemplate, List<Map<Integer, String>> dataHeader, String type) {

        // Four styles are created per call. The plain and header pairs differ only in fill index
        // (9 versus 22), and the two named red share one font with color index 10.
        CellStyle columnStyle = this.getColumnStyle(true, 0, 0, SITShowType.TEXT.getCode(), HorizontalAlignment.GENERAL,
                sheet.getWorkbook(), (short) 9, true);
        CellStyle headerColumnStyle = this.getColumnStyle(true, 0, 0, SITShowType.TEXT.getCode(), HorizontalAlignment.GENERAL,
                sheet.getWorkbook(), (short) 22, true);
        CellStyle redHeaderColumnStyle = this.getColumnStyle(true, 0, 0, SITShowType.TEXT.getCode(), HorizontalAlignment.GENERAL,
                sheet.getWorkbook(), (short) 22, true);
        CellStyle redColumnStyle = this.getColumnStyle(true, 0, 0, SITShowType.TEXT.getCode(), HorizontalAlignment.GENERAL,
                sheet.getWorkbook(), (short) 9, true);
        Font font = sheet.getWorkbook().createFont();
        font.setColor((short) 10);
        redColumnStyle.setFont(font);
        redHeaderColumnStyle.setFont(font);
        // These are the type "1" required columns after the one-column shift: 0 and 3 become 1 and
        // 4, and the insured columns 4, 8, 12, 16 and 20 become 5, 9, 13, 17 and 21.
        List<Integer> errRedCellList1 = Arrays.asList(1, 4, 5, 9, 13, 17, 21);
        // These are the only-base required columns 0, 3, 4 and 5, each shifted right by one.
        List<Integer> errRedCellList2 = Arrays.asList(1, 4, 5, 6);

        if (isTemplate) {
            for (List<Map<String, Object>> rowData : descList) {
                SXSSFRow row = sheet.createRow(startIndex);
                this.createCellData(sheet, isTemplate, columnStyle, headerColumnStyle, redHeaderColumnStyle, redColumnStyle, rowData, row);
                startIndex++;
            }
        } else {
            // The uploaded header row i is copied into row i, so source row numbers decide the
            // styling in createErrCellData.
            for (int i = 0; i < dataHeader.size(); i++) {
                SXSSFRow row = sheet.createRow(i);
                Map<Integer, String> cellMap = dataHeader.get(i);
                this.createErrCellData(type, headerColumnStyle, redHeaderColumnStyle, redColumnStyle, errRedCellList1, errRedCellList2, i, row, cellMap);
            }
        }
    }

    /**
     * Styles copied header cells by source row: for type "1", row 3 (instructions) and row 5
     * (display names); for type "2", rows 1 and 3. Other rows, and other types, get no style.
     */
    private void createErrCellData(String type, CellStyle headerColumnStyle, CellStyle redHeaderColumnStyle,
                                   CellStyle redColumnStyle, List<Integer> errRedCellList1, List<Integer> errRedCellList2,
                                   int index, SXSSFRow row, Map<Integer, String> cellMap) {
        for (Map.Entry<Integer, String> cellEntry : cellMap.entrySet()) {
            SXSSFCell cell = row.createCell(cellEntry.getKey() + 1);
            cell.setCellValue(cellEntry.getValue());
            if (SITStringUtils.equals("1", type)) {
                if (index == 3) {
                    cell.setCellStyle(redColumnStyle);
                } else if (index == 5) {
                    // The key is shifted by one to match the position lists, which already include
                    // the message column.
                    if (errRedCellList1.contains(cellEntry.getKey() + 1)) {
                        cell.setCellStyle(redHeaderColumnStyle);
                    } else {
                        cell.setCellStyle(headerColumnStyle);
                    }
                }
            } else if (SITStringUtils.equals("2", type)) {
                if (index == 1) {
                    cell.setCellStyle(redColumnStyle);
                } else if (index == 3) {
                    if (errRedCellList2.contains(cellEntry.getKey() + 1)) {
                        cell.setCellStyle(redHeaderColumnStyle);
                    } else {
                        cell.setCellStyle(headerColumnStyle);
                    }
                }
            }
        }
    }

    /**
     * A flag that is absent counts as false; the Boolean casts assume the maps were built by this
     * class.
     */
    private void createCellData(SXSSFSheet sheet, boolean isTemplate, CellStyle columnStyle,
                                CellStyle headerColumnStyle, CellStyle redHeaderColumnStyle, CellStyle redColumnStyle,
                                List<Map<String, Object>> rowData, SXSSFRow row) {
        for (Map<String, Object> cellData : rowData) {
            int cellIndex = (int) cellData.get("index");
            SXSSFCell cell;
            if (isTemplate) {
                cell = row.createCell(cellIndex);
            } else {
                cell = row.createCell(cellIndex + 1);
            }
            String value;
            // Required columns get a leading "*", matching the instruction text about starred
            // fields.
            if (cellData.get("mustInput") != null && (Boolean) cellData.get("mustInput")) {
                value = "*" + cellData.get("value");
            } else {
                value = (String) cellData.get("value");
            }
            cell.setCellValue(value);

            if (cellData.get("header") != null && (Boolean) cellData.get("header")) {
                cell.setCellStyle(headerColumnStyle);
            } else {
                cell.setCellStyle(columnStyle);
            }
            // The color flag overrides the base style chosen just above, with header cells taking
            // the red header variant.
            if (cellData.get("color") != null && (Boolean) cellData.get("color")) {
                if (cellData.get("header") != null && (Boolean) cellData.get("header")) {
                    cell.setCellStyle(redHeaderColumnStyle);
                } else {
                    cell.setCellStyle(redColumnStyle);
                }
            }
            // The drop-down applies to the column below this header cell, not to the header
            // itself.
            if (cellData.get("isDropDown") != null && (Boolean) cellData.get("isDropDown")) {
                setCellValidation(sheet, cell, (List<String>) cellData.get("dropDownList"));
            }
        }
    }

    /**
     * The validation covers the rows below the cell, down to row 10000, in the same column. For
     * example, an insured header at row 5, column 4 restricts rows 6–10000 of column 4 to the
     * given list.
     */
    private static void setCellValidation(Sheet sheet, Cell cell, List<String> dropDownVals) {
        DataValidationHelper helper = sheet.getDataValidationHelper();
        int columnIndex = cell.getColumnIndex();
        CellRangeAddressList addressList = new CellRangeAddressList((cell.getRowIndex() + 1), 10000, columnIndex, columnIndex);
        DataValidationConstraint constraint = helper.createExplicitListConstraint(dropDownVals.toArray(new String[dropDownVals.size()]));
        DataValidation dataValidation = helper.createValidation(constraint, addressList);
        // XSSF validations get the arrow flag set to true and an error box for values outside the
        // list; any other implementation gets the flag set to false.
        if (dataValidation instanceof XSSFDataValidation) {
            dataValidation.setSuppressDropDownArrow(true);
            dataValidation.setShowErrorBox(true);
        } else {
            dataValidation.setSuppressDropDownArrow(false);
        }
        sheet.addValidationData(dataValidation);
    }

    /**
     * Writes a name/value pair into one row, at columns 0 and 1, or at 1 and 2 when isErr so that
     * column 0 stays free for a message.
     */
    private void addRowInfo(boolean isErr, int index, SXSSFSheet sheet, String value, String name, CellStyle taskDescColumnStyle) {
        SXSSFRow row = sheet.createRow(index);
        SXSSFCell nameCell = row.createCell(isErr ? 1 : 0);
        SXSSFCell valueCell = row.createCell(isErr ? 2 : 1);
        nameCell.setCellValue(name);
        valueCell.setCellValue(value);
        nameCell.setCellStyle(taskDescColumnStyle);
        valueCell.setCellStyle(taskDescColumnStyle);
    }

    /**
     * With isTmpl true, only DATE columns differ from plain text; with isTmpl false, AMOUNT uses
     * precision and NUM uses scale for the decimal places. Every call in this class passes isTmpl
     * true and TEXT, so those cells get the text format.
     */
    public static CellStyle getColumnStyle(boolean isTmpl, int precision, int scale, String columnType,
                                           HorizontalAlignment alignment, SXSSFWorkbook wb, short colorIndex, boolean needBoard) {
        CellStyle headColumnStyle = wb.createCellStyle();
        DataFormat dataFormat = wb.createDataFormat();
        short format;
        if (!isTmpl) {
            // Dates here always use "yyyy-MM-dd", unlike setDateCellStyle, which follows the
            // user's setting.
            if (SITStringUtils.equals(SITShowType.DATE.getCode(), columnType)) {
                format = dataFormat.getFormat("yyyy-MM-dd");
            } else {
                if (SITStringUtils.equals(SITShowType.AMOUNT.getCode(), columnType)) {
                    String amountFormat = getAmountFormat(precision);
                    format = dataFormat.getFormat(amountFormat);
                } else {
                    if (SITStringUtils.equals(SITShowType.NUM.getCode(), columnType)) {
                        String amountFormat = getAmountFormat(scale);
                        format = dataFormat.getFormat(amountFormat);
                    } else {
                        // "text" is POI's built-in text format, so cell content is kept as entered
                        // rather than turned into numbers or dates.
                        format = dataFormat.getFormat("text");
                    }
                }
            }
        } else {
            if (SITStringUtils.equals(SITShowType.DATE.getCode(), columnType)) {
                format = dataFormat.getFormat("yyyy-MM-dd");
            } else {
                format = dataFormat.getFormat("text");
            }
        }

        headColumnStyle.setDataFormat(format);
        if (needBoard) {
            headColumnStyle.setBorderBottom(BorderStyle.HAIR);
            headColumnStyle.setBorderTop(BorderStyle.HAIR);
            headColumnStyle.setBorderLeft(BorderStyle.HAIR);
            headColumnStyle.setBorderRight(BorderStyle.HAIR);
        }
        headColumnStyle.setFillForegroundColor(colorIndex);
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headColumnStyle.setAlignment(alignment);
        headColumnStyle.setVerticalAlignment(VerticalAlignment.JUSTIFY);
        headColumnStyle.setHidden(true);
        return headColumnStyle;
    }

    /**
     * Builds a fixed-decimal pattern: a precision of 2 gives "0.00", and 0 or any negative value
     * gives "0".
     */
    private static String getAmountFormat(int precision) {
        StringBuilder format = new StringBuilder("0");
        if (precision > 0) {
            format.append('.');
            for (int i = 0; i < precision; i++) {
                format.append('0');
            }
        }
        return format.toString();
    }


    /**
     * Builds the two only-base description rows: a title, then the instruction row that sampleLine
     * rebuilds into the sample line.
     */
    private List<List<Map<String, Object>>> assembleOnlyBaseDescDataList() {
        List<List<Map<String, Object>>> descList = new ArrayList<>(2);

        List<Map<String, Object>> rowList1 = new ArrayList<>(2);
        List<Map<String, Object>> rowList2 = new ArrayList<>(3);

        Map<String, Object> cellMap11 = new HashMap<>(2);
        cellMap11.put("index", 0);
        cellMap11.put("value", ResManager.loadKDString("社保基数设置 #", "SinsurBaseImportService_11",
                "sit-hcsi-business"));
        rowList1.add(cellMap11);
        Map<String, Object> cellMap21 = new HashMap<>(2);
        cellMap21.put("index", 0);
        cellMap21.put("value", ResManager.loadKDString("1、请将鼠标移到灰色标题行查看字段录入要求\r\n2、红色带星号（*）的字段为必录字段\r\n#SetNULL（启用单元格输入NULL清空字段）",
                "SinsurBaseImportService_12", "sit-hcsi-business"));
        cellMap21.put("color", true);

        Map<String, Object> cellMap23 = new HashMap<>(2);
        // Index 6 is the personal contribution column of the only-base header, beside the insured
        // column at 5, so the note sits over the columns it refers to.
        cellMap23.put("index", 6);
        cellMap23.put("value", ResManager.loadKDString("选择“否”时，不需填写险种的个人缴费基数、单位缴费基数",
                "SinsurBaseImportService_14", "sit-hcsi-business"));

        rowList2.add(cellMap21);
        rowList2.add(cellMap23);

        descList.add(rowList1);
        descList.add(rowList2);

        return descList;
    }


    /**
     * Widths are in 1/256ths of a character, so columnWidth is 8 characters: the first two columns
     * get 40, the listed ones 32 and the rest 24. In the type "1" layout, the listed indexes are
     * the personal and company contribution columns of the first five insurance types.
     */
    private void setSheetColumnWidth(SXSSFSheet sheet, int columnSize, boolean isTemplate) {
        List<Integer> list = Arrays.asList(5, 6, 9, 10, 13, 14, 17, 18, 21, 22);
        int columnWidth = 256 * 8;

        if (isTemplate) {
            for (int i = 0; i < columnSize; i++) {
                if (i == 0 || i == 1) {
                    sheet.setColumnWidth(i, columnWidth * 5);
                } else {
                    if (list.contains(i)) {
                        sheet.setColumnWidth(i, columnWidth * 4);
                    } else {
                        sheet.setColumnWidth(i, columnWidth * 3);
                    }
                }
            }
        } else {
            // In error mode column 0 holds messages at 40 characters, and i - 1 maps each later
            // column back to its template index, so the widths follow the shifted layout.
            sheet.setColumnWidth(0, columnWidth * 5);
            for (int i = 1; i <= columnSize; i++) {
                if (i == 1 || i == 2) {
                    sheet.setColumnWidth(i, columnWidth * 5);
                } else {
                    if (list.contains(i - 1)) {
                        sheet.setColumnWidth(i, columnWidth * 4);
                    } else {
                        sheet.setColumnWidth(i, columnWidth * 3);
                    }
                }
            }
        }
    }

    /**
     * 组装社保档案中人员的信息
     */
    private List<Map<String, String>> assemblePersonDataList(List<Long> personIdList) {
        // A null or empty id list returns an empty list without querying.
        if (SITListUtil.isEmpty(personIdList)) {
            return new ArrayList<>(0);
        }
        List<Map<String, String>> personDataList = new ArrayList<>(personIdList.size());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurfile");
        QFilter filter = new QFilter("id", "in", personIdList);
        // Each row carries the file number, name and employee number, read through the employee
        // reference.
        DynamicObjectCollection objs = helper.queryOriginalCollection("number,name,employee.empnumber", new QFilter[]{filter});
        if (!SITListUtil.isEmpty(objs)) {
            this.assemblePersonDataList(personDataList, objs);
        }
        return personDataList;
    }

    /**
     * 组装Map
     *
     * @param personDataList 人员信息list
     * @param objs           档案信息
     */
    private void assemblePersonDataList(List<Map<String, String>> personDataList, Collection<DynamicObject> objs) {
        for (DynamicObject dyObj : objs) {
            Map<String, String> data = new HashMap<>(3);
            data.put("number", dyObj.getString("number"));
            data.put("name", dyObj.getString("name"));
            data.put("empnumber", dyObj.getString("employee.empnumber"));
            personDataList.add(data);
        }
    }


    /**
     * Returns the standard, payer and coanddimref ids, and fills columnWelfareTypeIdMap with the
     * first column of each insurance type's block in the type "1" layout. For example, three
     * standard entries give keys 4, 8 and 12, since the fixed columns take 0–3 and each type takes
     * four columns.
     */
    public Map<String, Long> assembleSinsurWelfareDyMap(Long sinSurStdId, Long coanddimrefId,
                                                        Map<Integer, DynamicObject> columnWelfareTypeIdMap) {
        Map<String, Long> map = new HashMap<>(2);

        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_coanddimref");
        QFilter filter = new QFilter("id", "=", coanddimrefId);
        DynamicObject coandDimref = helper.queryOne("welfarepayer,bsed,bsled", new QFilter[]{filter});

        helper = new HRBaseServiceHelper("sitbs_sinsurstd");
        DynamicObject sinSurStd = helper.queryOne("id,name,stdentryentity.insurtype", sinSurStdId);

        map.put("sinsurstd", sinSurStd.getLong("id"));
        map.put("welfarepayer", coandDimref.getLong("welfarepayer.id"));
        map.put("coandDimref", coandDimref.getLong("id"));

        DynamicObjectCollection sinsurstdObjs = sinSurStd.getDynamicObjectCollection("stdentryentity");
        // This starting index and step of 4 must match assembleStdBaseHeaderList, or imported
        // cells would be read under the wrong insurance type.
        int columnIndex = 4;
        if (!SITListUtil.isEmpty(sinsurstdObjs)) {
            for (DynamicObject stdobj : sinsurstdObjs) {
                columnWelfareTypeIdMap.put(columnIndex, stdobj.getDynamicObject("insurtype"));
                columnIndex += 4;
            }
        }
        return map;
    }


}
