/*
 * Constants of the adjustment data of calculation persons.
 */
package kd.sit.hcsi.business.caladjust.constants;

import java.util.Collections;
import java.util.Set;

public final class AdjustDataConstants {
    /**
     * Data sources of the insurance items that take adjustment values and so become columns of the
     * adjustment grid: the calculated items ("C"), the same source the adjustment pages read from
     * the standard configurations.
     */
    public static final Set<String> ADJUST_DATA_SRC = Collections.singleton("C");

    private AdjustDataConstants() {
    }
}
