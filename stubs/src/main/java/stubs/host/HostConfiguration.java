// Stand-in for the Halo host: creates the plug-in's context with the beans that Halo gives it.
package stubs.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.thymeleaf.TemplateEngine;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.plugin.PluginContext;
import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.app.plugin.extensionpoint.ExtensionGetter;
import run.halo.app.theme.dialect.TemplateHeadProcessor;

/**
 * The plug-in's listeners are @Async on classes that implement interfaces, so the proxies are
 * class proxies.
 */
@Configuration
@EnableAsync(proxyTargetClass = true)
@ComponentScan("run.halo.maxkb")
public class HostConfiguration {

    @Bean
    PluginContext pluginContext() throws IOException {
        try (InputStream yaml = getClass().getResourceAsStream("/plugin.yaml")) {
            JsonNode plugin = new ObjectMapper(new YAMLFactory()).readTree(yaml);
            return new PluginContext(plugin.at("/metadata/name").asText(),
                plugin.at("/spec/version").asText(), plugin.at("/spec/configMapName").asText());
        }
    }

    @Bean
    InMemoryExtensionClient reactiveExtensionClient() {
        return new InMemoryExtensionClient();
    }

    @Bean
    ExtensionClient extensionClient() {
        // An empty implementation: the stub interface has no methods, while Halo's blocking client
        // fetches, lists and writes extensions.
        return new ExtensionClient() {
        };
    }

    @Bean
    InMemorySchemeManager schemeManager() {
        return new InMemorySchemeManager();
    }

    /**
     * Reads group G of the plug-in's settings from data[G] of its ConfigMap, where the setting
     * form stores that group as JSON.
     */
    @Bean
    ReactiveSettingFetcher reactiveSettingFetcher(ReactiveExtensionClient client,
        PluginContext pluginContext) {
        return new ReactiveSettingFetcher() {
            @Override
            public <T> Mono<T> fetch(String group, Class<T> type) {
                return client.fetch(ConfigMap.class, pluginContext.getConfigMapName())
                    .mapNotNull(configMap -> configMap.getData() == null ? null
                        : configMap.getData().get(group))
                    .map(json -> JsonUtils.jsonToObject(json, type));
            }
        };
    }

    @Bean
    ExtensionGetter extensionGetter(ApplicationContext context) {
        return new ExtensionGetter() {
            @Override
            public <T> Flux<T> getExtensions(Class<T> extensionPoint) {
                // Gives only beans of this one context, where Halo also gathers implementations
                // from the host and other plug-ins.
                return Flux.fromIterable(context.getBeansOfType(extensionPoint).values());
            }
        };
    }

    @Bean
    TemplateEngine templateEngine(ObjectProvider<TemplateHeadProcessor> headProcessors) {
        // A plain Thymeleaf engine with the head dialect alone; Halo's theme engine adds its own
        // dialects and template resolvers.
        TemplateEngine engine = new TemplateEngine();
        engine.addDialect(new HeadDialect(headProcessors));
        return engine;
    }
}
