// Stand-in for the Halo host API: registers extension types with their indexes.
package run.halo.app.extension;

import java.util.List;
import java.util.function.Consumer;

import run.halo.app.extension.index.IndexSpec;

public interface SchemeManager {

    void register(Class<? extends AbstractExtension> type, Consumer<List<IndexSpec>> indexSpecs);

    void unregister(Scheme scheme);
}
