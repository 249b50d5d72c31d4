// Stand-in for the Halo host API: hands out the implementations of an extension point.
package run.halo.app.plugin.extensionpoint;

import reactor.core.publisher.Flux;

public interface ExtensionGetter {
    <T> Flux<T> getExtensions(Class<T> extensionPoint);
}
