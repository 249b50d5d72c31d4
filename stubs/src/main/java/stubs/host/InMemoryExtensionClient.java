// Stand-in for the Halo host: its extension store, kept in memory.
package stubs.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.OptimisticLockingFailureException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.PageRequest;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.utils.JsonUtils;

/**
 * Keeps each extension as a JSON tree, so that every read returns a fresh copy. Each update raises
 * the version, and an update that carries an older version is refused.
 */
public class InMemoryExtensionClient implements ReactiveExtensionClient {

    private static final ObjectMapper MAPPER = JsonUtils.DEFAULT_JSON_MAPPER;

    /**
     * Nothing persists beyond this object's life, where Halo writes extensions to its database.
     */
    private final Map<Class<?>, Map<String, JsonNode>> store = new HashMap<>();

    @Override
    public <E extends AbstractExtension> Flux<E> list(Class<E> type, Predicate<E> predicate,
        Comparator<E> comparator) {
        return Flux.defer(() -> Flux.fromIterable(nodes(type)))
            .map(node -> toValue(node, type))
            .filter(predicate)
            .sort(comparator);
    }

    @Override
    public <E extends AbstractExtension> Mono<ListResult<E>> listBy(Class<E> type,
        ListOptions options, PageRequest page) {
        return Mono.fromCallable(() -> {
            List<JsonNode> nodes = new ArrayList<>(nodes(type));
            nodes.removeIf(node -> !options.getFieldQuery().entrySet().stream()
                .allMatch(query -> query.getValue().equals(field(node, query.getKey()).asText())));
            if (page.sortField() != null) {
                Comparator<JsonNode> order =
                    Comparator.comparing(node -> field(node, page.sortField()), this::compare);
                nodes.sort(page.descending() ? order.reversed() : order);
            }
            int from = page.size() > 0
                ? Math.min(Math.max(page.page() - 1, 0) * page.size(), nodes.size()) : 0;
            int to = page.size() > 0 ? Math.min(from + page.size(), nodes.size()) : nodes.size();
            List<E> items = nodes.subList(from, to).stream().map(node -> toValue(node, type))
                .toList();
            return new ListResult<>(page.page(), page.size(), nodes.size(), items);
        });
    }

    @Override
    public <E extends AbstractExtension> Mono<E> fetch(Class<E> type, String name) {
        return Mono.fromCallable(() -> {
            JsonNode node;
            synchronized (store) {
                node = objects(type).get(name);
            }
            return node == null ? null : toValue(node, type);
        });
    }

    @Override
    public <E extends AbstractExtension> Mono<E> create(E extension) {
        return Mono.fromCallable(() -> {
            E copy = copyOf(extension);
            var metadata = copy.getMetadata();
            if (metadata.getName() == null) {
                metadata.setName(metadata.getGenerateName() + UUID.randomUUID().toString()
                    .substring(0, 8));
            }
            metadata.setVersion(0L);
            metadata.setCreationTimestamp(Instant.now());
            // No watcher or controller hears of a created or updated object here, unlike Halo,
            // whose client notifies them of each change.
            synchronized (store) {
                var objects = objects(copy.getClass());
                if (objects.containsKey(metadata.getName())) {
                    throw new DuplicateKeyException(metadata.getName() + " already exists");
                }
                objects.put(metadata.getName(), MAPPER.valueToTree(copy));
            }
            return copy;
        });
    }

    @Override
    public <E extends AbstractExtension> Mono<E> update(E extension) {
        return Mono.fromCallable(() -> {
            E copy = copyOf(extension);
            var metadata = copy.getMetadata();
            synchronized (store) {
                var objects = objects(copy.getClass());
                JsonNode stored = objects.get(metadata.getName());
                if (stored == null) {
                    throw new IllegalArgumentException(metadata.getName() + " was not found");
                }
                if (metadata.getVersion() == null
                    || metadata.getVersion() != stored.at("/metadata/version").asLong()) {
                    throw new OptimisticLockingFailureException(
                        "The version of " + metadata.getName() + " is out of date");
                }
                metadata.setVersion(metadata.getVersion() + 1);
                objects.put(metadata.getName(), MAPPER.valueToTree(copy));
            }
            return copy;
        });
    }

    @SuppressWarnings("unchecked")
    private static <E extends AbstractExtension> E copyOf(E extension) {
        return (E) toValue(MAPPER.valueToTree(extension), extension.getClass());
    }

    private List<JsonNode> nodes(Class<?> type) {
        synchronized (store) {
            return List.copyOf(objects(type).values());
        }
    }

    private Map<String, JsonNode> objects(Class<?> type) {
        return store.computeIfAbsent(type, key -> new LinkedHashMap<>());
    }

    private static JsonNode field(JsonNode node, String path) {
        return node.at("/" + path.replace('.', '/'));
    }

    private int compare(JsonNode left, JsonNode right) {
        if (left.isNumber() && right.isNumber()) {
            return left.decimalValue().compareTo(right.decimalValue());
        }
        return left.asText().compareTo(right.asText());
    }

    private static <E> E toValue(JsonNode node, Class<E> type) {
        try {
            return MAPPER.treeToValue(node, type);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
