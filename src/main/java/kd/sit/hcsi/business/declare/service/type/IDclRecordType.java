/*
 * What the caller hands in to a declaration-record run: the records to generate or update (as
 * DTOs), the flow it comes from (record list or person list), whether existing records may be
 * updated, and the page that shows the progress. The caller supplies the implementation.
 */
package kd.sit.hcsi.business.declare.service.type;

import java.util.List;

import kd.sit.hcsi.business.declare.dto.DclRecordDTO;

public interface IDclRecordType {
    /** The records of this run; the validator and the service mark and fill them in place. */
    List<DclRecordDTO> getDclRecordDTOS();

    /** The run comes from the declaration-record list. */
    boolean isUpdateDclRecordList();

    /** The run comes from the declaration-person list. */
    boolean isUpdateDclPersonList();

    /** Some record of the run exists already. */
    boolean isDclRecordExists();

    /** Records that exist already are updated, not only new ones added. */
    boolean isAddAndUpdateDclRecord();

    /** The kind of records generated, handed to the file query. */
    String getRecordType();

    /** The page showing the run, or null. */
    String getPageId();
}
