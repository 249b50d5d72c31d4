package run.halo.maxkb.record;

/**
 * The sync group of the settings.
 *
 * @param autoSync sync a document when Halo asks to add it
 * @param autoDelete disable its MaxKB copy when Halo asks to delete it
 * @param isQa sync in QA mode, with each paragraph title as a problem
 */
public record SyncSetting(
    boolean autoSync,
    boolean autoDelete,
    boolean isQa
) {
}
