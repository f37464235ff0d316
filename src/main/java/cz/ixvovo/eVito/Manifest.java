/*
 * Holds the two custom permission name strings declared under the app's package.
 */
package cz.ixvovo.eVito;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="cz.ixvovo.eVito.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="cz.ixvovo.eVito.permission.MAPS_RECEIVE";
    }
}
