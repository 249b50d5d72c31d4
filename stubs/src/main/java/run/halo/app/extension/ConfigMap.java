// Stand-in for the Halo host API: a stored map of strings, such as a plug-in's settings.
package run.halo.app.extension;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "", version = "v1alpha1", kind = "ConfigMap", plural = "configmaps",
    singular = "configmap")
public class ConfigMap extends AbstractExtension {
    private Map<String, String> data;
}
