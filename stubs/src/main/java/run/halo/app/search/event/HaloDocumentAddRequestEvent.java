// Stand-in for the Halo host API: asks that documents be added or replaced.
package run.halo.app.search.event;

import java.util.List;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

import run.halo.app.search.HaloDocument;

@Getter
public class HaloDocumentAddRequestEvent extends ApplicationEvent {
    private final List<HaloDocument> documents;

    public HaloDocumentAddRequestEvent(Object source, List<HaloDocument> documents) {
        super(source);
        this.documents = documents;
    }
}
