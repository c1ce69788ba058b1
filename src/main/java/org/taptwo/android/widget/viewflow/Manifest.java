/*
 * Holds the app's C2D message permission name as a string constant.
 */
package org.taptwo.android.widget.viewflow;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.mibebex.main.permission.C2D_MESSAGE";
    }
}
