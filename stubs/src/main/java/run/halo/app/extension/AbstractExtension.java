// Stand-in for the Halo host API: the base of every stored extension.
package run.halo.app.extension;

import lombok.Data;

@Data
public abstract class AbstractExtension {
    private Metadata metadata = new Metadata();
}
