/*
 * Holds one shared instance that exposes the application id as a constant.
 */
package core;

public final class AppInfo {
    private static final AppInfo INSTANCE = new AppInfo();

    public final String applicationId = "com.rallenia.rallenia";

    private AppInfo() {
    }

    public static AppInfo getInstance() {
        return INSTANCE;
    }
}
