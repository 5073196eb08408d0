// Stand-in of the platform's permitted-org result: the stand-in user holds every org.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

public class HasPermOrgResult {
    private final boolean allOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = new ArrayList<>(hasPermOrgs);
    }

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
