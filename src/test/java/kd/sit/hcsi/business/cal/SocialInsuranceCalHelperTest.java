/*
 * Checks the static helpers of SocialInsuranceCalHelper on the seeded cal data. It covers task
 * status and pushstatus rolled up from calculation persons, and task items and actual payers
 * rebuilt from persons and files. It also covers lookup of current and history files,
 * pre-calculation configuration per payer, item columns ordered by the display scheme, summed item
 * values, and the show parameters of the pages the helper opens. Each test reseeds the store, so
 * edits to tasks, persons or file versions do not carry into other tests.
 */
package kd.sit.hcsi.business.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sit.sitbp.common.entity.social.InsuredParamConfigDTO;
import kd.sit.sitbp.common.entity.social.InsuredParamConfigResultDTO;
import kd.sit.sitbp.common.entity.social.PreCalCfgDTO;
import standin.Host;
import standin.View;

/**
 * D9-D12: task upkeep, pre-calculation configuration and files, item columns, page parameters.
 */
class SocialInsuranceCalHelperTest {
    /**
     * These helpers hold no per-test state, so they are shared by every test.
     */
    private static final HRBaseServiceHelper TASKS = new HRBaseServiceHelper("hcsi_sinsurtask");
    private static final HRBaseServiceHelper PERSONS = new HRBaseServiceHelper("hcsi_calperson");

    @BeforeEach
    void boot() {
        Host.boot("seeds/cal.json");
    }

    /**
     * Each row of a multi-select base-data collection keeps the referenced id under
     * fbasedataid_id, so this turns the field into a plain id set.
     */
    private static Set<Long> ids(DynamicObject object, String field) {
        return object.getDynamicObjectCollection(field).stream().map(row -> row.getLong("fbasedataid_id")).collect(Collectors.toSet());
    }

    /**
     * The end of period 100 goes through getDayDate because the file and configuration lookups are
     * judged against that day.
     */
    private static Date periodEnd() {
        return SocialInsuranceCalHelper.getDayDate(new HRBaseServiceHelper("sitbs_sinsurperiod").queryOne(100L).getDate("enddate"));
    }

    /**
     * Both persons of task 801 move to calstatus "2" and pushed, which gives the task taskstatus
     * "2" and pushstatus "2". Then one person is set to "1", and the task falls back to "0".
     */
    @Test
    void taskStatusFollowsItsPersons() {
        DynamicObject[] rows = PERSONS.loadDynamicObjectArray(new Object[]{901L, 902L});
        for (DynamicObject row : rows) {
            row.set("calstatus", "2");
            row.set("pushstatus", "pushed");
        }
        PERSONS.save(rows);
        // Task 803 is passed with 801 to show that a task without persons is skipped rather than
        // reset.
        SocialInsuranceCalHelper.updateSinsurTaskCalStatus(Arrays.asList(801L, 803L));
        DynamicObject task = TASKS.queryOne(801L);
        assertEquals("2", task.getString("taskstatus"));
        assertEquals("2", task.getString("pushstatus"), "every person pushed");
        rows[1].set("calstatus", "1");
        PERSONS.save(rows);
        SocialInsuranceCalHelper.updateSinsurTaskCalStatus(Collections.singletonList(801L));
        assertEquals("0", TASKS.queryOne(801L).getString("taskstatus"));
        assertEquals("0", TASKS.queryOne(803L).getString("taskstatus"), "a task without persons is untouched");
    }

    @Test
    void taskItemsAndPayersComeFromItsPersons() {
        DynamicObject task = TASKS.queryOne(801L);
        // Item 504 is used by no person of the task, so the rebuild must drop it. The row is only
        // added in memory, and the check reads the saved task back.
        task.getDynamicObjectCollection("mulinsuranceitem").addNew().set("fbasedataid_id", 504L);
        // Payer 20 in the set adds to the payers taken from the files: the result holds payer 10
        // from the files and 20 from the set.
        SocialInsuranceCalHelper.updateCompanyInsuranceItemBy(task, new HashSet<>(Collections.singleton(20L)), 2);
        DynamicObject saved = TASKS.queryOne(801L);
        assertEquals(new HashSet<>(Arrays.asList(501L, 502L)), ids(saved, "mulinsuranceitem"), "the unused item drops off");
        assertEquals(new HashSet<>(Arrays.asList(10L, 20L)), ids(saved, "actualwelfarepayer"));
    }

    @Test
    void withoutTheTheoryPayerParameterTheTaskTakesTheFilesActualPayers() {
        HRBaseServiceHelper files = new HRBaseServiceHelper("hcsi_sinsurfile");
        DynamicObject version = files.queryOne(712L);
        version.set("welfarepayertheory", 20L);
        files.updateOne(version);
        // With a null payer set, the welfarepayertheory of 20 written on version 712 adds nothing,
        // so only payer 10 remains.
        SocialInsuranceCalHelper.updateCompanyInsuranceItemBy(TASKS.queryOne(801L), null, 2);
        assertEquals(Collections.singleton(10L), ids(TASKS.queryOne(801L), "actualwelfarepayer"));
    }

    @Test
    void preCalculationConfigurationPerPayer() {
        List<DynamicObject> hisFiles = new ArrayList<>();
        // For payers 10 and 20 the current files are 701 and 702. The history versions 711 and 712
        // are added to the list passed in, and the configuration call below works on those
        // versions.
        DynamicObject[] current = SocialInsuranceCalHelper.getCurrentFiles(periodEnd(), new HashSet<>(Arrays.asList(10L, 20L)), hisFiles, "2");
        assertEquals(new HashSet<>(Arrays.asList(701L, 702L)), Arrays.stream(current).map(f -> f.getLong("id")).collect(Collectors.toSet()));
        assertEquals(new HashSet<>(Arrays.asList(711L, 712L)), hisFiles.stream().map(f -> f.getLong("id")).collect(Collectors.toSet()));

        Set<String> errorNames = new HashSet<>();
        // The result is keyed by payer. The name of a payer without insured standards goes into
        // errorNames instead of failing the call.
        Map<Long, PreCalCfgDTO> dtoMap = SocialInsuranceCalHelper.getPreCalCfgDTOMap(hisFiles, periodEnd(), errorNames);
        PreCalCfgDTO dto = dtoMap.get(10L);
        assertEquals(1101L, dto.getInsuredStandardMap().get(1001L).getVid());
        assertEquals(new HashSet<>(Arrays.asList(501L, 502L)),
                dto.getInsuredStandardMap().get(1001L).getInsuredStandardTableMap().get(1201L).getInsuredItemIdSet());
        InsuredParamConfigDTO cfg = dto.getInsuredParamConfigMap().get(1201L);
        assertEquals(1400L, cfg.getId());
        // Entries keep their insertion order. Base ceiling item 505 comes first, then fetched
        // items 504 and 503 in row order, then calculated item 501, whose rule names other items
        // by id.
        assertEquals(Arrays.asList(505L, 504L, 503L, 501L), new ArrayList<>(cfg.getParamConfigResultMap().keySet()),
                "base ceilings first, then fetched items in row order, then calculated ones");
        InsuredParamConfigResultDTO calculated = cfg.getParamConfigResultMap().get(501L);
        assertEquals("503*504", calculated.getCalRule());
        assertTrue(errorNames.isEmpty());

        // Moving the first history version to payer 20, which has no standards, gives an empty map
        // and adds that payer's name to errorNames.
        DynamicObject otherPayerFile = hisFiles.get(0);
        otherPayerFile.set("welfarepayer", 20L);
        dtoMap = SocialInsuranceCalHelper.getPreCalCfgDTOMap(Collections.singletonList(otherPayerFile), periodEnd(), errorNames);
        assertTrue(dtoMap.isEmpty());
        assertEquals(Collections.singleton("乙公司"), errorNames, "a payer without standards is named");
    }

    @Test
    void itemColumnsPerTaskFollowTheDisplayScheme() {
        // Column keys put "s" before sum-item ids and "i" before item ids. Task 801 gives sum 1501
        // first, then items 502 and 501 in scheme order, and 502 carries the scheme's show name
        // instead of its own.
        Map<Long, List<InsuredStandard>> columns = SocialInsuranceCalHelper
                .getInsuranceItemAndCombinedItemInfoGroupByTasks(Collections.singletonList(801L), true);
        List<String> keys = columns.get(801L).stream().map(SocialInsuranceCalHelper::getColumnKey).collect(Collectors.toList());
        assertEquals(Arrays.asList("s1501", "i502", "i501"), keys);
        assertEquals("单位养老", columns.get(801L).get(1).getInsuredItemName(), "the scheme's show name");
        assertEquals("养老个人", columns.get(801L).get(2).getInsuredItemName());

        // getItemInfo returns items by ascending id whatever the input order. sortItemByScheme
        // then reorders the map it is given, in place, to task 801's scheme order.
        Map<Long, InsuredStandard> items = new LinkedHashMap<>(SocialInsuranceCalHelper.getItemInfo(Arrays.asList(502L, 501L)));
        assertEquals(Arrays.asList(501L, 502L), new ArrayList<>(items.keySet()));
        assertEquals(2, items.get(501L).getScale());
        SocialInsuranceCalHelper.sortItemByScheme(801L, items);
        assertEquals(Arrays.asList(502L, 501L), new ArrayList<>(items.keySet()));

        // The sum is written under its column key in the detail map and overwritten on the next
        // call. Person 901 sums to 240.00, while person 902 gives 50.00 because a row flagged
        // isnull adds nothing.
        Map<String, Object> detail = new HashMap<>();
        SocialInsuranceCalHelper.assembleSumItemData(SocialInsuranceCalHelper.assembleSumItemList(), detail, null,
                PERSONS.queryOne(901L).getDynamicObjectCollection("entryentity"), "2");
        assertEquals(new BigDecimal("240.00"), detail.get("s1501"));
        SocialInsuranceCalHelper.assembleSumItemData(SocialInsuranceCalHelper.assembleSumItemList(), detail, null,
                PERSONS.queryOne(902L).getDynamicObjectCollection("entryentity"), "2");
        assertEquals(new BigDecimal("50.00"), detail.get("s1501"), "a row flagged isnull adds nothing");

        // The second identical call must return the same map, now read from the cache the first
        // call filled.
        assertEquals(Collections.singletonMap(801L, new HashSet<>(Arrays.asList(501L, 502L))),
                SocialInsuranceCalHelper.getInsuredItemForTsak(Collections.singleton(801L)));
        assertEquals(Collections.singletonMap(801L, new HashSet<>(Arrays.asList(501L, 502L))),
                SocialInsuranceCalHelper.getInsuredItemForTsak(Collections.singleton(801L)), "served from the cache");
    }

    @Test
    void pageParametersAndMessages() {
        // The person list opens in a main new tab, with task 801's scheme, payer, period and
        // number as custom parameters. An unknown task id gives null rather than an exception.
        ListShowParameter list = SocialInsuranceCalHelper.getCalTableListForm(801L);
        assertEquals("hcsi_calperson", list.getBillFormId());
        assertEquals(ShowType.MainNewTabPage, list.getOpenStyle().getShowType());
        assertEquals(1601L, list.getCustomParam("displaySchId"));
        assertEquals("甲公司", list.getCustomParam("welfarename"));
        assertEquals("10", list.getCustomParam("welfareid"));
        assertEquals("2024年1月", list.getCustomParam("periodname"));
        assertEquals("T801", list.getCustomParam("tasknumber"));
        assertEquals(null, SocialInsuranceCalHelper.getCalTableListForm(9999L));

        // The generation detail list is filtered on sinsurgenrecord. The launch form carries
        // launchcal_callback_id, so its opener can act when it closes.
        ListShowParameter detail = SocialInsuranceCalHelper.getSinsurGenDetailForm(77L);
        assertEquals("hcsi_sinsurgendetail", detail.getBillFormId());
        assertEquals("sinsurgenrecord", detail.getListFilterParameter().getQFilters().get(0).getProperty());
        FormShowParameter launch = SocialInsuranceCalHelper.getLaunchCalForm();
        assertEquals("hcsi_launchcalculate", launch.getFormId());
        assertEquals("launchcal_callback_id", launch.getCloseCallBack().getActionId());
        FormShowParameter progress = SocialInsuranceCalHelper.getLoadingCalProgressForm("rec1", true);
        assertEquals(ShowType.Modal, progress.getOpenStyle().getShowType());
        assertEquals("rec1", progress.getCustomParam("recordId"));

        // viewCalReport filters the generation record list by the taskId parameter of the view's
        // form, while viewAllCalReport shows the list with no filter. The view keeps shown forms
        // in call order.
        FormShowParameter opened = new FormShowParameter();
        opened.setCustomParam("taskId", 801L);
        View view = new View("hcsi_calperson", opened);
        SocialInsuranceCalHelper.viewCalReport(view);
        SocialInsuranceCalHelper.viewAllCalReport(view);
        ListShowParameter report = (ListShowParameter) view.shownForms.get(0);
        assertEquals("hcsi_sinsurgenrecord", report.getBillFormId());
        assertEquals(801L, report.getListFilterParameter().getQFilters().get(0).getValue());
        assertTrue(((ListShowParameter) view.shownForms.get(1)).getListFilterParameter().getQFilters().isEmpty());

        ListShowParameter f7 = new ListShowParameter();
        SocialInsuranceCalHelper.setWelfarePayerF7Filter(f7, "hcsi_sinsurtask", "donothing_launchcal");
        // The payer filter is checked by counting payers through it: two audited, enabled payers
        // match.
        assertEquals(2, new HRBaseServiceHelper("sitbs_welfarepayer").count("id", f7.getListFilterParameter().getFilter().toArray()),
                "both audited, enabled payers are offered");

        // With 1 the message goes to a notification and false is returned. With 3 a form is shown
        // with the given title and true is returned.
        assertFalse(SocialInsuranceCalHelper.errorShowStyle(view, Collections.singletonList("错"), 1, "审核", "t", "red"));
        assertEquals("error: 错", view.notifications.get(0));
        assertTrue(SocialInsuranceCalHelper.errorShowStyle(view, Collections.singletonList("错"), 3, "审核", "标题", "yellow"));
        assertEquals("标题", view.shownForms.get(2).getCustomParam("title"));
    }
}
