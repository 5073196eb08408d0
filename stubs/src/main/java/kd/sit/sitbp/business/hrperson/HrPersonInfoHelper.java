// Stand-in of the SIT base module's HrPersonInfoHelper: fills a person's HR record ids at a date
// from the hrpi entities in the store.
package kd.sit.sitbp.business.hrperson;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.entity.HrpiPersonInfoDTO;

public class HrPersonInfoHelper {
    public static void initHrpiPersonInfoDTO(List<HrpiPersonInfoDTO> dtos, Date date) {
        for (HrpiPersonInfoDTO dto : dtos) {
            dto.setPercrevId(idAt("hrpi_percre", "person", dto.getPersonHrId(), "bsed", "bsled", date));
            dto.setEmpjobrelvId(idAt("hrpi_empjobrel", "employee", dto.getEmployeeId(), "bsed", "bsled", date));
            if (dto.getDepempId() == 0L) {
                dto.setDepempId(idAt("hrpi_depemp", "employee", dto.getEmployeeId(), "startdate", "enddate", date));
            }
            if (dto.getAdminorgId() == 0L && dto.getDepempId() != 0L) {
                DynamicObject depEmp = HRBaseServiceHelper.create("hrpi_depemp").queryOne("adminorg", dto.getDepempId());
                dto.setAdminorgId(depEmp == null ? 0L : depEmp.getLong("adminorg"));
            }
        }
    }

    /** The first record of the person or employee whose date range holds the date; primary positions only. */
    private static long idAt(String entity, String owner, long ownerId, String start, String end, Date date) {
        QFilter filter = new QFilter(owner, "=", ownerId).and(start, "<=", date).and(end, ">=", date);
        if ("hrpi_depemp".equals(entity)) {
            filter.and("isprimary", "=", "1");
        }
        DynamicObject[] rows = HRBaseServiceHelper.create(entity).query("id", filter.toArray(), "id asc");
        return rows.length == 0 ? 0L : rows[0].getLong("id");
    }
}
