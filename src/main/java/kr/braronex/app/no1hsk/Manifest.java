/*
 * Holds the app's custom permission name as a string constant.
 */
package kr.braronex.app.no1hsk;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "kr.braronex.app.no1hsk.permission.C2D_MESSAGE";
    }
}
