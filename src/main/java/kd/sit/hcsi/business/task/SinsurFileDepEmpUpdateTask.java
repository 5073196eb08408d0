/*
 * Schedule-run job that repairs social-insurance filing records lacking an employment relationship
 * or administrative organisation, then propagates that data to calculated persons. execute first
 * drains a shared, batched DataSet through updateSinSurFileDemEmp until it reports no more rows;
 * each batch is enriched by SinSurFileDepEmpHelper and written back, with -1 for anything
 * unresolved. It then walks every social-insurance task and refreshes its calculated persons as of
 * the task period's end date. Finally it turns the -1 markers back into 0. The order matters: the
 * -1 markers keep repaired rows out of the repeated query until the reset.
 */
package kd.sit.hcsi.business.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.sit.hcsi.business.file.SinSurFileDepEmpHelper;
import kd.sit.sitbp.business.hrperson.HrPersonInfoHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.constants.SITConstants;
import kd.sit.sitbp.common.entity.HrpiPersonInfoDTO;
import kd.sit.sitbp.common.util.SITListUtil;

/**
 * @Description: 定时任务-更新申报档案上的从业关系和管理组织
 */
public class SinsurFileDepEmpUpdateTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(SinsurFileDepEmpUpdateTask.class);
    /**
     * Rows gathered per batch before handing them to the helper and the batch update.
     */
    private static final int batchSize = 1000;
    /**
     * Chunk size for the calculated-person id lists sent to updateData.
     */
    private static final  int  SPLIT_SIZE = 1000;
    private static final String tableName = "t_hcsi_sinsurfile";

    /**
     * Selects only records missing either value. Rows written with -1 no longer match, so a re-run
     * query skips them.
     */
    private static final String sql = "select fid,fnumber,fsinsurstatus, femployeeid,fbsed,fbsled from t_hcsi_sinsurfile where fdepempid = 0 or fdepempid is null or fadminorgid = 0 or fadminorgid is null";

    /**
     * Cursor kept open across calls to updateSinSurFileDemEmp so each call continues where the
     * previous batch stopped.
     */
    private DataSet rows = null ;
    /**
     * Counts full batches read from the current cursor; reaching 1000 forces a fresh query.
     */
    private int queryBatch =  0;
    /**
     * Set when a batch fails, so the task stays enabled and its next run repairs those records.
     */
    private boolean batchFailed = false;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // Timing covers all three phases, logged only when they complete without an exception.
        long startTime = System.currentTimeMillis();
        try {

            boolean hasMoreRows = true;
            while (hasMoreRows) {
                // Loops until a call finds the cursor empty; a batch that fails inside the helper
                // still returns true, so processing moves on to the next batch, and marks the run
                // as failed.
                hasMoreRows = updateSinSurFileDemEmp( );
            }

            //按档案版本更新核定人员的从业关系和管理组织
            updateCalPerson();

            //把档案上标记为-1（未匹配到）的从业关系和管理组织重置为0
            resetZero();
        } catch (Exception e) {
            LOG.error("SinsurFileDepEmpUpdateTask execute error:", e);
            throw e;
        }

        // Reached only after all three phases succeed, since any exception is rethrown above; a
        // failed batch leaves the task enabled.
        if (!batchFailed) {
            UpgradeTaskHelper.disableTask(this.taskId);
        }
        LOG.info("SinsurFileDepEmpUpdateTask total use time:{}", System.currentTimeMillis() - startTime);
    }


    /**
     * 分批查询缺少从业关系或管理组织的申报档案并补全，仍有数据时返回true
     */
    private boolean updateSinSurFileDemEmp() {

        LOG.info("start to deal updateSinSurFileDemEmp ：{}", tableName);

        long startTimeMillis = System.currentTimeMillis();

        if (rows == null) {
            rows = DB.queryDataSet("updateSinSurFileDemEmp", SITConstants.SIT_ROUTE, sql);
        }
        // 查询满1000批次后重建dataset
        if(queryBatch >= 1000){
            rows.close();
            rows = DB.queryDataSet("updateSinSurFileDemEmp", SITConstants.SIT_ROUTE, sql);
            queryBatch = 0;
            LOG.info("完成1000批次查询后,dataset进行重置,防止超时!");
        }

        // An empty cursor is closed and ends the loop in execute; no batch is processed.
        if(!rows.hasNext()){
            rows.close();
            return false;
        }
        // 批量使用
        List<Map<String,Object>> sinSurFiles = new ArrayList<>(batchSize);
        int count = 0 ;
        while (rows.hasNext()) {

            Row row = rows.next();
            Map<String, Object> map = new HashMap<>(16);
            map.put("id", row.getLong("fid"));
            map.put("employeeId", row.getLong("femployeeid"));
            map.put("bsed", row.getDate("fbsed"));
            map.put("bsled", row.getDate("fbsled"));
            map.put("number", row.getString("fnumber"));
            map.put("sinsurstatus", row.getString("fsinsurstatus"));
            sinSurFiles.add(map);
            count++;
            // Stops at exactly batchSize rows and counts the batch; a final partial batch ends
            // because the cursor is exhausted and does not increment queryBatch.
            if(count >= batchSize ){
                queryBatch++;
                break;
            }
        }

        long endTimeMillis = System.currentTimeMillis();

        LOG.info(" execute query sinSurFile used : {}" ,
                (endTimeMillis-startTimeMillis));

        try{

            // Works on the same map instances, so the overloaded update below reads whatever
            // depemp and adminorg entries they hold afterwards.
            SinSurFileDepEmpHelper.updateSinSurFileDemEmp(sinSurFiles);

            long queryDemEmpEndTime = System.currentTimeMillis();

            LOG.info(" execute query demEmp used : {}",queryDemEmpEndTime-endTimeMillis);

            updateSinSurFileDemEmp(sinSurFiles);

            LOG.info(" execute update updateSinSurFileDemEmp used : {}",
                    (System.currentTimeMillis() - queryDemEmpEndTime));
        }catch (Exception e){
            // Errors are logged and remembered, so one bad batch does not stop the job but keeps
            // the task from being disabled.
            e.printStackTrace();
            LOG.info(" execute update updateSinSurFileDemEmp Exception : " ,e);
            batchFailed = true;
        }

        return true;

    }



    /**
     * 更新 申报档案上的从业关系id 以及 管理组织，缺失时写入-1
     */
    private void updateSinSurFileDemEmp(  List<Map<String,Object>> sinSurFiles) {

        String updateSql = "update " + tableName +" set fdepempid = ?,fadminorgid = ? where fid = ?";

        List<Object[]> updateList = new ArrayList<>(10);

        for(Map<String,Object> sinSurFile : sinSurFiles){

            Long sinSurFileId = (Long)sinSurFile.get("id");

            Object depEmp = sinSurFile.get("depemp");

            Object adminOrg = sinSurFile.get("adminorg");

            // Parameter order must match the SQL: depemp, adminorg, then fid. A missing value
            // becomes -1 instead of staying 0 or null, so the row no longer matches the select in
            // this run.
            Object[] obj = {depEmp == null ? Long.valueOf(-1) : depEmp,adminOrg == null ? Long.valueOf(-1): adminOrg,sinSurFileId};

            updateList.add(obj);

        }

        DB.executeBatch(SITConstants.SIT_ROUTE,updateSql,updateList);
    }

    /**
     * 按社保任务逐个更新核定人员的从业关系信息
     */
    private void updateCalPerson() {
        Set<Long> taskIds = new HashSet<>(64);
        // Every task is processed, with no filter on task state.
        String selectSql = "SELECT FID FROM T_HCSI_SINSURTASK";
        try (DataSet dataSet = HRDBUtil.queryDataSet("SinsurFileDepEmpUpdateTask", SITBaseConstants.DB_ROUTE_SIT, selectSql, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long taskId = row.getLong("FID");
                taskIds.add(taskId);
            }
        }
        for (Long taskId : taskIds) {
            updateForOneTask(taskId);
        }
        LOG.info("SinsurFileDepEmpUpdateTask.updateCalPerson: update successfully.");
    }


    private void updateForOneTask(Long taskId) {
        // Reads the task by primary key and pulls only its period end date, the date used to
        // resolve person data.
        DynamicObject taskDy = HRBaseServiceHelper.create("hcsi_sinsurtask").queryOne("sinsurperiod.enddate", taskId);
        // Tasks without a period or end date are skipped, since there is no date to resolve
        // against.
        if (taskDy == null || (taskDy.getDate("sinsurperiod.enddate") == null)) {
            return;
        }

        Date periodEndDate = taskDy.getDate("sinsurperiod.enddate");

        HRBaseServiceHelper helper = HRBaseServiceHelper.create("hcsi_calperson");
        QFilter filter = new QFilter("sinsurtask.id", "=", taskId);
        DynamicObjectCollection calPersonDys = helper.queryOriginalCollection("id", filter.toArray());
        if (calPersonDys == null || calPersonDys.isEmpty()) {
            return;
        }

        //更新从业关系
        List<Long> calPersonIds = calPersonDys.stream().map(calPersonDy -> calPersonDy.getLong("id")).collect(Collectors.toList());
        // For example, 2500 ids give chunks of 1000, 1000 and 500, each loaded and saved
        // separately.
        List<List<Long>> subCalPersonIdsList = SITListUtil.split(calPersonIds, SPLIT_SIZE);
        for (List<Long> subCalPersonIds : subCalPersonIdsList) {
            updateData(subCalPersonIds, periodEndDate);
        }
        LOG.info("SinsurFileDepEmpUpdateTask.updateForOneTask: update successfully.");
    }

    private void updateData(List<Long> calPersonIds, Date periodEndDate) {
        HRBaseServiceHelper helper = HRBaseServiceHelper.create("hcsi_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIds);
        // Loads both the current values and the filing-record version fields that seed the lookup.
        DynamicObject[] calPersonDys = helper.query("id,sinsurfilev.id,sinsurfilev.employee.id,sinsurfilev.person.id,sinsurfilev.depemp.id,sinsurfilev.adminorg.id,percrev.id,empjobrelv.id,depemp.id,adminorg.id",
                filter.toArray());
        if (calPersonDys == null || calPersonDys.length == 0) {
            return;
        }
        List<HrpiPersonInfoDTO> hrpiPersonInfoDTOs = new ArrayList<>(calPersonDys.length);
        for (DynamicObject calPersonDy : calPersonDys) {
            HrpiPersonInfoDTO hrpiPersonInfoDTO = new HrpiPersonInfoDTO();
            hrpiPersonInfoDTO.setSinsurFileVId(calPersonDy.getLong("sinsurfilev.id"));
            hrpiPersonInfoDTO.setDepempId(calPersonDy.getLong("sinsurfilev.depemp.id"));
            hrpiPersonInfoDTO.setAdminorgId(calPersonDy.getLong("sinsurfilev.adminorg.id"));
            hrpiPersonInfoDTO.setEmployeeId(calPersonDy.getLong("sinsurfilev.employee.id"));
            hrpiPersonInfoDTO.setPersonHrId(calPersonDy.getLong("sinsurfilev.person.id"));
            hrpiPersonInfoDTOs.add(hrpiPersonInfoDTO);
        }
        // Fills the DTOs for the period end date; the ids read back below come from these filled
        // DTOs.
        HrPersonInfoHelper.initHrpiPersonInfoDTO(hrpiPersonInfoDTOs, periodEndDate);
        // Keyed by filing-record version id; when several calculated persons share a version, the
        // first DTO wins and all of them receive its values.
        Map<Long, HrpiPersonInfoDTO> fileVIdAndHrpiPersonInfoDTOMap = hrpiPersonInfoDTOs.stream().collect(Collectors.toMap(HrpiPersonInfoDTO::getSinsurFileVId, hrpiPersonInfoDTO -> hrpiPersonInfoDTO, (oldVal, newVal) -> oldVal ));

        //更新calperson表信息
        for (DynamicObject calPersonDy : calPersonDys) {
            long fileVId = calPersonDy.getLong("sinsurfilev.id");
            HrpiPersonInfoDTO hrpiPersonInfoDTO = fileVIdAndHrpiPersonInfoDTOMap.get(fileVId);
            // Persons whose version has no DTO keep their current values but are still included in
            // the save.
            if (hrpiPersonInfoDTO != null) {
                calPersonDy.set("percrev", hrpiPersonInfoDTO.getPercrevId());
                calPersonDy.set("empjobrelv", hrpiPersonInfoDTO.getEmpjobrelvId());
                calPersonDy.set("depemp", hrpiPersonInfoDTO.getDepempId());
                calPersonDy.set("adminorg", hrpiPersonInfoDTO.getAdminorgId());
            }
        }
        helper.update(calPersonDys);
    }

    private void resetZero() {
        HRBaseServiceHelper sinSurFileHelper = HRBaseServiceHelper.create("hcsi_sinsurfile");
        // Picks records where either field holds the -1 marker written during the batch phase.
        QFilter depEmpFilter = new QFilter("depemp", "=", -1);
        QFilter adminOrgFilter = new QFilter("adminorg", "=", -1);
        depEmpFilter.or(adminOrgFilter);
        DynamicObject[] sinSurFiles = sinSurFileHelper.query("id,depemp,adminorg", depEmpFilter.toArray());
        for (DynamicObject sinSurFile : sinSurFiles) {
            // Only fields that load as null are set to 0; a field that loads with a value is left
            // as it is.
            if (sinSurFile.get("depemp") == null) {
                sinSurFile.set("depemp", 0);
            }
            if (sinSurFile.get("adminorg") == null) {
                sinSurFile.set("adminorg", 0);
            }

        }
        // Saves every matched record in one call, including ones where neither field changed.
        sinSurFileHelper.update(sinSurFiles);
    }


}
