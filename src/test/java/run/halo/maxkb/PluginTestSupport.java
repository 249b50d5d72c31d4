package run.halo.maxkb;

import static org.junit.jupiter.api.Assertions.fail;

import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.DisposableServer;

import stubs.host.HaloHost;
import stubs.host.InMemoryExtensionClient;
import stubs.maxkb.MaxKBServer;

import run.halo.app.extension.ConfigMap;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.plugin.PluginConfigUpdatedEvent;
import run.halo.app.plugin.event.PluginStartedEvent;
import run.halo.app.search.HaloDocument;
import run.halo.maxkb.extension.Synchronization;
import run.halo.maxkb.record.SyncSetting;

/**
 * Loads the plug-in in the stand-in host, behind the licence check: start() is never called, so
 * the tests publish the events that Halo publishes once a plug-in has started. Each test has its
 * own MaxKB stand-in.
 */
abstract class PluginTestSupport {

    AnnotationConfigApplicationContext context;
    InMemoryExtensionClient client;
    MaxKBServer maxkb;
    /**
     * Null until the first call, so tests that make no HTTP call start no server.
     */
    DisposableServer host;

    @BeforeEach
    void loadPlugin() throws Exception {
        maxkb = new MaxKBServer(0, MaxKBServer.defaultSeed());
        context = HaloHost.load();
        client = context.getBean(InMemoryExtensionClient.class);
    }

    @AfterEach
    void closePlugin() {
        // host is null when the test made no call.
        if (host != null) {
            host.disposeNow();
        }
        context.close();
        maxkb.stop();
    }

    /**
     * Calls the console endpoint in the stand-in host and answers "status body".
     */
    String call(HttpMethod method, String path, Object body) {
        if (host == null) {
            host = HaloHost.serve(context, 0);
        }
        // Every path is under the console API group and version of the plug-in.
        var request = WebClient.create("http://127.0.0.1:" + host.port()).method(method)
            .uri("/apis/console.api.maxkb.halo.run/v1alpha1/" + path);
        if (body != null) {
            request.contentType(MediaType.APPLICATION_JSON).bodyValue(body);
        }
        // Any status is answered, not thrown; an empty body gives "200 " with its trailing space,
        // which tests match exactly.
        return request.exchangeToMono(response -> response.bodyToMono(String.class)
                .defaultIfEmpty("")
                .map(text -> response.statusCode().value() + " " + text))
            .block();
    }

    static HaloDocument document(String id, String html) {
        var document = new HaloDocument();
        document.setId(id);
        // The title follows the id, so post-a gets "Title of post-a".
        document.setTitle("Title of " + id);
        document.setContent(html);
        return document;
    }

    /**
     * Waits until this many synchronizations have ended, and answers them oldest first.
     */
    List<Synchronization> ended(int count) {
        // Only records with a completion timestamp count, which the listener sets on success and
        // failure alike; they are sorted by start time.
        Supplier<List<Synchronization>> records = () -> client.list(Synchronization.class,
                sync -> sync.getStatus().getCompletionTimestamp() != null,
                Comparator.comparing(sync -> sync.getStatus().getStartTimestamp()))
            .collectList().block();
        // Waits for at least count records, and the list may hold more if more have ended.
        await(() -> records.get().size() >= count);
        return records.get();
    }

    static Map<String, Object> base(int port) {
        return Map.of("host", "http://127.0.0.1:" + port, "username", "admin",
            "password", "MaxKB@123", "app", Map.of("value", "app-blog"),
            "dataset", Map.of("value", "dataset-posts"));
    }

    /**
     * Saves the groups in the plug-in's ConfigMap, as the setting form does, and publishes the
     * event that Halo publishes then.
     */
    void configure(Map<String, Object> groups, ApplicationEvent event) {
        var data = new HashMap<String, String>();
        // Each group is stored as a JSON string under its name, so base maps to {"host":...}.
        groups.forEach((group, values) -> data.put(group, JsonUtils.objectToJson(values)));
        // An existing ConfigMap is reused so its version goes along with the update; a missing one
        // is created.
        var configMap = client.fetch(ConfigMap.class, "maxkb-configmap").blockOptional()
            .orElseGet(ConfigMap::new);
        configMap.getMetadata().setName("maxkb-configmap");
        // setData replaces all groups, so any group left out of this call is gone from the
        // settings.
        configMap.setData(data);
        (configMap.getMetadata().getVersion() == null ? client.create(configMap)
            : client.update(configMap)).block();
        // block() above waited for the write, so the event is published only once the settings are
        // stored.
        context.publishEvent(event);
    }

    /**
     * Starts the plug-in with working MaxKB settings and the given sync group.
     */
    void startConfigured(Map<String, Object> sync) {
        // Only base and sync are written, so no display group is stored.
        configure(Map.of("base", base(maxkb.port()), "sync", sync), new PluginStartedEvent(this));
        var getter = context.getBean(MaxKBConfigGetter.class);
        // The map goes through JSON to get the SyncSetting the getter should hold, so
        // {autoSync:false, autoDelete:true, isQa:false} gives new SyncSetting(false, true, false).
        var expected = JsonUtils.jsonToObject(JsonUtils.objectToJson(sync), SyncSetting.class);
        await(() -> clientWorks() && getter.getSyncSetting().equals(expected));
    }

    PluginConfigUpdatedEvent updated() {
        return new PluginConfigUpdatedEvent(this);
    }

    /**
     * The bean itself, behind its @Async proxy, so that a call runs on the test's thread.
     */
    <T> T target(Class<T> type) {
        return type.cast(AopProxyUtils.getSingletonTarget(context.getBean(type)));
    }

    static void await(BooleanSupplier condition) {
        // Polls every 50 ms for up to 15 seconds, then fails the test.
        var deadline = Instant.now().plus(Duration.ofSeconds(15));
        while (!condition.getAsBoolean()) {
            if (Instant.now().isAfter(deadline)) {
                fail("Timed out waiting for the condition");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt is rethrown unchecked, which ends the wait.
                throw new IllegalStateException(e);
            }
        }
    }

    boolean clientWorks() {
        // Lists the applications through MaxKBClient; any runtime failure counts as no working
        // client.
        return succeeds(() -> context.getBean(MaxKBClient.class).getApplicationList()
            .collectList().block());
    }

    /**
     * Only RuntimeException is caught, so errors such as assertion failures still pass through.
     */
    static boolean succeeds(Runnable call) {
        try {
            call.run();
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
