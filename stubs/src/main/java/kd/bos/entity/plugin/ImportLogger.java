// Stand-in of the platform's import logger: the messages of each row of an import.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportLogger {
    private Map<Integer, List<ImportLog>> logCache = new HashMap<>();

    public Map<Integer, List<ImportLog>> getLogCache() {
        return logCache;
    }

    public void setLogCache(Map<Integer, List<ImportLog>> logCache) {
        this.logCache = logCache;
    }

    public ImportLog log(int rowIndex, String message) {
        ImportLog log = new ImportLog(message);
        logCache.computeIfAbsent(rowIndex, key -> new ArrayList<>()).add(log);
        return log;
    }

    /** One message of a row; failed when the row is not imported. */
    public static class ImportLog {
        private final String message;
        private boolean failed;

        public ImportLog(String message) {
            this.message = message;
        }

        public ImportLog fail() {
            failed = true;
            return this;
        }

        public String getMessage() {
            return message;
        }

        public boolean isFailed() {
            return failed;
        }
    }
}
