package run.halo.maxkb.service;

import java.util.List;
import java.util.Map;

import reactor.core.publisher.Mono;

import run.halo.app.search.HaloDocument;
import run.halo.maxkb.MaxKBClient;
import run.halo.maxkb.record.ListItemDto;

public interface MaxKBService {

    Mono<String> getToken(String host, String username, String password);

    Mono<List<ListItemDto>> getApplicationList(String host, String username, String password);

    Mono<List<ListItemDto>> getDatasetListByAppId(String host, String username, String password,
        String appId);

    /**
     * Creates a MaxKB copy of the document and disables the previous one.
     *
     * @return the id of the new MaxKB document
     */
    Mono<String> syncDocument(HaloDocument document, boolean isQa);

    /**
     * Disables the MaxKB copy that the last sync of the document made.
     *
     * @return the id of the disabled MaxKB document, or empty when there is none
     */
    Mono<String> disableDocument(String docId);

    Mono<String> createDocument(String title, String content, boolean isQa);

    Mono<String> updateDocument(String documentId, Map<String, Object> data);

    Mono<String> deleteDocument(String documentId);

    Mono<List<MaxKBClient.MaxKBDocumentSplit>> splitDocument(String content);

    Mono<Void> deleteAllProblemByDocumentId(String documentId);
}
