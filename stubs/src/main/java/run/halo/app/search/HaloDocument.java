// Stand-in for the Halo host API: a document of the site, as search and sync see it.
package run.halo.app.search;

import lombok.Data;

@Data
public class HaloDocument {
    private String id;
    private String title;
    private String content;
}
