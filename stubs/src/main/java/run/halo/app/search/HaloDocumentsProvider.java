// Stand-in for the Halo host API: an extension point that provides all documents of one kind.
package run.halo.app.search;

import reactor.core.publisher.Flux;

public interface HaloDocumentsProvider {
    Flux<HaloDocument> fetchAll();
}
