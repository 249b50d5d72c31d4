// Stand-in for the Halo host API: one index of an extension type.
package run.halo.app.extension.index;

import java.util.function.Function;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class IndexSpec {
    private String name;
    private Function<?, String> indexFunc;
}
