/*
 * Calls the MaxKB HTTP API and unwraps each JSON envelope through MaxKBResponse::data. The static
 * login posts credentials from a one-off WebClient and returns the JWT. Methods with only ids use
 * the shared WebClient held by configGetter. Methods that also take host, username and password
 * log in first and then call through a temporary client carrying that token. splitDocument instead
 * sends a hand-built multipart request on a blocking java.net.http client, authorised with
 * configGetter's stored token. After a 401 it publishes MaxKBReAcquireTokenEvent, which
 * MaxKBConfigGetterImpl handles by logging in again, and then retries once.
 */
package run.halo.maxkb;

import com.fasterxml.jackson.core.type.TypeReference;

import io.netty.channel.ChannelOption;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;

import run.halo.app.infra.utils.JsonUtils;

@Component
public class MaxKBClientImpl implements MaxKBClient {

    /**
     * Supplies the shared WebClient, the current token and the base host, all kept up to date by
     * MaxKBConfigGetterImpl.
     */
    private final MaxKBConfigGetter configGetter;
    /**
     * Used only by splitDocument, to ask for a fresh token after a 401.
     */
    private final ApplicationEventPublisher applicationEventPublisher;

    /**
     * Login to MaxKB with username and password.
     *
     * @param host MaxKB host
     * @param username username
     * @param password password
     * @return jwt
     */
    public static Mono<String> login(String host, String username, String password) {
        // Runs before any Mono is built, so a blank argument throws to the caller at once instead
        // of arriving as an error signal.
        validateInputs(host, username, password);
        // Uses a fresh Reactor Netty client with a 10 s connect timeout and no Authorization
        // header, because this request is the one that obtains the token.
        HttpClient httpClient = HttpClient.create()
            .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000);
        var client = WebClient.builder()
            .clientConnector(new ReactorClientHttpConnector(httpClient))
            .baseUrl(host)
            .build();
        return client.post().uri(LOGIN_URI)
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(JsonUtils.objectToJson(
                Map.of(
                    "username", username,
                    "password", password
                )
            ))
            .retrieve()
            .bodyToMono(new ParameterizedTypeReference<MaxKBResponse<String>>() {
            })
            .doOnNext(response -> {
                // retrieve() already fails on a 4xx or 5xx status. This check also rejects a
                // successful HTTP reply whose envelope code is not 200, carrying the server's
                // message.
                if (response.code() != 200) {
                    throw new ServerWebInputException(response.message());
                }
            })
            .map(MaxKBResponse::data);
    }

    /**
     * Checks run in order host, username, password, and the first blank one throws. A value of
     * only spaces counts as blank.
     */
    private static void validateInputs(String host, String username, String password) {
        if (StringUtils.isBlank(host)) {
            throw new ServerWebInputException("MaxKB 地址不能为空");
        }
        if (StringUtils.isBlank(username)) {
            throw new ServerWebInputException("用户名不能为空");
        }
        if (StringUtils.isBlank(password)) {
            throw new ServerWebInputException("密码不能为空");
        }
    }

    /**
     * get access_token of application
     *
     * @param appId application ID
     */
    @Override
    public Mono<MaxKBApplicationAccessToken> getApplicationAccessToken(String appId) {
        // fromSupplier looks up the shared client only on subscription. If no client is
        // configured, the exception from getAvailableWebClient reaches the subscriber as an error
        // instead of being thrown here.
        return Mono.fromSupplier(configGetter::getAvailableWebClient)
            .flatMap(client -> client.get()
                .uri(APPLICATION_ACCESS_TOKEN.formatted(appId))
                .accept(MediaType.APPLICATION_JSON)
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<MaxKBResponse<MaxKBApplicationAccessToken>>() {
                })
            )
            .map(MaxKBResponse::data);
    }


    @Override
    public Flux<MaxKBApplicationListItem> getApplicationList(String host, String username,
        String password) {
        // The token from this login goes only into the temporary client. tokenRef and the shared
        // client in configGetter are left unchanged, so these credentials can be checked before
        // they are saved.
        return login(host, username, password)
            .map(token -> configGetter.getTempWebClient(host, token))
            .flatMapMany(webClient ->
                webClient.get()
                    .uri(APPLICATION_LIST_URI)
                    .accept(MediaType.APPLICATION_JSON)
                    .retrieve()
                    .bodyToMono(new ParameterizedTypeReference<MaxKBResponse<List<MaxKBApplicationListItem>>>() {
                    }).flatMapMany(response -> Flux.fromIterable(response.data()))
            );
    }

    @Override
    public Flux<MaxKBApplicationListItem> getApplicationList() {
        // The shared client is fetched eagerly. With none configured, getAvailableWebClient throws
        // at call time, before a Flux exists.
        return configGetter.getAvailableWebClient().get()
            .uri(APPLICATION_LIST_URI)
            .accept(MediaType.APPLICATION_JSON)
            .retrieve()
            .bodyToMono(new ParameterizedTypeReference<MaxKBResponse<List<MaxKBApplicationListItem>>>() {
            })
            .flatMapMany(response -> Flux.fromIterable(response.data()));
    }



    @Override
    public Flux<MaxKBDataSetListItem> getDataSetListByApplication(String host, String username,
        String password, String appId) {
        // Same login-then-temporary-client path as the credential variant of getApplicationList,
        // with appId filled into the URI template.
        return login(host, username, password)
            .map(token -> configGetter.getTempWebClient(host, token))
            .flatMapMany(webClient ->
                webClient.get()
                    .uri(DATASET_LIST_BY_APPLICATION_URI.formatted(appId))
                    .accept(MediaType.APPLICATION_JSON)
                    .retrieve()
                    .bodyToMono(new ParameterizedTypeReference<MaxKBResponse<List<MaxKBDataSetListItem>>>() {
                    }).flatMapMany(response -> Flux.fromIterable(response.data()))
            );
    }

    @Override
    public Flux<MaxKBDataSetListItem> getDataSetListByApplication(String appId) {
        // Fetches the shared client eagerly, so a missing client throws at call time.
        return configGetter.getAvailableWebClient().get()
            .uri(DATASET_LIST_BY_APPLICATION_URI.formatted(appId))
            .accept(MediaType.APPLICATION_JSON)
            .retrieve()
            .bodyToMono(new ParameterizedTypeReference<MaxKBResponse<List<MaxKBDataSetListItem>>>() {
            })
            .flatMapMany(response -> Flux.fromIterable(response.data()));
    }

    @Override
    public Mono<MaxKBDocumentResponse> createDocument(String datasetId, String title,
        List<MaxKBDocumentParagraphItem> paragraphs) {
        // Map.of rejects null values, so a null title or paragraphs list throws
        // NullPointerException before any request is made.
        return configGetter.getAvailableWebClient()
            .post()
            .uri(CREATE_DOCUMENT.formatted(datasetId))
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(JsonUtils.objectToJson(
                Map.of(
                    "name", title,
                    "paragraphs", paragraphs
                )
            ))
            .retrieve()
            .bodyToMono(new ParameterizedTypeReference<MaxKBResponse<MaxKBDocumentResponse>>() {
            })
            .map(MaxKBResponse::data);
    }

    /**
     * Split document.
     *
     * @param content document content
     * @return split documents
     */
    @Override
    public Flux<MaxKBDocumentSplit> splitDocument(String content) {
        // Sends no limit, patterns or with_filter parts, so only the file part is posted, and
        // allows one retry after a 401.
        return splitDocument(content, null, null, null, true);
    }

    /**
     * @param content document content
     * @param patterns 分隔标识
     * @return split documents
     */
    @Override
    public Flux<MaxKBDocumentSplit> splitDocument(String content, @Nullable Integer limit,
        @Nullable List<String> patterns, @Nullable Boolean withFilter, boolean shouldRetry) {
        // The part's filename comes from the current epoch milliseconds with an .html extension.
        String filename = Instant.now().toEpochMilli() + ".html";

        // The same boundary string must appear in both the Content-Type header and the body
        // delimiters. A retry builds a new one.
        String boundary = "Boundary-" + System.currentTimeMillis();

        // The form fields and the file content are joined into one string body before the request
        // is built.
        HttpRequest.BodyPublisher publisher =
            this.createMultipartBodyPublisher(filename, content, boundary, limit, patterns,
                withFilter);

        // This client blocks. The whole exchange finishes inside this method, and the returned
        // Flux only replays a list that has already been fetched.
        java.net.http.HttpClient client = java.net.http.HttpClient.newHttpClient();
        // The URI is resolved against the configured host, and the stored token is sent as the raw
        // Authorization value.
        URI uri = URI.create(configGetter.getBaseConfig().host());
        HttpRequest request = HttpRequest.newBuilder()
            .uri(uri.resolve(SPLIT_DOCUMENT))
            .header("Content-Type", "multipart/form-data; boundary=" + boundary)
            .header("Authorization", this.configGetter.getAvailableToken())
            .POST(publisher)
            .build();

        HttpResponse<String> response;
        try {
            // IO failures and interruption are wrapped in RuntimeException and thrown directly
            // from the method, not emitted as a Flux error.
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }

        // On a 401 with retry allowed, the event handler logs in again and stores the new token
        // before publishEvent returns. The recursive call passes false, so a second 401 falls
        // through to the status check below and throws.
        if (response.statusCode() == 401 && shouldRetry) {
            applicationEventPublisher.publishEvent(
                new MaxKBReAcquireTokenEvent(this));
            return splitDocument(content, limit, patterns, withFilter, false);
        }
        // Any status other than 200 is rejected, including other 2xx codes and a 401 after the
        // retry.
        if (response.statusCode() != 200) {
            throw new ServerWebInputException("Failed to split document");
        }

        String body = response.body();
        // The body is parsed into the envelope and its data is used as is. Unlike login, the
        // envelope code is not checked here.
        MaxKBResponse<List<MaxKBDocumentSplit>> maxKBResponse = JsonUtils.jsonToObject(body,
            new TypeReference<>() {
            });
        List<MaxKBDocumentSplit> splits = maxKBResponse.data();
        return Flux.fromIterable(splits);

    }

    /**
     * Builds the multipart body: a part for the limit, each pattern and the filter flag that are
     * given, then the file. CRLF after each header line, a blank line before each value, and the
     * closing delimiter ending in "--".
     */
    private HttpRequest.BodyPublisher createMultipartBodyPublisher(String fileName, String content,
        String boundary, @Nullable Integer limit, @Nullable List<String> patterns,
        @Nullable Boolean withFilter) {
        // The file part is labelled application/octet-stream whatever the filename extension.
        String mimeType = "application/octet-stream";
        StringBuilder fields = new StringBuilder();
        // Example: limit 500, patterns ["#", "##"] and withFilter true give five parts in this
        // order: limit, two patterns parts, with_filter, then the file.
        if (limit != null) {
            fields.append(formField(boundary, "limit", limit));
        }
        if (patterns != null) {
            patterns.forEach(pattern -> fields.append(formField(boundary, "patterns", pattern)));
        }
        if (withFilter != null) {
            fields.append(formField(boundary, "with_filter", withFilter));
        }
        String body = fields + "--" + boundary + "\r\n" +
            "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n" +
            "Content-Type: " + mimeType + "\r\n\r\n" +
            content + "\r\n" +
            "--" + boundary + "--";
        return HttpRequest.BodyPublishers.ofString(body);
    }

    /**
     * The value is added by string concatenation, so 500 becomes "500" and Boolean.TRUE becomes
     * "true".
     */
    private static String formField(String boundary, String name, Object value) {
        return "--" + boundary + "\r\n" +
            "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" +
            value + "\r\n";
    }

    @Override
    public Mono<Void> updateDocument(String datasetId, String documentId, Map<String, Object> data) {
        // An empty map completes without sending a request.
        if (data.isEmpty()) {
            return Mono.empty();
        }
        // Sends the map as the JSON body of a PUT. The response body is discarded, and the Mono
        // only signals completion or an error.
        return configGetter.getAvailableWebClient().put()
            .uri(DOCUMENT_API.formatted(datasetId, documentId))
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(JsonUtils.objectToJson(data))
            .retrieve()
            .bodyToMono(Void.class);
    }

    @Override
    public Mono<Void> deleteDocument(String datasetId, String documentId) {
        // DELETE with no body. Completion means the server accepted it.
        return configGetter.getAvailableWebClient().delete()
            .uri(DOCUMENT_API.formatted(datasetId, documentId))
            .retrieve()
            .bodyToMono(Void.class);
    }

    @Override
    public Flux<MaxKBParagraph> getDocumentParagraphs(String datasetId, String documentId) {
        // Fetches the paragraphs of one document and emits them one by one from the envelope's
        // list.
        return configGetter.getAvailableWebClient().get()
            .uri(
                DOCUMENT_PARAGRAPH.formatted(datasetId, documentId))
            .accept(MediaType.APPLICATION_JSON)
            .retrieve()
            .bodyToMono(
                new ParameterizedTypeReference<MaxKBResponse<List<MaxKBParagraph>>>() {
                })
            .flatMapMany(response -> Flux.fromIterable(response.data()));
    }

    @Override
    public Flux<MaxKBResultProblemItem> getParagraphProblems(String datasetId, String documentId,
        String paragraphId) {
        // Fills datasetId, documentId and paragraphId into the template in that order and emits
        // the problems one by one.
        return configGetter.getAvailableWebClient().get()
            .uri(
                DOCUMENT_PARAGRAPH_PROBLEM.formatted(datasetId, documentId,
                    paragraphId))
            .accept(MediaType.APPLICATION_JSON)
            .retrieve()
            .bodyToMono(
                new ParameterizedTypeReference<MaxKBResponse<List<MaxKBResultProblemItem>>>() {
                })
            .flatMapMany(response -> Flux.fromIterable(response.data()));
    }

    @Override
    public Mono<Void> batchDeleteProblems(String datasetId, List<String> problemIds) {
        // WebClient's delete() offers no way to set a body, so the generic
        // method(HttpMethod.DELETE) is used to send the id list as JSON.
        return configGetter.getAvailableWebClient().method(HttpMethod.DELETE)
            .uri(BATCH_DELETE_PROBLEM.formatted(datasetId))
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(JsonUtils.objectToJson(problemIds))
            .retrieve()
            .bodyToMono(Void.class);
    }

    /**
     * Both collaborators are set only here.
     */
    public MaxKBClientImpl(
        MaxKBConfigGetter configGetter,
        ApplicationEventPublisher applicationEventPublisher) {
        this.configGetter = configGetter;
        this.applicationEventPublisher = applicationEventPublisher;
    }
}
