// Stand-in for the Halo host API: reads and writes stored extensions.
package run.halo.app.extension;

import java.util.Comparator;
import java.util.function.Predicate;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Halo's client also deletes and gets; this stub declares neither.
 */
public interface ReactiveExtensionClient {

    <E extends AbstractExtension> Flux<E> list(Class<E> type, Predicate<E> predicate,
        Comparator<E> comparator);

    <E extends AbstractExtension> Mono<ListResult<E>> listBy(Class<E> type, ListOptions options,
        PageRequest page);

    <E extends AbstractExtension> Mono<E> fetch(Class<E> type, String name);

    <E extends AbstractExtension> Mono<E> create(E extension);

    <E extends AbstractExtension> Mono<E> update(E extension);
}
