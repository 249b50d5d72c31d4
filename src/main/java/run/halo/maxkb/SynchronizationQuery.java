/*
 * Turns the query string of a listSynchronizations request into the ListOptions and PageRequest
 * for the extension client, and describes the same parameters for the API docs. FILTERS drives
 * both toListOptions and buildParameters, so a new entry adds both the filter and its documented
 * parameter.
 */
package run.halo.maxkb;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.server.ServerRequest;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.PageRequest;

/**
 * The query of listSynchronizations: page, size, and the filters on the indexed fields. Records
 * come newest first.
 */
public class SynchronizationQuery {

    /**
     * Query parameter to the field it filters.
     */
    private static final Map<String, String> FILTERS = Map.of(
        "phase", "status.phase",
        "method", "spec.method",
        "operate", "spec.operate"
    );

    /**
     * Taken once from the request; toListOptions and toPageRequest only read it, in any order.
     */
    private final MultiValueMap<String, String> params;

    public SynchronizationQuery(ServerRequest request) {
        this.params = request.queryParams();
    }

    public ListOptions toListOptions() {
        var options = new ListOptions();
        // A blank or absent value adds no condition; phase=FAILED, for example, puts status.phase
        // -> FAILED into the field query.
        FILTERS.forEach((param, field) -> {
            String value = params.getFirst(param);
            if (StringUtils.isNotBlank(value)) {
                options.getFieldQuery().put(field, value);
            }
        });
        return options;
    }

    public PageRequest toPageRequest() {
        // Page defaults to 1 and size to 0, which the documented size parameter gives as all
        // records; the last argument, true, gives the newest-first order by status.startTimestamp.
        return new PageRequest(intParam("page", 1), intParam("size", 0), "status.startTimestamp",
            true);
    }

    private int intParam(String name, int defaultValue) {
        String value = params.getFirst(name);
        // isNumeric is false for null, empty or signed text, so page=-1 or page=abc falls back to
        // the default.
        return StringUtils.isNumeric(value) ? Integer.parseInt(value) : defaultValue;
    }

    public static void buildParameters(Builder builder) {
        builder.parameter(parameterBuilder().in(ParameterIn.QUERY).name("page")
                .description("Page number, from 1").implementation(Integer.class))
            .parameter(parameterBuilder().in(ParameterIn.QUERY).name("size")
                .description("Page size, 0 for all").implementation(Integer.class));
        // One query parameter for each FILTERS entry, so the docs follow the map.
        FILTERS.forEach((param, field) -> builder.parameter(parameterBuilder()
            .in(ParameterIn.QUERY).name(param).description("Filter on " + field)
            .implementation(String.class)));
    }
}
