// Stand-in of the SIT base module's export result: the messages of the export.
package kd.sit.sitbp.business.helper.excel.model;

import java.util.ArrayList;
import java.util.List;

public class ExportResult {
    private final List<String> messages = new ArrayList<>();

    public ExportResult(int rowCount) {
    }

    public void addMessage(String message) {
        messages.add(message);
    }

    /** The messages joined, cut to at most maxLength characters. */
    public String generateMessage(int maxLength) {
        String text = String.join(";", messages);
        return text.length() > maxLength ? text.substring(0, maxLength) : text;
    }
}
