/*
 * Declares the client contract for a MaxKB server: logging in, listing applications and the
 * datasets bound to them, getting application access tokens, splitting raw text into documents,
 * and creating, updating or deleting documents and their paragraph problems. Calls return Reactor
 * Mono or Flux values, so nothing runs until they are subscribed. Nested records model the request
 * and response payloads.
 */
package run.halo.maxkb;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface MaxKBClient {

    /**
     * The relative API paths are joined to a host by implementations; the %s placeholders take ids
     * in the order they appear in the path.
     */
    String LOGIN_URI = "/api/user/login";

    String APPLICATION_ACCESS_TOKEN = "/api/application/%s/access_token";

    String APPLICATION_LIST_URI = "/api/application";

    String DATASET_LIST_BY_APPLICATION_URI = "/api/application/%s/list_dataset";

    String SPLIT_DOCUMENT = "/api/dataset/document/split";

    String CREATE_DOCUMENT = "/api/dataset/%s/document";

    String DOCUMENT_API = "/api/dataset/%s/document/%s";

    String DOCUMENT_PARAGRAPH = "/api/dataset/%s/document/%s/paragraph";

    /**
     * Takes three ids in order: dataset, document, then paragraph.
     */
    String DOCUMENT_PARAGRAPH_PROBLEM = "/api/dataset/%s/document/%s/paragraph/%s/problem";

    /**
     * Takes only the dataset id; the problem ids to delete go in the request body.
     */
    String BATCH_DELETE_PROBLEM = "/api/dataset/%s/problem/_batch";

    Mono<MaxKBApplicationAccessToken> getApplicationAccessToken(String applicationId);

    /**
     * This overload takes explicit connection details, while the parameterless one leaves the host
     * and credentials to the implementation.
     */
    Flux<MaxKBApplicationListItem> getApplicationList(String host, String username,
        String password);

    Flux<MaxKBApplicationListItem> getApplicationList();

    Flux<MaxKBDataSetListItem> getDataSetListByApplication(String host, String username,
        String password, String applicationId);

    Flux<MaxKBDataSetListItem> getDataSetListByApplication(String applicationId);

    /**
     * The paragraphs are sent with the new document; the response reports its id and paragraph
     * count.
     */
    Mono<MaxKBDocumentResponse> createDocument(String datasetId, String name,
        List<MaxKBDocumentParagraphItem> paragraphsItem);

    Flux<MaxKBDocumentSplit> splitDocument(String file);

    /**
     * The nullable arguments may be passed as null. shouldRetry is a primitive, so it always
     * carries a value.
     */
    Flux<MaxKBDocumentSplit> splitDocument(String file,
        @Nullable Integer limit,
        @Nullable List<String> patterns,
        @Nullable Boolean withFilter,
        boolean shouldRetry);

    /**
     * The properties map carries the fields to change, keyed by name.
     */
    Mono<Void> updateDocument(String datasetId, String documentId,
        Map<String, Object> properties);

    Mono<Void> deleteDocument(String datasetId, String documentId);

    Flux<MaxKBParagraph> getDocumentParagraphs(String datasetId, String documentId);

    Flux<MaxKBResultProblemItem> getParagraphProblems(String datasetId, String documentId,
        String paragraphId);

    /**
     * The body holds the ids of the problems to delete in the given dataset.
     */
    Mono<Void> batchDeleteProblems(String datasetId, List<String> body);


    // region datatype

    /**
     * base response specification
     *
     * @param <T> data type
     */
    record MaxKBResponse<T>(
        Integer code,
        String message,
        T data
    ) {
    }

    /**
     * application
     */
    record MaxKBApplicationListItem(
        String id,
        String name,
        String desc,
        String icon
    ) {
    }

    /**
     * Component names keep snake_case so that name-based JSON binding lines up with keys of that
     * form.
     */
    record MaxKBApplicationAccessToken(
        String application_id,
        String access_token,
        boolean is_active
    ) {
    }

    record MaxKBDataSetListItem(
        String id,
        String name,
        String desc,
        String type
    ) {
    }

    // endregion

    // region dataset

    /**
     * create document response
     */
    record MaxKBDocumentResponse(
        String id,
        String name,
        String paragraph_count
    ) {

    }

    /**
     * One split result per input file: the name, then the title and content chunks produced from
     * it.
     */
    record MaxKBDocumentSplit(
        String name,
        List<MaxKBDocumentSplitItem> content
    ) {

    }

    record MaxKBDocumentSplitItem(
        String title,
        String content
    ) {

    }

    /**
     * A paragraph for document creation; per the inline notes only the content is required, and
     * the title and problem list may be omitted.
     */
    record MaxKBDocumentParagraphItem(
        String title, // 段落标题(非必传)
        String content, // 段落内容(必传)
        List<MaxKBProblem> problem_list // (非必传)
    ) {
    }

    record MaxKBProblem(
        String content
    ) {

    }

    /**
     * Paragraph as read back from a document; is_active is a primitive, so a missing value reads
     * as false.
     */
    record MaxKBParagraph(
        String id,
        String title,
        String content,
        boolean is_active
    ) {
    }

    /**
     * The id here is what batchDeleteProblems expects in its body.
     */
    record MaxKBResultProblemItem(
        String id,
        String content
    ) {
    }

    // endregion

}
