// Stand-in for the Halo host API: what the host knows of a plug-in, read from its plugin.yaml.
package run.halo.app.plugin;

import lombok.Value;

@Value
public class PluginContext {
    String name;
    String version;
    String configMapName;
}
