// Stand-in for the Halo host API: asks that documents be deleted.
package run.halo.app.search.event;

import java.util.List;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

@Getter
public class HaloDocumentDeleteRequestEvent extends ApplicationEvent {
    private final List<String> docIds;

    public HaloDocumentDeleteRequestEvent(Object source, List<String> docIds) {
        super(source);
        this.docIds = docIds;
    }
}
