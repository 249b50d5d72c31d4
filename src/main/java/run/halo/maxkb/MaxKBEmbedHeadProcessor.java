/*
 * Adds a MaxKB embed script to rendered page heads when the display setting enables embedding. It
 * fetches the configured application's access token through MaxKBClient and builds the script URL
 * from the external URL, or from the base host when that is blank. It then appends the markup to
 * the head model as a text node. Any failure is logged and leaves the head without the script.
 */
package run.halo.maxkb;

import com.google.common.base.Throwables;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.model.IModel;
import org.thymeleaf.model.IModelFactory;
import org.thymeleaf.processor.element.IElementModelStructureHandler;

import reactor.core.publisher.Mono;

import run.halo.app.theme.dialect.TemplateHeadProcessor;

@Component
public class MaxKBEmbedHeadProcessor implements TemplateHeadProcessor {
    private static final Logger log = LoggerFactory.getLogger(MaxKBEmbedHeadProcessor.class);

    private final MaxKBClient client;
    private final MaxKBConfigGetter configGetter;

    @Override
    public Mono<Void> process(ITemplateContext context, IModel model,
                              IElementModelStructureHandler structureHandler) {
        // Checked on every render. Before display settings are loaded, the default from
        // getDisplaySetting decides.
        if (!configGetter.getDisplaySetting().embed()) {
            return Mono.empty();
        }
        // The script text is only added when getEmbedScript emits one. An empty result adds
        // nothing.
        return Mono.defer(this::getEmbedScript)
            .doOnNext(scriptString -> {
                IModelFactory modelFactory = context.getModelFactory();
                model.add(modelFactory.createText(scriptString));
            })
            .onErrorResume(e -> {
                // Logs only the root cause, then completes empty so page rendering goes on.
                log.error("MaxKB embed process failed", Throwables.getRootCause(e));
                return Mono.empty();
            })
            .then();
    }

    Mono<String> getEmbedScript() {
        // getBaseConfig throws when base settings are not loaded. process defers this call, so
        // the exception reaches its onErrorResume.
        String appId = configGetter.getBaseConfig().app().getValue();
        // A non-blank external URL takes the place of the base host in the script address.
        String externalUrl = configGetter.getDisplaySetting().externalUrl();
        return client
            .getApplicationAccessToken(appId)
            .map(MaxKBClient.MaxKBApplicationAccessToken::access_token)
            .map(accessToken -> {
                // Resolving an absolute path replaces any path in the base URL. A base ending in
                // /sub gives the same scheme and authority with path /api/application/embed.
                URI maxkbUri = URI
                    .create(
                            StringUtils.isNotBlank(externalUrl)
                                    ? externalUrl
                                    : configGetter.getBaseConfig().host()
                    )
                    .resolve("/api/application/embed");
                // The authority includes a port when one is present. Scheme and authority are
                // passed to the script as separate query parameters.
                String protocol = maxkbUri.getScheme();
                String host = maxkbUri.getAuthority();
                return """
                    <script
                    async
                    defer
                    src="%s?protocol=%s&host=%s&token=%s">
                    </script>
                    """
                    .formatted(maxkbUri, protocol, host, accessToken);
            })
            .onErrorResume(e -> {
                    // Token lookup failures are logged here and turned into an empty result, so
                    // process adds no script.
                    log.error("Failed to get MaxKB application access token", e);
                    return Mono.empty();
                }
            );
    }

    /**
     * Both dependencies are set only here.
     */
    public MaxKBEmbedHeadProcessor(MaxKBClient client, MaxKBConfigGetter configGetter) {
        this.client = client;
        this.configGetter = configGetter;
    }
}
