/*
 * Defines the Synchronization extension kind, group maxkb.halo.run, version v1alpha1. Each record
 * describes one document sync: the spec holds what to sync and how, and the status tracks progress
 * and outcome. Spec and status start as empty objects, and a new status starts in PENDING.
 */
package run.halo.maxkb.extension;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;
import run.halo.app.search.HaloDocument;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@GVK(kind = "Synchronization", group = "maxkb.halo.run",
    plural = "synchronizations", singular = "synchronization",
    version = "v1alpha1")
public class Synchronization extends AbstractExtension {

    /**
     * Annotation keys under the maxkb.halo.run prefix; this class only defines them.
     */
    public static final String SYNC_STATUS_ANNOTATIONS = "maxkb.halo.run/sync-status";
    public static final String LAST_SYNC_RELEASED_SNAPSHOT = "maxkb.halo.run/last-sync-released-snapshot";

    private Spec spec = new Spec();

    private Status status = new Status();

    @Data
    public static class Spec {

        /**
         * Marked deprecated both in code and in the generated schema.
         */
        @Deprecated
        @Schema(deprecated = true)
        private String postName;

        @Deprecated
        @Schema(deprecated = true)
        private String postTitle;

        private String docId;

        private HaloDocument haloDocument;

        private Method method;

        private Operate operate;

        /**
         * Primitive boolean, so an absent value reads as false, matching the schema default.
         */
        @Schema(defaultValue = "false")
        private boolean isQa;
    }

    @Data
    public static class Status {

        private Instant startTimestamp;

        private Instant completionTimestamp;

        /**
         * Defaults to PENDING so a freshly built record has a phase before any run sets one.
         */
        private Phase phase = Phase.PENDING;

        private String failureReason;

        private String failureMessage;

        private String maxkbDocumentId;
    }

    /**
     * PENDING and RUNNING are in-progress states; SUCCEEDED, CANCELLED and FAILED are outcomes,
     * with failureReason and failureMessage available to explain a failure.
     */
    public enum Phase {
        PENDING,
        RUNNING,
        SUCCEEDED,
        CANCELLED,
        FAILED
    }

    public enum Method {
        AUTOMATIC,
        MANUAL,
    }

    public enum Operate {
        CREATE,
        DELETE
    }
}
