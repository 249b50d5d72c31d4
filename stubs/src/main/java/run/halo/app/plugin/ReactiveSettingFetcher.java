// Stand-in for the Halo host API: reads one group of a plug-in's settings.
package run.halo.app.plugin;

import reactor.core.publisher.Mono;

public interface ReactiveSettingFetcher {
    <T> Mono<T> fetch(String group, Class<T> type);
}
