/*
 * The steps of a declaration-record run, in the order a caller uses them: updateDclRecord runs the
 * base checks and says whether the user must confirm first; prepareUpdateDcl saves the records,
 * caches their file batches and publishes them (pushData), then opens the progress form.
 */
package kd.sit.hcsi.business.declare.service.cal;

public interface IDclService {
    /** Runs the base checks; true when the caller must ask for confirmation before preparing. */
    boolean updateDclRecord();

    /** True when existing records would be overwritten by this run. */
    boolean needConfirm();

    /** The checks every record passes before anything is saved. */
    void checkDataForBase();

    /** Saves the valid records, caches their file batches, publishes them and shows progress. */
    void prepareUpdateDcl();

    /** Publishes one message per cached batch of the successful records. */
    void pushData();

    /** Opens the progress form on the caller's page. */
    void openProgressForm();
}
