// Stand-in of the SIT base module's calculation mutex: rows of the persons whose bases are being
// calculated or changed, held in the host's lock table; a person already held is refused.
package kd.sit.sitbp.business.basecal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.HostState;

public class BaseCalMutexUtils {
    private static final String PREFIX = "calmutex/";

    /**
     * Takes the mutex of each file's person index; a file whose person is already held gets a
     * message in errMap. Returns the person index ids taken.
     */
    public static Collection<Long> addCalMutexData(List<DynamicObject> files, Map<Long, String> errMap, String source, Long taskId) {
        List<Long> taken = new ArrayList<>(files.size());
        for (DynamicObject file : files) {
            long personIndexId = file.getLong("personindexid");
            if (taken.contains(personIndexId)) {
                continue;
            }
            if (HostState.LOCKS.putIfAbsent(PREFIX + personIndexId, source) == null) {
                taken.add(personIndexId);
            } else {
                errMap.put(file.getLong("id"), "该人员正在进行基数计算或修改基数，请稍后再试。");
            }
        }
        return taken;
    }

    public static void deleteCalMutexData(Collection<Long> personIndexIds) {
        if (personIndexIds != null) {
            personIndexIds.forEach(personIndexId -> HostState.LOCKS.remove(PREFIX + personIndexId));
        }
    }
}
