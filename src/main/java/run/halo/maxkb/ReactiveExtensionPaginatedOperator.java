package run.halo.maxkb;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.PageRequest;
import run.halo.app.extension.ReactiveExtensionClient;

/**
 * Lists extensions page by page, so that no single call holds all of them.
 */
@Component
@RequiredArgsConstructor
public class ReactiveExtensionPaginatedOperator {

    private static final int PAGE_SIZE = 100;

    private final ReactiveExtensionClient client;

    /**
     * Emits every extension that matches the options, reading the next page only when the
     * previous one has been emitted.
     */
    public <E extends AbstractExtension> Flux<E> list(Class<E> type, ListOptions options) {
        return list(type, options, 1);
    }

    private <E extends AbstractExtension> Flux<E> list(Class<E> type, ListOptions options,
        int page) {
        return client.listBy(type, options, new PageRequest(page, PAGE_SIZE, null, false))
            .flatMapMany(result -> {
                var items = Flux.fromIterable(result.getItems());
                if ((long) page * PAGE_SIZE >= result.getTotal()) {
                    return items;
                }
                return items.concatWith(Flux.defer(() -> list(type, options, page + 1)));
            });
    }
}
