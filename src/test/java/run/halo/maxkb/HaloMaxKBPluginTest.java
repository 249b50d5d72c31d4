/*
 * Checks that starting the plug-in without a valid licence throws the licence message and leaves
 * the in-memory scheme manager empty, so no scheme is registered before the check.
 */
package run.halo.maxkb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import stubs.host.InMemorySchemeManager;

class HaloMaxKBPluginTest extends PluginTestSupport {

    @Test
    void refusesToStartWithoutLicenceAndRegistersNoScheme() {
        var plugin = context.getBean(HaloMaxKBPlugin.class);
        var error = assertThrows(RuntimeException.class, plugin::start);
        assertEquals("Refuse to start plugin due to invalid license.", error.getMessage());
        assertTrue(context.getBean(InMemorySchemeManager.class).schemes().isEmpty());
    }
}
