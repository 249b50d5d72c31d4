// Stand-in for the Halo host API: builds the function that an index reads from an extension.
package run.halo.app.extension.index;

import java.util.function.Function;

public final class IndexAttributeFactory {

    private IndexAttributeFactory() {
    }

    public static <E> Function<E, String> simpleAttribute(Class<E> type, Function<E, String> func) {
        return func;
    }
}
