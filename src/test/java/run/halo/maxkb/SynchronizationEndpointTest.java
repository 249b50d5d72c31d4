/*
 * Drives the synchronization endpoints over HTTP. sync-documents must sync every provided document
 * as MANUAL even with autoSync off, and the synchronizations list must filter, sort newest first
 * and page. The records for the list test are written straight into the in-memory store with
 * chosen start times, so no MaxKB call is involved.
 */
package run.halo.maxkb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import reactor.core.publisher.Flux;

import run.halo.app.extension.ListResult;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.search.HaloDocumentsProvider;
import run.halo.maxkb.extension.Synchronization;
import run.halo.maxkb.extension.Synchronization.Method;
import run.halo.maxkb.extension.Synchronization.Operate;
import run.halo.maxkb.extension.Synchronization.Phase;

class SynchronizationEndpointTest extends PluginTestSupport {

    @Test
    void syncDocumentsSyncsEveryProvidedDocumentAsManualEvenWithAutoSyncOff() {
        startConfigured(Map.of("autoSync", false, "autoDelete", true, "isQa", false));
        // Registered after start so that the rebuild has these two documents to sync.
        context.getBeanFactory().registerSingleton("posts", (HaloDocumentsProvider) () ->
            Flux.just(document("post-a", "<h1>A</h1><p>a</p>"),
                document("post-b", "<h1>B</h1><p>b</p>")));

        // The empty-body 200 does not mean the syncs are done; ended waits for both records.
        assertEquals("200 ", call(HttpMethod.POST, "sync-documents", null));
        var records = ended(2);
        // Compared as a set, so the order the two records ended in does not matter.
        assertEquals(Set.of("post-a", "post-b"),
            records.stream().map(sync -> sync.getSpec().getDocId()).collect(Collectors.toSet()));
        for (var sync : records) {
            assertEquals(Method.MANUAL, sync.getSpec().getMethod());
            assertEquals(Phase.SUCCEEDED, sync.getStatus().getPhase());
        }
    }

    /**
     * Writes only the fields that the filters and the sort read, with start given in epoch
     * seconds.
     */
    void record(String docId, Phase phase, Method method, Operate operate, long start) {
        var sync = new Synchronization();
        sync.getMetadata().setGenerateName("synchronization-");
        sync.getSpec().setDocId(docId);
        sync.getSpec().setMethod(method);
        sync.getSpec().setOperate(operate);
        sync.getStatus().setPhase(phase);
        sync.getStatus().setStartTimestamp(Instant.ofEpochSecond(start));
        client.create(sync).block();
    }

    ListResult<Synchronization> list(String query) {
        var answer = call(HttpMethod.GET, "synchronizations?" + query, null);
        assertTrue(answer.startsWith("200 "), answer);
        return JsonUtils.jsonToObject(answer.substring(4), new TypeReference<>() {
        });
    }

    List<String> docIds(ListResult<Synchronization> result) {
        return result.getItems().stream().map(sync -> sync.getSpec().getDocId()).toList();
    }

    @Test
    void listsMatchingRecordsNewestFirstPageByPage() {
        // Start times give the newest-first order 900, 700, 600, 500, 400, 100, with the records
        // that fail a filter placed between the ones that match.
        record("old", Phase.SUCCEEDED, Method.MANUAL, Operate.CREATE, 100);
        record("newest", Phase.SUCCEEDED, Method.MANUAL, Operate.CREATE, 900);
        record("failed", Phase.FAILED, Method.MANUAL, Operate.CREATE, 500);
        record("automatic", Phase.SUCCEEDED, Method.AUTOMATIC, Operate.CREATE, 600);
        record("deleted", Phase.SUCCEEDED, Method.MANUAL, Operate.DELETE, 700);
        record("middle", Phase.SUCCEEDED, Method.MANUAL, Operate.CREATE, 400);

        // Three records match every filter: newest (900), middle (400) and old (100); with size 2,
        // page 1 holds the first two and page 2 the last.
        var filter = "phase=SUCCEEDED&method=MANUAL&operate=CREATE&size=2";
        var first = list(filter + "&page=1");
        // The total counts every match, not just the records on this page.
        assertEquals(3, first.getTotal());
        assertEquals(List.of("newest", "middle"), docIds(first));
        assertEquals(List.of("old"), docIds(list(filter + "&page=2")));

        // An empty query adds no filter and takes the default size 0, so all six records come back
        // on one page.
        var all = list("");
        assertEquals(6, all.getTotal());
        assertEquals(List.of("newest", "deleted", "automatic", "failed", "middle", "old"),
            docIds(all));
    }
}
