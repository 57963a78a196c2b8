package tms.tw.governmentcase.TainanBus;

/**
 * Holds the C2D_MESSAGE permission name as a constant so code can refer to it.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="tms.tw.governmentcase.TainanBus.permission.C2D_MESSAGE";
    }
}
