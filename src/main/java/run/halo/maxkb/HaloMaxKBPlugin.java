/*
 * Plugin entry point that refuses to start unless the license check passes. On start it clears any
 * earlier registration of the Synchronization extension type and then registers the type again
 * with four indexes, built from status and spec fields. On stop it removes the registration again,
 * so the type is registered only while the plugin is running.
 */
package run.halo.maxkb;

import org.springframework.stereotype.Component;

import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.index.IndexAttributeFactory;
import run.halo.app.extension.index.IndexSpec;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;
import run.halo.maxkb.extension.Synchronization;

@Component
public class HaloMaxKBPlugin extends BasePlugin {
    private final SchemeManager schemeManager;
    public HaloMaxKBPlugin(PluginContext pluginContext,SchemeManager schemeManager) {
        super(pluginContext);
        this.schemeManager = schemeManager;
    }

    @Override
    public void start() {
        // Throwing aborts the start, so no scheme is registered when the license is invalid.
        if (!CheckLicense.hasLicensed()) {
            throw new RuntimeException("Refuse to start plugin due to invalid license.");
        }
        // Unregistering first clears any leftover registration of the same type, so the register
        // call that follows starts from none.
        unregisterScheme();
        registerScheme();
    }

    @Override
    public void stop() {
        unregisterScheme();
    }

    private void registerScheme() {
        // Each index maps one field to a string; a null field yields a null value, so objects
        // without that field carry no entry under that index.
        schemeManager.register(Synchronization.class, indexSpecs -> {

            indexSpecs.add(new IndexSpec()
                .setName("status.startTimestamp")
                .setIndexFunc(IndexAttributeFactory.simpleAttribute(Synchronization.class, sync -> {
                    var startTimeStamp = sync.getStatus().getStartTimestamp();
                    // The timestamp is indexed by its toString form, so ordering on this index
                    // follows string order, not time order.
                    return startTimeStamp == null ? null : startTimeStamp.toString();
                }))
            );
            indexSpecs.add(new IndexSpec()
                .setName("status.phase")
                .setIndexFunc(IndexAttributeFactory.simpleAttribute(Synchronization.class, sync -> {
                    var phase = sync.getStatus().getPhase();
                    return phase == null ? null : phase.toString();
                }))
            );
            indexSpecs.add(new IndexSpec()
                .setName("spec.method")
                .setIndexFunc(IndexAttributeFactory.simpleAttribute(Synchronization.class, sync -> {
                    var method = sync.getSpec().getMethod();
                    return method == null ? null : method.toString();
                }))
            );
            indexSpecs.add(new IndexSpec()
                .setName("spec.operate")
                .setIndexFunc(IndexAttributeFactory.simpleAttribute(Synchronization.class, sync -> {
                    var operate = sync.getSpec().getOperate();
                    return operate == null ? null : operate.toString();
                }))
            );
        });
    }
    private void unregisterScheme() {
        // The scheme is rebuilt from the class so that it matches the one registered, with no
        // stored reference.
        schemeManager.unregister(Scheme.buildFromType(Synchronization.class));
    }
}
