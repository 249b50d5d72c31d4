package run.halo.maxkb.record;

import lombok.Data;

/**
 * One option of a select list.
 */
@Data
public class ListItemDto {
    private String key;
    private String label;
    private String value;
}
