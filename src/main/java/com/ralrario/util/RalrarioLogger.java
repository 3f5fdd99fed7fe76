package com.ralrario.util;

import com.bugfender.sdk.Bugfender;

public class RalrarioLogger{

    /**
     * Prefixed to every tag so this app's entries can be filtered in the remote log.
     */
    private static final String TAG_PREFIX = "SPL/NT/";

    private static final String BF_USER_NAME = "com.ralrario.bf.user.name";
    private static final String BF_USER_ID = "com.ralrario.bf.user.id" ;
    private static final String BF_APP_VERSION_NAME = "com.ralrario.bf.app.version_name";
    private static final String BF_APP_VERSION_CODE = "com.ralrario.bf.app.version_code";

    /**
     * Identifies user with logs to remote web
     */
    @SuppressWarnings("unused")
    public static void logInUser(String userName, String userId) {
        // Old values are removed before the new ones are set, so a user switch does not leave the
        // previous user's keys attached.
        Bugfender.removeDeviceKey(BF_USER_NAME);
        Bugfender.removeDeviceKey(BF_USER_ID );

        Bugfender.setDeviceString(BF_USER_NAME, userName);
        Bugfender.setDeviceString(BF_USER_ID, userId);
    }

    /**
     * sends the app version to the remote web again
     */
    @SuppressWarnings("SameParameterValue")
    public static void logVersion() {
        Bugfender.removeDeviceKey(BF_APP_VERSION_NAME);
        Bugfender.removeDeviceKey(BF_APP_VERSION_CODE);

        // The version name and code are literals here rather than read from the build, so they
        // must be updated with each release.
        Bugfender.setDeviceString(BF_APP_VERSION_NAME, "2.4.1");
        Bugfender.setDeviceInteger(BF_APP_VERSION_CODE, 106);

    }

    /**
     * sends log to remote repository on error level
     * @param tag tag to be used for tracking
     * @param message associated message and context
     */
    @SuppressWarnings("unused")
    public static void error(String tag, String message) {
        Bugfender.e(TAG_PREFIX + tag, message);
    }

    /**
     * sends log to remote repository on warning level
     * @param tag tag to be used for tracking
     * @param message associated message and context
     */
    @SuppressWarnings("unused")
    public static void warn(String tag, String message) {
        Bugfender.w(TAG_PREFIX + tag, message);
    }

    /**
     * sends log to remote repository on info level
     * @param tag tag to be used for tracking
     * @param message associated message and context
     */
    @SuppressWarnings("unused")
    public static void info(String tag, String message) {
        Bugfender.i(TAG_PREFIX + tag, message);
    }
}
