package run.halo.maxkb.record;

/**
 * The display group of the settings: the address pages reach MaxKB at, when it differs from the
 * host, and whether pages embed the MaxKB chat.
 */
public record DisplaySetting(
    String externalUrl,
    boolean embed
) {
}
