// Stand-in for the Halo host API: the base of a plug-in, which the host starts and stops.
package run.halo.app.plugin;

public abstract class BasePlugin {
    protected final PluginContext context;

    protected BasePlugin(PluginContext context) {
        this.context = context;
    }

    public void start() {
    }

    public void stop() {
    }
}
