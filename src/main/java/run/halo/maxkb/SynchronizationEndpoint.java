/*
 * Exposes a paged, queryable listing of Synchronization records and a trigger for rebuilding
 * documents, under the same console API group version as MaxKBEndpoint. The list route uses
 * SynchronizationQuery to turn query parameters into list options and a page request, then returns
 * the client's ListResult. The sync route only publishes a HaloDocumentRebuildRequestEvent and
 * answers at once.
 */
package run.halo.maxkb;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.search.event.HaloDocumentRebuildRequestEvent;
import run.halo.maxkb.extension.Synchronization;

@Slf4j
@Component
@RequiredArgsConstructor
public class SynchronizationEndpoint implements CustomEndpoint {

    private final ReactiveExtensionClient client;

    private final ApplicationEventPublisher eventPublisher;

    public RouterFunction<ServerResponse> endpoint() {
        // Suffix "/sync" keeps these operations in their own OpenAPI tag, separate from the
        // "/maxkb" ones.
        String tag = groupVersion().toString() + "/sync";
        return SpringdocRouteBuilder.route()
            .GET("synchronizations", this::listSynchronizations, builder -> {
                builder.operationId("listSynchronizations")
                    .description("List synchronizations")
                    .tag(tag)
                    .response(responseBuilder()
                        .implementation(
                            ListResult.generateGenericClass(Synchronization.class))
                    );
                // Adds the parameter declarations SynchronizationQuery provides to this
                // operation's docs, so the documented parameters follow the query class.
                SynchronizationQuery.buildParameters(builder);
            })
            .POST("sync-documents", this::synchronizationDocuments, builder -> builder
                .operationId("synchronizationDocuments")
                .description("Synchronize documents")
                .tag(tag)
                .response(responseBuilder()
                    .implementation(Void.class))
            )
            .build();
    }

    private Mono<ServerResponse> listSynchronizations(ServerRequest request) {
        // One query object supplies both the list options and the page request, so the filter and
        // the paging come from the same parsed request.
        var syncQuery = new SynchronizationQuery(request);
        return client.listBy(Synchronization.class,
                syncQuery.toListOptions(), syncQuery.toPageRequest())
            .flatMap(listResult -> ServerResponse.ok().bodyValue(listResult));
    }

    private Mono<ServerResponse> synchronizationDocuments(ServerRequest request) {
        // The response is 200 with an empty body as soon as the event is published; it says
        // nothing about how the rebuild itself goes.
        eventPublisher.publishEvent(new HaloDocumentRebuildRequestEvent(this));
        return ServerResponse.ok().build();
    }

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.api.maxkb.halo.run/v1alpha1");
    }
}
