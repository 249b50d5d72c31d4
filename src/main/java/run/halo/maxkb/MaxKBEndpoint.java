/*
 * Exposes three POST routes that take MaxKB connection details in the request body and pass them
 * to MaxKBService. One checks the credentials by getting a token, one lists applications, and one
 * lists the datasets of a chosen application. Each handler decodes the body and fails with a
 * ServerWebInputException when the body is absent. It then calls the service and writes the
 * service result as a 200 response. No state is kept between requests: host, username and password
 * travel with every call.
 */
package run.halo.maxkb;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerErrorException;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.maxkb.record.ListItemDto;
import run.halo.maxkb.service.MaxKBService;

@Component
@RequiredArgsConstructor
public class MaxKBEndpoint implements CustomEndpoint {
    private static final Logger log = LoggerFactory.getLogger(MaxKBEndpoint.class);

    /**
     * Every handler delegates to this service; this class only maps requests to service calls and
     * results to responses.
     */
    private final MaxKBService maxKBService;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // All three routes share one OpenAPI tag, the group version string with "/maxkb" appended,
        // so they appear together in the generated docs.
        final var tag = this.groupVersion().toString() + "/maxkb";
        // The documented request type of each route must match the record its handler decodes:
        // ValidationRequest for verify-account and app-list, MaxKBDatasetRequest for dataset-list.
        return SpringdocRouteBuilder.route()
            .POST("verify-account", this::verifyMaxKBAccount,
                builder -> builder.operationId("verifyMaxKBAccount")
                    .description("Verify MaxKB account")
                    .tag(tag)
                    .requestBody(requestBodyBuilder()
                        .required(true)
                        .implementation(ValidationRequest.class)
                    )
                    .response(responseBuilder()
                        .implementation(String.class)
                    )
            )
            .POST("app-list", this::getMaxKBAppList,
                builder -> builder.operationId("getMaxKBAppList")
                    .description("Get MaxKB app list")
                    .tag(tag)
                    .requestBody(requestBodyBuilder()
                        .required(true)
                        .implementation(ValidationRequest.class)
                    )
                    .response(responseBuilder()
                        .implementationArray(ListItemDto.class)
                    )
            )
            .POST("dataset-list", this::getMaxKBDataSetList,
                builder -> builder.operationId("getMaxKBDataSetList")
                    .description("Get MaxKB dataset list")
                    .tag(tag)
                    .requestBody(requestBodyBuilder()
                        .required(true)
                        .implementation(MaxKBDatasetRequest.class)
                    )
                    .response(responseBuilder()
                        .implementationArray(ListItemDto.class)
                    )
            )
            .build();
    }

    /**
     * Lists datasets for the application named in the body's app field, using the same credential
     * fields as the other two routes.
     */
    private Mono<ServerResponse> getMaxKBDataSetList(ServerRequest request) {
        // switchIfEmpty turns a missing body into a ServerWebInputException, which Spring reports
        // as 400 Bad Request, instead of letting the chain complete with no response.
        return request.bodyToMono(MaxKBDatasetRequest.class)
            .switchIfEmpty(Mono.error(
                new ServerWebInputException("Required request body is missing.")
            ))
            .flatMap(datasetRequest ->
                maxKBService.getDatasetListByAppId(
                    datasetRequest.host(),
                    datasetRequest.username(),
                    datasetRequest.password(),
                    datasetRequest.app()
                )
                    .doOnError(throwable -> {
                        // Throwing from the doOnError callback sends a ServerErrorException
                        // downstream in place of the service error, with the service error as its
                        // cause.
                        throw new ServerErrorException("Failed to get dataset list", throwable);
                    })
            )
            .flatMap(datasets -> ServerResponse.ok().bodyValue(datasets));
    }

    /**
     * Returns the account's application list, with the same body handling and error wrapping as
     * the dataset route but no app field.
     */
    private Mono<ServerResponse> getMaxKBAppList(ServerRequest request) {
        return request.bodyToMono(ValidationRequest.class)
            .switchIfEmpty(Mono.error(
                new ServerWebInputException("Required request body is missing.")
            ))
            .flatMap(validationRequest ->
                maxKBService.getApplicationList(
                    validationRequest.host(),
                    validationRequest.username(),
                    validationRequest.password()
                )
                    .doOnError(throwable -> {
                        throw new ServerErrorException("Failed to get app list", throwable);
                    })
            )
            .flatMap(apps -> ServerResponse.ok().bodyValue(apps));
    }

    /**
     * Confirms the credentials by asking the service for a token and returns that token as the
     * body; unlike the list routes, service errors pass through unwrapped.
     */
    private Mono<ServerResponse> verifyMaxKBAccount(ServerRequest request) {
        return request.bodyToMono(ValidationRequest.class)
            .switchIfEmpty(Mono.error(
                new ServerWebInputException("Required request body is missing.")
            ))
            .flatMap(validationRequest ->
                maxKBService.getToken(
                    validationRequest.host(),
                    validationRequest.username(),
                    validationRequest.password()
                )
            )
            .flatMap(token -> ServerResponse.ok().bodyValue(token));
    }

    @Override
    public GroupVersion groupVersion() {
        // SynchronizationEndpoint parses the same API version, so routes from both classes share
        // one group version.
        return GroupVersion.parseAPIVersion("console.api.maxkb.halo.run/v1alpha1");
    }

    /**
     * Body of verify-account and app-list.
     */
    record ValidationRequest(String host, String username, String password) {}

    /**
     * Body of dataset-list; app selects the application whose datasets are listed.
     */
    record MaxKBDatasetRequest(
        String host,
        String username,
        String password,
        String app
    ) {}
}
