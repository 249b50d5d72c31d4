// Stand-in for the Halo host API: asks that every document be indexed again.
package run.halo.app.search.event;

import org.springframework.context.ApplicationEvent;

public class HaloDocumentRebuildRequestEvent extends ApplicationEvent {
    public HaloDocumentRebuildRequestEvent(Object source) {
        super(source);
    }
}
