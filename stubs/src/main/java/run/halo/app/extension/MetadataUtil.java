// Stand-in for the Halo host API: helpers for extension metadata.
package run.halo.app.extension;

import java.util.HashMap;
import java.util.Map;

public final class MetadataUtil {

    private MetadataUtil() {
    }

    /**
     * The extension's own annotations, created empty first when it has none.
     */
    public static Map<String, String> nullSafeAnnotations(AbstractExtension extension) {
        Metadata metadata = extension.getMetadata();
        if (metadata.getAnnotations() == null) {
            metadata.setAnnotations(new HashMap<>());
        }
        return metadata.getAnnotations();
    }
}
