/*
 * Counts seeded rows under the filters built by AuthorizedQFilterHelper and
 * SocialInsuranceCalHelper, showing how data rules combine and that the seed's current user is
 * limited by none of them.
 */
package kd.sit.hcsi.business.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import standin.Host;

/**
 * D13: the permission filters, applied to the seed's rows.
 */
class AuthorizedQFilterHelperTest {
    private static final HRBaseServiceHelper PERSONS = new HRBaseServiceHelper("hcsi_calperson");

    @BeforeEach
    void boot() {
        Host.boot("seeds/cal.json");
    }

    private static int persons(QFilter filter) {
        return PERSONS.count("id", filter.toArray());
    }

    @Test
    void dataRulesBecomeOneFilter() {
        // null means no permission and matches nothing; an empty list means no rule and matches
        // all four persons.
        assertEquals(0, persons(AuthorizedQFilterHelper.getAuthorizedQFilter(null)), "no permission matches nothing");
        assertEquals(4, persons(AuthorizedQFilterHelper.getAuthorizedQFilter(new ArrayList<>())), "no rule matches all");
        // The rules are wrapped in an ArrayList because the helper removes from the list, which a
        // fixed-size Arrays.asList list rejects with UnsupportedOperationException.
        List<QFilter> rules = new ArrayList<>(Arrays.asList(new QFilter("sinsurtask", "=", 801L), new QFilter("calstatus", "=", "0")));
        // Both rules apply together: the persons of task 801 with status 0, two of them.
        assertEquals(2, persons(AuthorizedQFilterHelper.getAuthorizedQFilter(rules)));
        assertEquals(1, rules.size(), "the first rule is taken out of the caller's list");
    }

    @Test
    void theCurrentUserSeesEveryRowAndPayer() {
        // Each filter below matches every seeded row of its entity: 4 persons, 5 files, 4 tasks
        // and both payers.
        assertEquals(4, persons(AuthorizedQFilterHelper.getAuthorizedDataRuleQFilter("hcsi_calperson", "donothing_audit")));
        assertEquals(4, persons(SocialInsuranceCalHelper.getCalPersonAuthorizedDataQFilterByPermission("4715a0df000000ac")));
        assertEquals(4, persons(SocialInsuranceCalHelper.getDataRuleQFilter(null)));
        assertEquals(5, new HRBaseServiceHelper("hcsi_sinsurfile")
                .count("id", SocialInsuranceCalHelper.getAuthorizedDataRuleQFilterOf("hcsi_sinsurfile", "2").toArray()));
        assertEquals(4, new HRBaseServiceHelper("hcsi_sinsurtask")
                .count("id", SocialInsuranceCalHelper.getCalTaskAuthorizedDataRuleQFilter("donothing_audit").toArray()));
        assertEquals(2, new HRBaseServiceHelper("sitbs_welfarepayer")
                .count("id", AuthorizedQFilterHelper.welfarePayerDataAuthFilter("hcsi_sinsurtask", null).toArray()));
    }
}
