package run.halo.maxkb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationEvent;
import org.springframework.web.server.ServerWebInputException;

import stubs.maxkb.MaxKBServer;

import run.halo.app.plugin.event.PluginStartedEvent;
import run.halo.maxkb.record.DisplaySetting;

class MaxKBSettingsTest extends PluginTestSupport {

    MaxKBConfigGetter getter() {
        return context.getBean(MaxKBConfigGetter.class);
    }

    /**
     * The display group is read last, so once it is loaded the whole load has ended.
     */
    void load(Map<String, Object> base, String marker, ApplicationEvent event) {
        configure(Map.of("base", base, "display", Map.of("externalUrl", marker, "embed", true)),
            event);
        await(() -> getter().getDisplaySetting().equals(new DisplaySetting(marker, true)));
    }

    @Test
    void loadsClientOnStartAndAgainWhenSettingsChange() throws Exception {
        load(base(maxkb.port()), "first", new PluginStartedEvent(this));
        assertEquals(2, context.getBean(MaxKBClient.class).getApplicationList().count().block());

        var other = new MaxKBServer(0, MaxKBServer.defaultSeed());
        try {
            maxkb.stop();
            load(base(other.port()), "second", updated());
            assertEquals("http://127.0.0.1:" + other.port(), getter().getBaseConfig().host());
            assertEquals(2, context.getBean(MaxKBClient.class).getApplicationList().count()
                .block());
        } finally {
            other.stop();
        }
    }

    @Test
    void recoversWhenTheSameSettingsLoadAgainOnceMaxKBIsUp() throws Exception {
        int port = maxkb.port();
        maxkb.stop();
        load(base(port), "down", new PluginStartedEvent(this));
        // The load with MaxKB down left no usable client, and asking for one throws.
        assertThrows(ServerWebInputException.class, getter()::getAvailableWebClient);

        // Same port and seed, so the second load has the same base group as the first; only the
        // display marker differs.
        maxkb = new MaxKBServer(port, MaxKBServer.defaultSeed());
        load(base(port), "up", updated());
        assertTrue(clientWorks());
    }

    /**
     * A restarted MaxKB has forgotten every token, as it forgets an expired one.
     */
    void restartMaxKB() throws Exception {
        int port = maxkb.port();
        maxkb.stop();
        maxkb = new MaxKBServer(port, MaxKBServer.defaultSeed());
    }

    @Test
    void logsInAgainOnceWhenMaxKBRefusesTheToken() throws Exception {
        load(base(maxkb.port()), "first", new PluginStartedEvent(this));
        restartMaxKB();
        assertTrue(clientWorks());
        assertEquals(1, maxkb.sessions());

        restartMaxKB();
        // The event is published before any call fails; the two calls after it must still add up
        // to only one login.
        context.publishEvent(new MaxKBReAcquireTokenEvent(this));
        assertTrue(clientWorks());
        assertTrue(clientWorks());
        assertEquals(1, maxkb.sessions());
    }

    @Test
    void hasNoClientWithoutBaseSettings() {
        configure(Map.of("display", Map.of("externalUrl", "", "embed", false)),
            new PluginStartedEvent(this));
        // With no base group, the display group alone marks the end of the load.
        await(() -> !getter().getDisplaySetting().embed());
        var error = assertThrows(ServerWebInputException.class, getter()::getAvailableWebClient);
        assertEquals("MaxKB 配置不正确。", error.getReason());
    }
}
