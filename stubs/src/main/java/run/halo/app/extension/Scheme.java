// Stand-in for the Halo host API: an extension type as it is registered.
package run.halo.app.extension;

public record Scheme(Class<?> type, String group, String version, String kind) {

    public static Scheme buildFromType(Class<?> type) {
        GVK gvk = type.getAnnotation(GVK.class);
        return new Scheme(type, gvk.group(), gvk.version(), gvk.kind());
    }
}
