// Stand-in for the Halo host API: one page of a list with the total count.
package run.halo.app.extension;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ListResult<T> {
    private int page;
    private int size;
    private long total;
    private List<T> items;

    public static Class<?> generateGenericClass(Class<?> type) {
        return ListResult.class;
    }
}
