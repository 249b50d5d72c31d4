/*
 * Renders a bare page through the Thymeleaf engine of the plug-in context and checks the MaxKB
 * embed script in its head as the display group changes. The script is absent before any settings,
 * points at the MaxKB host when externalUrl is blank, points at externalUrl when it is set, and is
 * gone once embed is off.
 */
package run.halo.maxkb;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationEvent;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;

import run.halo.app.plugin.event.PluginStartedEvent;
import run.halo.maxkb.record.DisplaySetting;

class MaxKBEmbedHeadProcessorTest extends PluginTestSupport {

    /**
     * Waits for a working client and for the new display group, so the page is rendered only after
     * these settings have loaded.
     */
    String render(String externalUrl, boolean embed, ApplicationEvent event) {
        configure(Map.of("base", base(maxkb.port()),
                "display", Map.of("externalUrl", externalUrl, "embed", embed)),
            event);
        var expected = new DisplaySetting(externalUrl, embed);
        await(() -> clientWorks()
            && context.getBean(MaxKBConfigGetter.class).getDisplaySetting().equals(expected));
        return render();
    }

    String render() {
        return context.getBean(TemplateEngine.class)
            .process("<html><head><title>Blog</title></head><body></body></html>", new Context());
    }

    @Test
    void pageHeadCarriesTheMaxKBScriptWhileEmbedIsOn() {
        assertFalse(render().contains("<script"));

        var page = render("", true, new PluginStartedEvent(this));
        // The application token is fetched here so the test can look for the same token in the
        // script address.
        var token = context.getBean(MaxKBClient.class).getApplicationAccessToken("app-blog")
            .block().access_token();
        var local = "127.0.0.1:" + maxkb.port();
        assertTrue(page.contains("src=\"http://" + local + "/api/application/embed?protocol=http&host="
            + local + "&token=" + token + "\">"), page);
        assertTrue(page.indexOf("<script") < page.indexOf("</head>"), page);

        page = render("https://kb.example.com", true, updated());
        assertTrue(page.contains("src=\"https://kb.example.com/api/application/embed?"
            + "protocol=https&host=kb.example.com&token=" + token + "\">"), page);

        assertFalse(render("", false, updated()).contains("<script"));
    }
}
