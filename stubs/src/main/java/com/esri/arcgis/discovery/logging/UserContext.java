// Stand-in for the maker's discovery logging library: the user that the current request runs for.
package com.esri.arcgis.discovery.logging;

/** Holds, per thread, the name of the user the current request runs for (recorded with each log record). */
public class UserContext {

    private static final ThreadLocal<String> USER_NAME = new ThreadLocal<String>();

    public static void setUserName(String userName) {
        USER_NAME.set(userName);
    }

    public static String getUserName() {
        return USER_NAME.get();
    }
}
