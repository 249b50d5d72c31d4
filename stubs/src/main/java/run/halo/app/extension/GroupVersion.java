// Stand-in for the Halo host API: an API group and version, written group/version.
package run.halo.app.extension;

public record GroupVersion(String group, String version) {

    public static GroupVersion parseAPIVersion(String apiVersion) {
        int slash = apiVersion.lastIndexOf('/');
        return new GroupVersion(apiVersion.substring(0, slash), apiVersion.substring(slash + 1));
    }

    @Override
    public String toString() {
        return group + "/" + version;
    }
}
