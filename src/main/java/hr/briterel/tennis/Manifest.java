/*
 * Holds one custom permission name as a constant for code.
 */
package hr.briterel.tennis;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "hr.briterel.tennis.permission.C2D_MESSAGE";
    }
}
