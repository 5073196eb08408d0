// Stand-in of the platform's SessionManager: finds a page's view by page id (views made by the caller, standin.View).
package kd.bos.mvc;

import kd.bos.form.IFormView;
import standin.View;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public void setRequestThread(boolean requestThread) {
    }

    public IFormView getView(String pageId) {
        return View.of(pageId);
    }
}
