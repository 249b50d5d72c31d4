// Stand-in for the Halo host API: helpers for extension metadata.
package run.halo.app.extension;

import java.util.Set;

public final class ExtensionUtil {

    private ExtensionUtil() {
    }

    public static void removeFinalizers(Metadata metadata, Set<String> finalizers) {
        if (metadata.getFinalizers() != null) {
            metadata.getFinalizers().removeAll(finalizers);
        }
    }
}
