package tms.tw.governmentcase.TainanBus;

/**
 * Holds the app's own permission names as constants so code can refer to them. OWN_BROADCAST is
 * the signature permission that AndroidManifest.xml declares and the app holds: below Android 13,
 * where RECEIVER_NOT_EXPORTED is not honoured, a receiver registered with it gets no other app's
 * broadcasts.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="tms.tw.governmentcase.TainanBus.permission.C2D_MESSAGE";
        public static final String OWN_BROADCAST="tms.tw.governmentcase.TainanBus.permission.OWN_BROADCAST";
    }
}
