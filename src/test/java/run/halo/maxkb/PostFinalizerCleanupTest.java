/*
 * Checks PostFinalizerCleanup: on plug-in start it strips the maxkb-post-protection finalizer from
 * every post and marks the ConfigMap with a migration annotation, after which a second start
 * leaves posts alone. It also checks that an update hitting a version conflict is retried on a
 * freshly fetched post.
 */
package run.halo.maxkb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import run.halo.app.core.extension.content.Post;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.plugin.event.PluginStartedEvent;

class PostFinalizerCleanupTest extends PluginTestSupport {

    static final String PROTECTION = "maxkb-post-protection";

    Post post(String name, String... finalizers) {
        var post = new Post();
        post.getMetadata().setName(name);
        // A mutable set, so the code under test can remove from it.
        post.getMetadata().setFinalizers(new HashSet<>(Set.of(finalizers)));
        return client.create(post).block();
    }

    Set<String> finalizers(String name) {
        return client.fetch(Post.class, name).block().getMetadata().getFinalizers();
    }

    /**
     * Annotations appearing on the ConfigMap mark that the migration has ended.
     */
    boolean migrated() {
        return client.fetch(ConfigMap.class, "maxkb-configmap").block().getMetadata()
            .getAnnotations() != null;
    }

    @Test
    void removesTheFinalizerFromEveryPostOnce() {
        // The ConfigMap exists without annotations, so the migration has not yet run.
        var configMap = new ConfigMap();
        configMap.getMetadata().setName("maxkb-configmap");
        client.create(configMap).block();
        for (int i = 0; i < 250; i++) {
            // Even posts carry the finalizer and every post has "other", which must survive.
            post("post-" + i, i % 2 == 0 ? new String[] {PROTECTION, "other"} : new String[] {"other"});
        }

        context.publishEvent(new PluginStartedEvent(this));
        await(this::migrated);
        assertEquals("true", client.fetch(ConfigMap.class, "maxkb-configmap").block().getMetadata()
            .getAnnotations().get("migration-for-1.0.0"));
        for (int i = 0; i < 250; i++) {
            assertEquals(Set.of("other"), finalizers("post-" + i));
        }

        post("later", PROTECTION);
        // Runs on the test thread through the bare bean; with the annotation present, the later
        // post keeps its finalizer.
        target(PostFinalizerCleanup.class).onPluginStarted();
        assertEquals(Set.of(PROTECTION), finalizers("later"));
    }

    /**
     * The stale copy's update conflicts; only a retry on a fresh copy keeps "newer".
     */
    @Test
    void retriesAVersionConflictOnAFreshCopy() {
        var stale = post("post", PROTECTION, "other");
        var fresh = client.fetch(Post.class, "post").block();
        fresh.getMetadata().getFinalizers().add("newer");
        // Bumps the stored version, so stale is now out of date.
        client.update(fresh).block();

        target(PostFinalizerCleanup.class).updateWithRetry(stale,
            p -> ExtensionUtil.removeFinalizers(p.getMetadata(), Set.of(PROTECTION))).block();
        // Both other and newer remain, so only PROTECTION was removed, from a freshly fetched
        // copy.
        assertEquals(Set.of("other", "newer"), finalizers("post"));
    }
}
