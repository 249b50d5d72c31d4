// Stand-in for the Halo host API: a post; the plug-in touches only its metadata.
package run.halo.app.core.extension.content;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

@GVK(group = "content.halo.run", version = "v1alpha1", kind = "Post", plural = "posts",
    singular = "post")
public class Post extends AbstractExtension {
}
