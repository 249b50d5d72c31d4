// Stand-in for the Halo App Store licence server. It always refuses: no app has a licence code.
package run.halo.appstore.license;

import java.util.Optional;

public final class Licenses {

    private Licenses() {
    }

    public static LicenseManager getLicenseManager() {
        return appId -> Optional.empty();
    }
}
