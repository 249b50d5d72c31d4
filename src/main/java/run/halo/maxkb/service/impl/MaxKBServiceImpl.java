/*
 * Turns Halo search documents into MaxKB knowledge-base documents and supplies application and
 * dataset pick-lists built from MaxKB queries. In syncDocument, createDocument splits the content
 * and uploads it, and then disableDocument finds the newest Synchronization record for the same
 * Halo document that holds a MaxKB id. That older MaxKB document is deactivated, and for QA syncs
 * its problems are deleted. Calls that work on a dataset read the dataset id from configGetter
 * each time, so a configuration change applies to the next request.
 */
package run.halo.maxkb.service.impl;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.web.reactive.function.client.WebClientException;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.search.HaloDocument;
import run.halo.maxkb.MaxKBClient;
import run.halo.maxkb.MaxKBClientImpl;
import run.halo.maxkb.MaxKBConfigGetter;
import run.halo.maxkb.extension.Synchronization;
import run.halo.maxkb.record.ListItemDto;
import run.halo.maxkb.service.MaxKBService;

@Component
@RequiredArgsConstructor
public class MaxKBServiceImpl implements MaxKBService {
    private static final Logger log = LoggerFactory.getLogger(MaxKBServiceImpl.class);
    private final ReactiveExtensionClient client;
    private final MaxKBConfigGetter configGetter;
    private final MaxKBClient maxKBClient;
    private final ExtensionClient extensionClient;

    @Override
    public Mono<String> getToken(String host, String username, String password) {
        // Login goes through the static client method, not the injected one. Throwing inside
        // doOnError replaces the signal, so WebClientException surfaces as
        // ServerWebInputException; other errors pass through unchanged.
        return MaxKBClientImpl.login(host, username, password)
            .doOnError(throwable -> {
                if (throwable instanceof WebClientException) {
                    throw new ServerWebInputException(throwable.getMessage());
                }
            });
    }

    @Override
    public Mono<List<ListItemDto>> getApplicationList(String host, String username, String password) {
        return maxKBClient.getApplicationList(host, username, password)
            .map(applicationListItem -> {
                ListItemDto item = new ListItemDto();
                // The MaxKB id serves as both key and value, and the name becomes the label.
                item.setKey(applicationListItem.id());
                item.setLabel(applicationListItem.name());
                item.setValue(applicationListItem.id());
                return item;
            })
            .collectList();
    }

    @Override
    public Mono<List<ListItemDto>> getDatasetListByAppId(String host, String username, String password, String appId) {
        return maxKBClient.getDataSetListByApplication(host, username, password, appId)
            .filter(datasetListItem -> datasetListItem.type().equals("0"))
            .map(datasetListItem -> {
                ListItemDto item = new ListItemDto();
                item.setKey(datasetListItem.id());
                item.setLabel(datasetListItem.name());
                item.setValue(datasetListItem.id());
                return item;
            })
            .collectList();
    }

    @Override
    public Mono<String> syncDocument(HaloDocument document, boolean isQa) {
        // A blank title falls back to the Halo document id so the MaxKB title is never empty.
        String title = StringUtils.isBlank(document.getTitle()) ? document.getId() : document.getTitle();
        // The old copy is disabled only after creation succeeds, so a failed upload leaves the
        // previous document active. thenReturn emits the new id even when disableDocument
        // completes empty.
        return createDocument(title, document.getContent(), isQa)
            .flatMap(maxKBId -> disableDocument(document.getId())
                .thenReturn(maxKBId));
    }

    @Override
    public Mono<String> disableDocument(String docId) {
        Predicate<Synchronization> predicate = sync -> docId.equals(sync.getSpec().getDocId())
            && StringUtils.isNotBlank(sync.getStatus().getMaxkbDocumentId());
        // Sorting by completion timestamp in reverse puts the most recent matching sync at index
        // 0.
        return client.list(Synchronization.class, predicate, Comparator.comparing(
                (Synchronization sync) -> sync.getStatus().getCompletionTimestamp())
                .reversed())
            .collectList()
            .flatMap(syncs -> {
                if (CollectionUtils.isEmpty(syncs)) {
                    return Mono.empty();
                }
                Synchronization lastSync = syncs.get(0);
                String oldDocumentId = lastSync.getStatus().getMaxkbDocumentId();
                boolean isQa = lastSync.getSpec().isQa();
                if (StringUtils.isNotBlank(oldDocumentId)) {
                    // Setting is_active to false deactivates the previous document instead of
                    // deleting it.
                    return updateDocument(oldDocumentId, Map.of("is_active", false))
                        .flatMap(documentId -> {
                            if (isQa) {
                                // QA syncs attach title-based problems, so the disabled copy's
                                // problems are removed after the update succeeds.
                                return deleteAllProblemByDocumentId(documentId).thenReturn(documentId);
                            }
                            return Mono.just(documentId);
                        });
                }
                return Mono.empty();
            });
    }

    @Override
    public Mono<String> createDocument(String title, String content, boolean isQa) {
        // The epoch-millisecond suffix keeps titles distinct across repeated syncs, e.g. "Post"
        // becomes "Post-1234" on one run and "Post-5678" on a later one.
        String maxKBDocumentTitle = title + "-" + Instant.now().toEpochMilli();
        return splitDocument(content)
            .map(maxKBDocumentSplits -> {
                // Only the first split result is used, and an empty split list is reported as bad
                // input instead of creating an empty document.
                if (CollectionUtils.isEmpty(maxKBDocumentSplits)) {
                    throw new ServerWebInputException("MaxKB splits document blocks into empty.");
                }
                return maxKBDocumentSplits.get(0).content();
            })
            .map(splitItems -> splitItems.stream()
                .map(item -> {
                    List<MaxKBClient.MaxKBProblem> problems = new ArrayList<>();
                    // In QA mode a paragraph with a non-blank title gets exactly one problem, its
                    // title. Every other paragraph is sent with an empty problem list.
                    if (isQa && StringUtils.isNotBlank(item.title())) {
                        problems.add(new MaxKBClient.MaxKBProblem(item.title()));
                    }
                    return new MaxKBClient.MaxKBDocumentParagraphItem(item.title(), item.content(), problems);
                }).toList())
            .flatMap(maxKBDocuments -> {
                String dataset = configGetter.getBaseConfig().dataset().getValue();
                return maxKBClient.createDocument(dataset, maxKBDocumentTitle, maxKBDocuments)
                    .map(MaxKBClient.MaxKBDocumentResponse::id);
            });
    }

    @Override
    public Mono<String> updateDocument(String documentId, Map<String, Object> data) {
        String dataset = configGetter.getBaseConfig().dataset().getValue();
        // The caller's id is returned once the update completes, whatever the response holds.
        return maxKBClient.updateDocument(dataset, documentId, data).thenReturn(documentId);
    }

    @Override
    public Mono<String> deleteDocument(String documentId) {
        String dataset = configGetter.getBaseConfig().dataset().getValue();
        // The id is emitted only if the delete call emits a value; an empty response yields an
        // empty result.
        return maxKBClient.deleteDocument(dataset, documentId)
            .map(item -> documentId);
    }

    @Override
    public Mono<List<MaxKBClient.MaxKBDocumentSplit>> splitDocument(String content) {
        return maxKBClient.splitDocument(content).collectList();
    }

    @Override
    public Mono<Void> deleteAllProblemByDocumentId(String documentId) {
        String dataset = configGetter.getBaseConfig().dataset().getValue();
        // flatMap fetches each paragraph's problems concurrently, so the collected ids are not in
        // paragraph order.
        return maxKBClient.getDocumentParagraphs(dataset, documentId)
            .flatMap(paragraph -> maxKBClient.getParagraphProblems(dataset, documentId, paragraph.id())
                .map(MaxKBClient.MaxKBResultProblemItem::id))
            .collectList()
            .flatMap(problemIds -> {
                // The batch delete request is skipped when no problems were found, and the result
                // completes empty.
                if (!CollectionUtils.isEmpty(problemIds)) {
                    return maxKBClient.batchDeleteProblems(dataset, problemIds);
                }
                return Mono.empty();
            });
    }
}
