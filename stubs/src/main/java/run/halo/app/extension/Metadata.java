// Stand-in for the Halo host API: an extension's metadata.
package run.halo.app.extension;

import java.time.Instant;
import java.util.Map;
import java.util.Set;

import lombok.Data;

@Data
public class Metadata {
    private String name;
    private String generateName;
    private Map<String, String> annotations;
    private Set<String> finalizers;
    private Long version;
    private Instant creationTimestamp;
}
