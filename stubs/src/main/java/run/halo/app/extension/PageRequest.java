// Stand-in for the Halo host API: one page of a list. The page starts at 1; a size of 0 means all items.
package run.halo.app.extension;

public record PageRequest(int page, int size, String sortField, boolean descending) {
}
