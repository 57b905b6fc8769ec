/*
 * Exposes one custom permission name as a constant for code.
 */
package inlive.cocoa.randomtalk;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="inlive.cocoa.randomtalk.permission.C2D_MESSAGE";
    }
}
