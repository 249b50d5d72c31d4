// Stand-in for the Halo host API: published when a plug-in's settings are saved.
package run.halo.app.plugin;

import org.springframework.context.ApplicationEvent;

public class PluginConfigUpdatedEvent extends ApplicationEvent {
    public PluginConfigUpdatedEvent(Object source) {
        super(source);
    }
}
