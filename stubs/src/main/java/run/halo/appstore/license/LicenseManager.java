// Stand-in for the Halo App Store licence API: hands out the licence code of an app.
package run.halo.appstore.license;

import java.util.Optional;

public interface LicenseManager {
    Optional<String> getLicenseCode(String appId);
}
