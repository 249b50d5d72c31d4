/*
 * Checks whether this plugin holds a valid store license: it fetches the license token for the
 * fixed store ID, splits it into data, signature and certificate parts, and decodes each from
 * Base64. The certificate must chain through PKIX to the embedded root certificate, and its public
 * key must then verify an RSA SHA-256 signature over the data. Only a successful signature check
 * returns true. Every other outcome returns false or throws, including a missing manager, a blank
 * token, a malformed token and any checked certificate or signature error.
 */
package run.halo.maxkb;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import run.halo.appstore.license.LicenseManager;
import run.halo.appstore.license.Licenses;

/**
 * An enum with no constants can never be instantiated, so it serves only as a holder for the
 * static check.
 */
public enum CheckLicense {
    ;

    private static final Logger log = LoggerFactory.getLogger(CheckLicense.class);

    // Halo AppStore 分配给该插件的 ID
    private static final String APP_STORE_ID = "app-aWHcE";

    // 根证书内容，用于验证证书的合法性
    private static final String ROOT_CERT = """
            -----BEGIN CERTIFICATE-----
            MIIF7TCCA9WgAwIBAgIJANHhVlHMJZiHMA0GCSqGSIb3DQEBDAUAMIGSMQswCQYD
            VQQGEwJDTjESMBAGA1UECBMJR3Vhbmdkb25nMREwDwYDVQQHEwhTaGVuemhlbjEu
            MCwGA1UEChMlTGluZ3hpYSAoU2hlbnpoZW4pIFNvZnR3YXJlIENvLiwgTHRkLjEY
            MBYGA1UECxMPTGluZ1hpYVNvZnR3YXJlMRIwEAYDVQQDEwlMaW5nWGlhQ0EwIBcN
            MjQwMjE5MDMyNDQwWhgPMjEyNDAxMjYwMzI0NDBaMIGSMQswCQYDVQQGEwJDTjES
            MBAGA1UECBMJR3Vhbmdkb25nMREwDwYDVQQHEwhTaGVuemhlbjEuMCwGA1UEChMl
            TGluZ3hpYSAoU2hlbnpoZW4pIFNvZnR3YXJlIENvLiwgTHRkLjEYMBYGA1UECxMP
            TGluZ1hpYVNvZnR3YXJlMRIwEAYDVQQDEwlMaW5nWGlhQ0EwggIiMA0GCSqGSIb3
            DQEBAQUAA4ICDwAwggIKAoICAQCz7O1hh3wzg+qnEGRTj8IT2QKln01RrdII3qjV
            g5jCgT1sbH/PSBJbKCk335Feycp11bF7+ot5MP4yaFiZrbJidRrI3O2y6paV50n5
            GMWP14mtiYMYyG6IUUCxlaYJpj3Ma891CsBnP3aPQTxmqQ0kZBBgmyCh0Z2eGC54
            lrK4IRbkNtnIe5k3K96h3d8D5zfkQJ63heYzpFW3LZpH/zz2mE9XkmTzqnfd9w36
            SFmDU172BbkRFuOVMe4A0VK8B+T8fmhgUeDtcIp1PLELCeuKvzwNFnSjJio1NQqM
            rQejO2Rc1anQoM+jJLhVyW3OIciOlQHRe+XuL4OYeF3KWUZ1RrPbOdH2VjIxbWwF
            hRbcmXgqU24NMGfzLm9uqSmUYH/VOl+kdeF8NLlgAyyJBP3b1gELl4k8J422gTzs
            FsM5ADVSbTICBVxjRyiPYkFxe/96TAl1BD9G/46l6zorLCeCoMa1vG+V6Gh52z2V
            Np9rF+LhWGe+5vNWiG8zO8r5GEz5t0z7s4sI85AE8h3Abl1ekqSr5FJeywOvi95L
            0xjjfVZ2UUgZVWVsYkdDGh4+5ElvuvkkA4mUZMylSacBdId+VaeU59Cn3Zfc+lWU
            WaUD1L6ue7BtOspCmC/bE9NiisnlR4d/k8wD1PgDytxFCHGqoKrvYtaQ4EzNZ0Ea
            Jt2EQQIDAQABo0IwQDAdBgNVHQ4EFgQUBiLVtht/p6FePmKEm9RJwywR1SgwDgYD
            VR0PAQH/BAQDAgIEMA8GA1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQEMBQADggIB
            AFE8yyKiqnWhIQMDX4Gy66sQj9QC/l/Pr5kkIISRvsUmrpt4Go0+5Yn6KyHYBBcP
            UgEH0CcaShOivKzn0hdsCYHuiXKgrbDeRSn+4+NvS/do3GOf14v3+pDUSahyvWwD
            BVhBTl0wue0n6T6tLnmWZNlD3IRgC1+E9sKoRSd5YkVqFDF+9u9khdDcZkYXFbKn
            KXa19H+qpuILD/GHxzVuCsrSQgGKqCMsfO044gry8UUnL7b+hiw2DHf7vf0CmOSF
            Gmsoan6TBKaGLsog1Feu0fvABOZgo9lcD2XYDNlUR4Iutr8qOiuHrui80wCj2OQP
            KRXO6kneUOD3MrRUAif7r+QIAJzLFuz4JQ9nbCPmuzlRLTVlT4qgwIspl4bCoTUn
            c7hutnJz5HYvJcU1WnnNNdv3Nms76GdQy62SGLdgetJNz53L4tG5dmDhTvuOBe2p
            uMi6wrdLwkH1eHzYz7stkN1sEO9/CUXshkY7BfVfa8wFlKemKQcZb7vOf99sFybC
            UnX7NZy1kCE1uVhZNW2hDsTV0vMj8KnT4SQysqkoueNlndHPRJM3I64+Bm5IF5ZN
            5uloJAvnD+t7Lxkv5LUa+btoqCSs4WCoY/5sq9ZkAWTmcRDWBjNv8A0OUMxI2I0r
            fc+jspdsZUBjYdsopgINnmGzfwzI4Oeod3woTJUjMD/K
            -----END CERTIFICATE-----""";

    /**
     * 检查插件是否已获得有效授权。
     * <p>
     * The license code is read from {@link LicenseManager}.
     */
    public static boolean hasLicensed() {
        // The manager may not exist yet while the platform is still starting up, so a missing
        // manager counts as unlicensed rather than as an error.
        var licenseManager = Licenses.getLicenseManager();
        if (licenseManager == null) {
            log.debug("License manager was not ready.");
            return false;
        }

        // Mapping an absent code to null lets the single isBlank check below reject absent, empty
        // and whitespace-only codes alike.
        var token = licenseManager.getLicenseCode(APP_STORE_ID).orElse(null);

        if (StringUtils.isBlank(token)) {
            log.debug("License token is blank");
            return false;
        }

        // verify

        var tokenParts = token.split("-");
        // A hyphen never occurs in standard Base64, so it can separate the parts. For example,
        // "AAA-BBB-CCC" splits into three parts, while a token with only two parts is rejected.
        // Any parts after the third are ignored.
        if (tokenParts.length < 3) {
            log.error("The format of license token was invalid");
            return false;
        }

        // token[0]: data
        // token[1]: signature
        // token[2]: public cert
        var decoder = Base64.getDecoder();
        // The basic decoder accepts only the standard alphabet with padding; URL-safe or
        // MIME-wrapped parts are not accepted here.
        var dataBytes = decoder.decode(tokenParts[0]);
        var signBytes = decoder.decode(tokenParts[1]);
        var certBytes = decoder.decode(tokenParts[2]);

        // The certificate chain is checked first, so the signature is only ever verified against a
        // key whose certificate reached the root.
        try {
            // verify cert by ROOT_CERT
            Certificate cert = createCertificate(certBytes);
            // verify signature
            Signature rsaSignature = Signature.getInstance("SHA256withRSA");
            // Initialising from a certificate uses its public key, and the JDK rejects a
            // certificate whose critical key-usage extension forbids digital signatures.
            rsaSignature.initVerify(cert);
            rsaSignature.update(dataBytes);
            // The signature covers the decoded data bytes, not the Base64 text of the data part.
            return rsaSignature.verify(signBytes);
        } catch (CertificateException | InvalidAlgorithmParameterException
                 | NoSuchAlgorithmException | CertPathBuilderException
                 | CertPathValidatorException | SignatureException | InvalidKeyException e) {
            log.error("Failed to check license", e);
        }

        // Reached only when one of the caught checked exceptions occurred.
        return false;
    }

    /**
     * Parses the supplied DER or PEM certificate, builds and validates a PKIX path from it to the
     * embedded root, and returns it unchanged if both steps pass; otherwise the builder or
     * validator exception propagates.
     */
    private static Certificate createCertificate(byte[] userCertContent)
        throws CertificateException, InvalidAlgorithmParameterException,
        NoSuchAlgorithmException, CertPathBuilderException, CertPathValidatorException {

        // The same X.509 factory parses both the supplied bytes and the embedded PEM text.
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        X509Certificate userCert = (X509Certificate) factory.generateCertificate(
            new ByteArrayInputStream(userCertContent)
        );

        // The root is parsed again on each call, since it is not cached.
        X509Certificate rootCert = (X509Certificate) factory.generateCertificate(
            new ByteArrayInputStream(ROOT_CERT.getBytes(StandardCharsets.UTF_8))
        );

        // Both certificates go into the store that the builder searches, so a path can only be
        // root to user. If the supplied certificate equals the root, Set.of rejects the duplicate
        // with an IllegalArgumentException.
        var allCert = Set.of(rootCert, userCert);

        // The root is the single anchor and has no name constraints.
        var trustAnchor = new TrustAnchor(rootCert, null);
        HashSet<TrustAnchor> trustAnchorSet = new HashSet<>();
        trustAnchorSet.add(trustAnchor);

        // Pinning the selector to this exact certificate forces the built path to end at the user
        // certificate rather than at any other one.
        X509CertSelector certificateSelector = new X509CertSelector();
        certificateSelector.setCertificate(userCert);

        PKIXBuilderParameters parameters = new PKIXBuilderParameters(
            trustAnchorSet,
            certificateSelector);
        // No CRL or OCSP lookup is made, so building the path needs no network access.
        parameters.setRevocationEnabled(false);
        // Validity periods are evaluated at the user certificate's own start date rather than at
        // the current clock time.
        parameters.setDate(userCert.getNotBefore());

        CertStoreParameters intermediateCertStoreParameters =
            new CollectionCertStoreParameters(allCert);
        CertStore intermediateCertStore =
            CertStore.getInstance("Collection", intermediateCertStoreParameters);
        parameters.addCertStore(intermediateCertStore);

        CertPathBuilder builder = CertPathBuilder.getInstance("PKIX");

        // Throws CertPathBuilderException when no path from the user certificate to the root can
        // be found.
        CertPathBuilderResult builderResult = builder.build(parameters);
        CertPath certPath = builderResult.getCertPath();
        // A successful build normally returns a path, so this branch throws an unchecked exception
        // that the caller's catch does not handle.
        if (certPath == null) {
            throw new RuntimeException("Certificate was invalid.");
        }
        var validator = CertPathValidator.getInstance("PKIX");
        // Re-runs PKIX checks on the built path with the same anchor, date and revocation
        // settings, and throws CertPathValidatorException on failure.
        validator.validate(certPath, parameters);

        // The leaf is returned, not the path, because the caller only needs its public key.
        return userCert;
    }
}
