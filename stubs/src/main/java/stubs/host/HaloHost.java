// Stand-in for the Halo host: loads the plug-in, starts it and serves its endpoints.
package stubs.host;

import java.nio.charset.StandardCharsets;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ProblemDetail;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.web.ErrorResponse;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.adapter.WebHttpHandlerBuilder;

import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.event.PluginStartedEvent;

public final class HaloHost {

    private HaloHost() {
    }

    /**
     * Usage: HaloHost [port], 8090 by default.
     */
    public static void main(String[] args) {
        var context = load();
        try {
            context.getBean(BasePlugin.class).start();
        } catch (RuntimeException e) {
            System.err.println("The plug-in failed to start: " + e.getMessage());
            // A start failure ends the whole process here, where Halo keeps running and marks only
            // the plug-in as failed.
            System.exit(1);
        }
        context.publishEvent(new PluginStartedEvent(context));
        var server = serve(context, args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Serving the plug-in's endpoints on http://127.0.0.1:" + server.port());
        server.onDispose().block();
    }

    public static AnnotationConfigApplicationContext load() {
        return new AnnotationConfigApplicationContext(HostConfiguration.class);
    }

    /**
     * Serves every CustomEndpoint under /apis/{group}/{version}/ on 127.0.0.1; port 0 takes a
     * free one.
     */
    public static DisposableServer serve(ApplicationContext context, int port) {
        // With no CustomEndpoint bean, orElseThrow fails with NoSuchElementException, where Halo
        // simply registers no routes for the plug-in.
        RouterFunction<ServerResponse> routes = context.getBeansOfType(CustomEndpoint.class)
            .values().stream()
            .map(endpoint -> RouterFunctions.nest(
                RequestPredicates.path("/apis/" + endpoint.groupVersion()), endpoint.endpoint()))
            .reduce(RouterFunction::and)
            .orElseThrow();
        var handler = WebHttpHandlerBuilder.webHandler(RouterFunctions.toWebHandler(routes))
            .exceptionHandler(HaloHost::handleError)
            .build();
        return HttpServer.create().host("127.0.0.1").port(port)
            .handle(new ReactorHttpHandlerAdapter(handler))
            .bindNow();
    }

    /**
     * Answers an error as a problem detail, with the status of a ResponseStatusException and its
     * reason.
     */
    private static Mono<Void> handleError(ServerWebExchange exchange, Throwable error) {
        ProblemDetail problem = error instanceof ErrorResponse response ? response.getBody()
            : ProblemDetail.forStatusAndDetail(HttpStatus.INTERNAL_SERVER_ERROR,
                error.getMessage());
        var response = exchange.getResponse();
        response.setStatusCode(HttpStatusCode.valueOf(problem.getStatus()));
        response.getHeaders().setContentType(MediaType.APPLICATION_PROBLEM_JSON);
        byte[] body = JsonUtils.objectToJson(problem).getBytes(StandardCharsets.UTF_8);
        return response.writeWith(Mono.just(response.bufferFactory().wrap(body)));
    }
}
