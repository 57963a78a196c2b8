package tw.soltatra.spot;

import android.content.Context;

/**
 * Looks resources up by type and name, so the spot classes need no generated R of their own.
 */
public class MResource {

    /**
     * Returns the id of the resource {@code name} of type {@code className} ("layout", "id", ...)
     * in the application's package, or 0 when there is no such resource.
     */
    public static int getIdByName(Context context, String className, String name) {
        return context.getResources().getIdentifier(name, className, context.getPackageName());
    }
}
