/*
 * Checks the synchronization listener end to end: each test starts the plug-in with one sync
 * setting, publishes Halo document add or delete events, then reads the ended Synchronization
 * records and the MaxKB copy each record points at. Copies are compared on is_active and on their
 * paragraphs, which paragraphs flattens to strings so that whole lists compare at once.
 */
package run.halo.maxkb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import run.halo.app.search.event.HaloDocumentAddRequestEvent;
import run.halo.app.search.event.HaloDocumentDeleteRequestEvent;
import run.halo.maxkb.extension.Synchronization;

class SynchronizationListenerTest extends PluginTestSupport {

    /**
     * Holds untitled text before the first h2 and bold markup inside the second section, so the
     * expected copy, ': Intro []' then 'Two: Second part []', shows the untitled paragraph and the
     * dropped b tag.
     */
    static final String POST_A = "<p>Intro</p><h2>One</h2><p>First part</p><h2>Two</h2>"
        + "<p>Second <b>part</b></p>";

    static Map<String, Object> sync(boolean autoDelete, boolean isQa) {
        // autoSync is fixed on; with isQa on, the copy's titled paragraphs carry their headings as
        // problems, for example 'One: First part [One]'.
        return Map.of("autoSync", true, "autoDelete", autoDelete, "isQa", isQa);
    }

    void add(String id, String html) {
        context.publishEvent(new HaloDocumentAddRequestEvent(this, List.of(document(id, html))));
    }

    JsonNode copy(Synchronization sync) {
        // Looks the copy up in the dataset-posts dataset by the MaxKB document id stored in the
        // record's status.
        return maxkb.document("dataset-posts", sync.getStatus().getMaxkbDocumentId());
    }

    /**
     * Each paragraph of the MaxKB copy as "title: content [problems]".
     */
    List<String> paragraphs(JsonNode copy) {
        var paragraphs = new ArrayList<String>();
        copy.get("paragraphs").forEach(paragraph -> {
            var problems = new ArrayList<String>();
            paragraph.get("problems").forEach(problem -> problems.add(problem.get("content").asText()));
            paragraphs.add(paragraph.get("title").asText() + ": " + paragraph.get("content").asText()
                + " " + problems);
        });
        return paragraphs;
    }

    @Test
    void addEventSyncsEachDocumentIntoItsSections() {
        startConfigured(sync(true, false));
        context.publishEvent(new HaloDocumentAddRequestEvent(this,
            List.of(document("post-a", POST_A), document("post-b", "<h1>Only</h1><p>Body</p>"))));

        // One record per document, in the order the two documents were published.
        var records = ended(2);
        for (var sync : records) {
            assertEquals(Synchronization.Phase.SUCCEEDED, sync.getStatus().getPhase());
            assertEquals(Synchronization.Method.AUTOMATIC, sync.getSpec().getMethod());
            assertEquals(Synchronization.Operate.CREATE, sync.getSpec().getOperate());
        }
        assertEquals(List.of("post-a", "post-b"),
            records.stream().map(sync -> sync.getSpec().getDocId()).toList());
        assertEquals(List.of(": Intro []", "One: First part []", "Two: Second part []"),
            paragraphs(copy(records.get(0))));
        assertEquals(List.of("Only: Body []"), paragraphs(copy(records.get(1))));
    }

    @Test
    void splitSendsTheGivenLimitAndPatterns() {
        startConfigured(sync(true, false));
        // With a limit of 3, abcdef is cut into abc and def, and the <hr> pattern separates ghi,
        // giving three untitled items.
        var split = context.getBean(MaxKBClient.class)
            .splitDocument("<p>abcdef</p><hr><p>ghi</p>", 3, List.of("<hr>"), true, true)
            .blockFirst();
        assertEquals(List.of(": abc", ": def", ": ghi"), split.content().stream()
            .map(item -> item.title() + ": " + item.content()).toList());
    }

    @Test
    void addingAgainDisablesTheEarlierCopyAndItsQaProblems() {
        startConfigured(sync(true, true));
        add("post-a", POST_A);
        var first = ended(1).get(0);
        assertTrue(first.getSpec().isQa());
        assertEquals(List.of(": Intro []", "One: First part [One]", "Two: Second part [Two]"),
            paragraphs(copy(first)));

        // Adding the same post id again makes a new MaxKB document rather than changing the first
        // one.
        add("post-a", POST_A);
        var second = ended(2).get(1);
        assertNotEquals(first.getStatus().getMaxkbDocumentId(),
            second.getStatus().getMaxkbDocumentId());
        // The earlier copy is switched off and stripped of its problems, while the new one stays
        // active with its problems.
        assertFalse(copy(first).get("is_active").asBoolean());
        assertEquals(List.of(": Intro []", "One: First part []", "Two: Second part []"),
            paragraphs(copy(first)));
        assertTrue(copy(second).get("is_active").asBoolean());
        assertEquals("One: First part [One]", paragraphs(copy(second)).get(1));
    }

    @Test
    void deleteEventDisablesTheLastCopyOnlyWhileAutoDeleteIsOn() {
        startConfigured(sync(false, false));
        add("post-a", POST_A);
        var created = ended(1).get(0);
        var delete = new HaloDocumentDeleteRequestEvent(this, List.of("post-a"));
        // The handler is called on the listener directly; with autoDelete off it writes no record
        // and leaves the copy active.
        target(SynchronizationListener.class).onDocumentDelete(delete);
        assertEquals(1, ended(1).size());
        assertTrue(copy(created).get("is_active").asBoolean());

        configure(Map.of("base", base(maxkb.port()), "sync", sync(true, false)), updated());
        // Publishing before the getter reports autoDelete could let the delete run under the old
        // setting.
        await(() -> context.getBean(MaxKBConfigGetter.class).getSyncSetting().autoDelete());
        context.publishEvent(delete);
        var deleted = ended(2).get(1);
        assertEquals(Synchronization.Operate.DELETE, deleted.getSpec().getOperate());
        assertEquals(Synchronization.Phase.SUCCEEDED, deleted.getStatus().getPhase());
        // The delete record reuses the MaxKB document id of the create record, and that copy ends
        // disabled.
        assertEquals(created.getStatus().getMaxkbDocumentId(),
            deleted.getStatus().getMaxkbDocumentId());
        assertFalse(copy(created).get("is_active").asBoolean());
    }

    @Test
    void syncAgainstUnreachableMaxKBEndsFailedWithItsReason() {
        startConfigured(sync(true, false));
        // With the MaxKB server stopped, the record ends FAILED with a reason ending in Exception,
        // a message and a start time.
        maxkb.stop();
        add("post-a", POST_A);
        var failed = ended(1).get(0);
        assertEquals(Synchronization.Phase.FAILED, failed.getStatus().getPhase());
        assertTrue(failed.getStatus().getFailureReason().endsWith("Exception"),
            failed.getStatus().getFailureReason());
        assertNotNull(failed.getStatus().getFailureMessage());
        assertNotNull(failed.getStatus().getStartTimestamp());
    }
}
