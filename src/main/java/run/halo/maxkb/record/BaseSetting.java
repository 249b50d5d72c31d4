package run.halo.maxkb.record;

/**
 * The base group of the settings: where MaxKB is, how to log in, and which application and
 * dataset the site uses.
 */
public record BaseSetting(
    String host,
    String username,
    String password,
    ListItemDto app,
    ListItemDto dataset
) {
}
