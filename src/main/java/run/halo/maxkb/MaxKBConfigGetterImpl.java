/*
 * Keeps the plugin's live MaxKB state in atomic references: the base, sync and display settings,
 * the login token and the shared WebClient. On plugin start or a configuration update it fetches
 * the base setting. If host and credentials are unchanged it keeps the current client; otherwise
 * it logs in and builds a new one. Each request from that client reads the token from tokenRef
 * when the request is built, so a later re-login also applies to the existing client. The client's
 * filters log in again after a 4xx and turn MaxKB error envelopes into exceptions. The re-acquire
 * event refreshes only the token.
 */
package run.halo.maxkb;

import io.netty.channel.ChannelOption;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpHeaders;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientRequestException;
import org.springframework.web.server.ServerErrorException;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;

import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.plugin.PluginConfigUpdatedEvent;
import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.app.plugin.event.PluginStartedEvent;
import run.halo.maxkb.record.BaseSetting;
import run.halo.maxkb.record.DisplaySetting;
import run.halo.maxkb.record.SyncSetting;

/**
 * Availability of token and WebClient when plugin is started or configuration is updated.
 */
@Component
public class MaxKBConfigGetterImpl implements MaxKBConfigGetter {

    /**
     * Reads the plugin's setting groups by name: "base", "sync" and "display".
     */
    private final ReactiveSettingFetcher reactiveSettingFetcher;

    /**
     * Null until a configuration event builds a client, and set back to null when building fails.
     */
    private final AtomicReference<WebClient> webClientRef = new AtomicReference<>();
    /**
     * Written only by doGetToken. Both the shared client's header supplier and splitDocument read
     * it, so a re-login reaches them without rebuilding the client.
     */
    private final AtomicReference<String> tokenRef = new AtomicReference<>();

    /**
     * Holds the last base setting seen. It is compared against the next fetched setting to decide
     * whether the client can be reused.
     */
    private final AtomicReference<BaseSetting> baseSettingRef = new AtomicReference<>();
    private final AtomicReference<SyncSetting> syncSettingRef = new AtomicReference<>();
    private final AtomicReference<DisplaySetting> displaySettingRef = new AtomicReference<>();

    private Mono<WebClient> doGetAvailableWebClient() {
        return this.reactiveSettingFetcher.fetch("base", BaseSetting.class)
            .flatMap(baseSetting -> {
                // getOldWebClient must compare against the previous setting before the next line
                // overwrites it. In the other order the new setting would be compared with itself
                // and always match.
                Mono<WebClient> oldWebClient = getOldWebClient(baseSetting);
                baseSettingRef.set(baseSetting);
                return oldWebClient;
            })
            .switchIfEmpty(Mono.defer(() ->
                this.doGetToken()
                    .map(token -> {
                        // By now baseSettingRef already holds the newly fetched setting, so the
                        // client targets the new host.
                        BaseSetting baseSetting = this.getBaseConfig();
                        // The client gets tokenRef::get, not the token value, so each request
                        // picks up whatever token is current.
                        return initializeClient(baseSetting.host(), tokenRef::get);
                    })
            ));
    }

    private Mono<String> doGetToken() {
        BaseSetting baseSetting = this.getBaseConfig();
        if (Objects.isNull(baseSetting)) {
            return Mono.empty();
        }
        // Logs in with the stored credentials. doOnNext stores the JWT so that later requests and
        // splitDocument use it.
        return MaxKBClientImpl.login(
            baseSetting.host(), baseSetting.username(), baseSetting.password()
        )
            .doOnNext(tokenRef::set);
    }

    private ExchangeFilterFunction errorHandler() {
        return ExchangeFilterFunction
            .ofResponseProcessor(clientResponse -> {
                // For a 5xx status the body is read as an envelope when it parses, and its message
                // becomes the error. Otherwise the raw body text is used.
                if (clientResponse.statusCode().is5xxServerError()) {
                    return clientResponse.bodyToMono(String.class)
                        .flatMap(errorBody -> {
                            MaxKBClient.MaxKBResponse<?> response = JsonUtils.jsonToObject(errorBody,
                                MaxKBClient.MaxKBResponse.class);
                            if (response != null) {
                                return Mono.error(new ServerWebInputException(response.message()));
                            }
                            return Mono.error(new ServerWebInputException(errorBody));
                        });
                }
                return clientResponse
                    .bodyToMono(String.class)
                    .flatMap(body -> {
                        // Every other response body is read in full and checked. An envelope code
                        // other than 200 becomes a ServerWebInputException even on an HTTP
                        // success.
                        MaxKBClient.MaxKBResponse<?> response = JsonUtils.jsonToObject(body,
                            MaxKBClient.MaxKBResponse.class);
                        if (response != null && response.code() != 200) {
                            return Mono.error(new ServerWebInputException(response.message()));
                        }
                        // The original body stream has been consumed by now, so the response is
                        // rebuilt with the same text for later decoding.
                        return Mono.just(clientResponse.mutate().body(body).build());
                    });
            })
            .andThen((request, next) -> next.exchange(request)
                .onErrorResume(throwable -> {
                    // Connection-level failures such as a refused connection or a connect timeout
                    // become ServerErrorException. Any other error passes through unchanged.
                    if (throwable instanceof WebClientRequestException) {
                        return Mono.error(new ServerErrorException(throwable.getMessage(),
                            throwable));
                    }
                    return Mono.error(throwable);
                }));

    }

    /**
     * On any 4xx, logs in again with the stored base credentials and resends the request once with
     * the new token. Whatever the resend returns is passed on as is, so there is no loop.
     */
    private ExchangeFilterFunction authRetryFilter() {
        return (request, next) -> next.exchange(request)
            .flatMap(response -> {
                if (response.statusCode().is4xxClientError()) {
                    return doGetToken()
                        .flatMap(token -> {
                            ClientRequest newRequest = ClientRequest.from(request)
                                .headers(headers -> headers.set(HttpHeaders.AUTHORIZATION, token))
                                .build();
                            return next.exchange(newRequest);
                        });
                }
                return Mono.just(response);
            });
    }

    private WebClient initializeClient(String host, Supplier<String> token) {
        // Throws synchronously. When called from the map in doGetAvailableWebClient this becomes
        // an error signal, which the update handler turns into a cleared client.
        if (StringUtils.isBlank(host)) {
            throw new ServerWebInputException("MaxKB 地址不能为空");
        }

        // 10 s connect timeout, the same as the one-off client used for login.
        HttpClient httpClient = HttpClient.create()
            .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000);

        return WebClient.builder()
            .baseUrl(host)
            .clientConnector(new ReactorClientHttpConnector(httpClient))
            .defaultRequest(request -> request
                .headers(headers -> headers.set(HttpHeaders.AUTHORIZATION, token.get()))
            )
            .filters(exchangeFilterFunctions -> {
                // Filters added first run outermost. authRetryFilter therefore sees MaxKB's 4xx
                // before errorHandler turns it into an error, and errorHandler processes the
                // response that authRetryFilter passes on, the retried one included.
                exchangeFilterFunctions.add(this.errorHandler());
                exchangeFilterFunctions.add(this.authRetryFilter());
            })
            .build();
    }

    /**
     * Empty means rebuild. This happens when there is no previous setting or client, or when host,
     * username or password differ, compared ignoring case.
     */
    private Mono<WebClient> getOldWebClient(BaseSetting baseSetting) {
        BaseSetting oldBaseSetting = baseSettingRef.get();
        // No previous setting means this is the first load, so a client must be built.
        if (Objects.isNull(oldBaseSetting)) {
            return Mono.empty();
        }
        if (!oldBaseSetting.host().equalsIgnoreCase(baseSetting.host())) {
            return Mono.empty();
        }
        if (!oldBaseSetting.username().equalsIgnoreCase(baseSetting.username())) {
            return Mono.empty();
        }
        if (!oldBaseSetting.password().equalsIgnoreCase(baseSetting.password())) {
            return Mono.empty();
        }
        // Matching settings with no stored client, for example after a failed build, also give
        // empty and therefore a rebuild.
        return Mono.justOrEmpty(webClientRef.get());
    }

    /**
     * Refreshes the state in this order: client, then sync settings, then display settings. If
     * building the client fails, the client is cleared and the error is swallowed, so
     * getAvailableWebClient throws until a later update succeeds. Errors while fetching sync or
     * display settings are not caught here.
     */
    @Async
    @EventListener(PluginConfigUpdatedEvent.class)
    public void onPluginConfigUpdatedEvent() {
        this.doGetAvailableWebClient()
            .doOnNext(webClientRef::set)
            .onErrorResume(throwable -> {
                webClientRef.set(null);
                return Mono.empty();
            })
            .block();

        this.reactiveSettingFetcher.fetch("sync", SyncSetting.class)
            .doOnNext(syncSettingRef::set)
            .block();

        this.reactiveSettingFetcher.fetch("display", DisplaySetting.class)
            .doOnNext(displaySettingRef::set)
            .block();
    }

    @Async
    @EventListener(PluginStartedEvent.class)
    public void onPluginStartedEvent() {
        // On first start baseSettingRef is null, so the update path always logs in and builds a
        // new client.
        this.onPluginConfigUpdatedEvent();
    }

    @EventListener(MaxKBReAcquireTokenEvent.class)
    public void onMaxKBReLoginEvent() {
        // A failed login is dropped, and the previous token stays in tokenRef.
        Mono.defer(this::doGetToken)
            .onErrorResume(throwable -> Mono.empty())
            .block();
    }

    @Override
    public String getAvailableToken() {
        // Null until the first successful login.
        return this.tokenRef.get();
    }

    @Override
    public WebClient getTempWebClient(String baseURL, String token) {
        // A temporary client has the same filters as the shared one, but its token is fixed by the
        // lambda.
        return this.initializeClient(baseURL, () -> token);
    }

    @Override
    public WebClient getAvailableWebClient() {
        // Throws until a configuration event has built a client, and again after a failed build.
        return Optional.ofNullable(this.webClientRef.get())
            .orElseThrow(() -> new ServerWebInputException("MaxKB 配置不正确。"));
    }

    @Override
    public BaseSetting getBaseConfig() {
        // Throws when no base setting has been loaded yet, instead of returning null.
        if (Objects.nonNull(baseSettingRef.get())) {
            return baseSettingRef.get();
        }
        throw new IllegalArgumentException("请先配置 MaxKB 基础设置。");
    }

    @Override
    public SyncSetting getSyncSetting() {
        SyncSetting syncSetting = this.syncSettingRef.get();
        if (Objects.nonNull(syncSetting)) {
            return syncSetting;
        }
        // Defaults used while the sync settings have not been loaded.
        return new SyncSetting(true, true, false);
    }

    @Override
    public DisplaySetting getDisplaySetting() {
        DisplaySetting displaySetting = this.displaySettingRef.get();
        if (Objects.nonNull(displaySetting)) {
            return displaySetting;
        }
        // Defaults to an empty string and true while the display settings have not been loaded.
        return new DisplaySetting("", true);
    }

    /**
     * The atomic state starts empty and is filled by the plugin events.
     */
    public MaxKBConfigGetterImpl(ReactiveSettingFetcher reactiveSettingFetcher) {
        this.reactiveSettingFetcher = reactiveSettingFetcher;
    }
}
