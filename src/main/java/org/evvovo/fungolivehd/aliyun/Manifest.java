/*
 * Holds one permission name as a string constant, nested under the permission class.
 */
package org.evvovo.fungolivehd.aliyun;

public final class Manifest {
    public static final class permission {
        public static final String MESSAGE = "org.agoo.android.permission.MESSAGE";
    }
}
