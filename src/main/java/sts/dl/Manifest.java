/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package sts.dl;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "sts.dl.permission.C2D_MESSAGE";
    }
}
