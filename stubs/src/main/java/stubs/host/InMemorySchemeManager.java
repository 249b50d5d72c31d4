// Stand-in for the Halo host: the registry of extension types.
package stubs.host;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.index.IndexSpec;

public class InMemorySchemeManager implements SchemeManager {

    private final List<Scheme> schemes = new CopyOnWriteArrayList<>();

    @Override
    public void register(Class<? extends AbstractExtension> type,
        Consumer<List<IndexSpec>> indexSpecs) {
        // The index specs collected here are thrown away, while Halo's own scheme manager builds
        // indexes for the type from them.
        indexSpecs.accept(new ArrayList<>());
        schemes.add(Scheme.buildFromType(type));
    }

    @Override
    public void unregister(Scheme scheme) {
        schemes.remove(scheme);
    }

    public List<Scheme> schemes() {
        return List.copyOf(schemes);
    }
}
