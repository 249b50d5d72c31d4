// Stand-in for the Halo host API: which extensions a list keeps.
package run.halo.app.extension;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class ListOptions {
    /**
     * Field path, such as status.phase, to the value it must equal.
     */
    private Map<String, String> fieldQuery = new HashMap<>();
}
