/*
 * Turns Halo's search-index events into MaxKB calls: add events pass each document to sync, delete
 * events disable the MaxKB copy of each id, and rebuild events walk every HaloDocumentsProvider.
 * Every call goes through record, which first creates a Synchronization in the extension store,
 * then runs the MaxKB call and writes the end phase back with update. The handlers are @Async and
 * record blocks, so the documents of one event are handled one after another on the async thread.
 * Each event reads the sync settings from MaxKBConfigGetter when its handler starts.
 */
package run.halo.maxkb;

import com.google.common.base.Throwables;

import java.time.Instant;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.plugin.extensionpoint.ExtensionGetter;
import run.halo.app.search.HaloDocument;
import run.halo.app.search.HaloDocumentsProvider;
import run.halo.app.search.event.HaloDocumentAddRequestEvent;
import run.halo.app.search.event.HaloDocumentDeleteRequestEvent;
import run.halo.app.search.event.HaloDocumentRebuildRequestEvent;
import run.halo.maxkb.extension.Synchronization;
import run.halo.maxkb.service.MaxKBService;

/**
 * Syncs the documents that Halo asks to add, delete or rebuild into MaxKB, and records each sync
 * as a Synchronization. A failed sync ends its record as FAILED and never fails the event.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class SynchronizationListener {

    private final ReactiveExtensionClient client;

    private final MaxKBService maxKBService;

    private final MaxKBConfigGetter configGetter;

    /**
     * Supplies the HaloDocumentsProvider beans that a rebuild reads every document from.
     */
    private final ExtensionGetter extensionGetter;

    @Async
    @EventListener(HaloDocumentAddRequestEvent.class)
    public void onDocumentAdd(HaloDocumentAddRequestEvent event) {
        // Read once, so every document of this event uses the same isQa even if the settings
        // change while they are synced.
        var syncSetting = configGetter.getSyncSetting();
        if (!syncSetting.autoSync()) {
            return;
        }
        // Each document is synced and recorded before the next one starts, because record blocks.
        event.getDocuments().forEach(document ->
            sync(document, Synchronization.Method.AUTOMATIC, syncSetting.isQa()));
    }

    @Async
    @EventListener(HaloDocumentDeleteRequestEvent.class)
    public void onDocumentDelete(HaloDocumentDeleteRequestEvent event) {
        // With autoDelete off, nothing is disabled and no record is written.
        if (!configGetter.getSyncSetting().autoDelete()) {
            return;
        }
        // A delete record has no HaloDocument and isQa false; when disableDocument emits nothing
        // because there is no copy, the record still ends SUCCEEDED, with no MaxKB id.
        event.getDocIds().forEach(docId -> record(Synchronization.Method.AUTOMATIC,
            Synchronization.Operate.DELETE, docId, null, false,
            () -> maxKBService.disableDocument(docId)));
    }

    /**
     * Syncs every document that the host provides, whatever sync.autoSync says.
     */
    @Async
    @EventListener(HaloDocumentRebuildRequestEvent.class)
    public void onDocumentRebuild() {
        // Unlike the add handler, autoSync is never read here; only isQa is.
        boolean isQa = configGetter.getSyncSetting().isQa();
        // Providers are read one after another, and toIterable lets the blocking sync run on this
        // thread for each document in turn rather than inside the reactive chain.
        extensionGetter.getExtensions(HaloDocumentsProvider.class)
            .concatMap(HaloDocumentsProvider::fetchAll)
            .toIterable()
            .forEach(document -> sync(document, Synchronization.Method.MANUAL, isQa));
    }

    private void sync(HaloDocument document, Synchronization.Method method, boolean isQa) {
        // A create record keeps the whole document and isQa, so the record shows what was sent to
        // MaxKB.
        record(method, Synchronization.Operate.CREATE, document.getId(), document, isQa,
            () -> maxKBService.syncDocument(document, isQa));
    }

    /**
     * Records the call as RUNNING, runs it, and ends the record as SUCCEEDED with the MaxKB id
     * that the call emitted, or as FAILED when it errs or throws.
     */
    private void record(Synchronization.Method method, Synchronization.Operate operate,
        String docId, HaloDocument document, boolean isQa, Supplier<Mono<String>> call) {
        var sync = new Synchronization();
        // The store completes the name with a unique suffix, so one docId can have many records.
        sync.getMetadata().setGenerateName("synchronization-");
        sync.getSpec().setMethod(method);
        sync.getSpec().setOperate(operate);
        sync.getSpec().setDocId(docId);
        sync.getSpec().setHaloDocument(document);
        sync.getSpec().setQa(isQa);
        // The record is stored as RUNNING before the MaxKB call starts, so a sync in progress is
        // visible.
        sync.getStatus().setPhase(Synchronization.Phase.RUNNING);
        sync.getStatus().setStartTimestamp(Instant.now());
        // Mono.defer runs the call only after the create succeeded, and turns a call that throws
        // into an error signal for onErrorResume; block() at the end makes each record finish
        // before this method returns.
        client.create(sync)
            .flatMap(created -> Mono.defer(call)
                .map(Optional::of)
                .defaultIfEmpty(Optional.empty())
                .map(maxkbDocumentId -> {
                    // The Optional wrapping lets an empty call reach this branch; a bare empty
                    // Mono would skip this map and the update, and the record would stay RUNNING.
                    created.getStatus().setPhase(Synchronization.Phase.SUCCEEDED);
                    created.getStatus().setMaxkbDocumentId(maxkbDocumentId.orElse(null));
                    return created;
                })
                .onErrorResume(e -> {
                    created.getStatus().setPhase(Synchronization.Phase.FAILED);
                    // The reason is the simple class name of the root cause, so a ConnectException
                    // wrapped in another exception gives "ConnectException"; the message comes
                    // from the outer exception, not the root.
                    created.getStatus().setFailureReason(
                        Throwables.getRootCause(e).getClass().getSimpleName());
                    created.getStatus().setFailureMessage(e.getMessage());
                    return Mono.just(created);
                })
                .flatMap(ended -> {
                    // Success and failure both pass here, so completionTimestamp marks the end of
                    // either outcome.
                    ended.getStatus().setCompletionTimestamp(Instant.now());
                    return client.update(ended);
                }))
            .onErrorResume(e -> {
                // Reached only when create or update fails; the error is logged and dropped so the
                // listener never throws.
                log.error("Failed to record the synchronization of {}", docId, e);
                return Mono.empty();
            })
            .block();
    }
}
