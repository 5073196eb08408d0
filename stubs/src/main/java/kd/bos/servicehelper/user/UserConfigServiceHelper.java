// Stand-in of the platform's user settings service: settings kept per user and key in the host's state.
package kd.bos.servicehelper.user;

import standin.HostState;

public class UserConfigServiceHelper {
    public static void setSetting(long userId, String key, String value) {
        HostState.SETTINGS.put(userId + "/" + key, value);
    }
}
