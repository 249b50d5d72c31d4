// Stand-in for the Halo host API: published once a plug-in has started.
package run.halo.app.plugin.event;

import org.springframework.context.ApplicationEvent;

public class PluginStartedEvent extends ApplicationEvent {
    public PluginStartedEvent(Object source) {
        super(source);
    }
}
