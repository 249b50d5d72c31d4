// Stand-in for the Halo host API: the blocking extension client, which the plug-in only injects.
package run.halo.app.extension;

public interface ExtensionClient {
}
