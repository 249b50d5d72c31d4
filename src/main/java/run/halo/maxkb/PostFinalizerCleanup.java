/*
 * Runs a one-time migration when the plugin starts: it strips the maxkb-post-protection finalizer
 * from every post, then marks the plugin's ConfigMap with an annotation so later starts skip the
 * work. Each post update goes through updateWithRetry. On an optimistic-lock conflict, it
 * refetches the post, reapplies the same change and retries with backoff. The whole chain is
 * blocked on for at most ten seconds inside an async listener.
 */
package run.halo.maxkb;

import java.time.Duration;
import java.util.Set;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

import org.springframework.context.event.EventListener;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.app.core.extension.content.Post;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.MetadataUtil;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.plugin.PluginContext;
import run.halo.app.plugin.event.PluginStartedEvent;

@Component
@RequiredArgsConstructor
public class PostFinalizerCleanup {

    private static final String FINALIZER_NAME = "maxkb-post-protection";
    /**
     * Annotation key on the ConfigMap; once it is present, the migration is skipped.
     */
    private static final String MIGRATION_FOR_1_0_0 = "migration-for-1.0.0";

    private final ReactiveExtensionPaginatedOperator operator;

    private final ReactiveExtensionClient client;

    private final PluginContext pluginContext;


    @Async
    @EventListener(PluginStartedEvent.class)
    public void onPluginStarted() {
        String configMapName = pluginContext.getConfigMapName();
        // If the ConfigMap is missing, the chain is empty and nothing runs. The annotation is
        // written only after the post updates complete, so an error part-way leaves it unset and
        // the migration runs again on the next start.
        fetchConfigMap(configMapName)
            .filter(cm -> !MetadataUtil.nullSafeAnnotations(cm).containsKey(MIGRATION_FOR_1_0_0))
            // remove all finalizers from all posts
            .flatMap(cm -> operator.list(Post.class, new ListOptions())
                .flatMap(post -> updateWithRetry(post,
                    p -> ExtensionUtil.removeFinalizers(p.getMetadata(), Set.of(FINALIZER_NAME)))
                )
                .then(Mono.just(cm)))
            .flatMap(cm -> {
                MetadataUtil.nullSafeAnnotations(cm)
                    .put(MIGRATION_FOR_1_0_0, "true");
                // Saving the ConfigMap with the new annotation records the migration as done.
                return client.update(cm);
            })
            .block(Duration.ofSeconds(10));
    }

    Mono<ConfigMap> fetchConfigMap(String name) {
        return client.fetch(ConfigMap.class, name);
    }

    /**
     * Applies the change to the given post and saves it. On an optimistic-lock failure the
     * in-memory copy is stale, so the change is redone on a freshly fetched post.
     */
    Mono<Void> updateWithRetry(Post post, Consumer<Post> changeAction) {
        changeAction.accept(post);
        return client.update(post)
            .onErrorResume(OptimisticLockingFailureException.class,
                e -> updatePost(post.getMetadata().getName(), changeAction))
            .then();
    }

    private Mono<Post> updatePost(String postName, Consumer<Post> changeAction) {
        // Mono.defer makes each retry fetch the post again rather than resubmit the same stale
        // object. There are up to 5 retries with backoff starting at 100 ms, and only
        // OptimisticLockingFailureException is retried; other errors fail at once.
        return Mono.defer(() -> client.fetch(Post.class, postName)
                .flatMap(p -> {
                    changeAction.accept(p);
                    return client.update(p);
                }))
            .retryWhen(Retry.backoff(5, Duration.ofMillis(100))
                .filter(OptimisticLockingFailureException.class::isInstance));
    }
}
