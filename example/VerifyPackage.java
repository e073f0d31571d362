/*
 * The library's example: verifies a signed package with the signature service and, only then and when it
 * is safe, extracts it into the working folder.
 *
 *   java -cp "target/classes:target/dependency/*" example/VerifyPackage.java HOME PACKAGE.zip
 */
import static com.ge.dspmicro.yetiappsignature.YetiApplicationSignatureUtilities.*;

import java.util.Properties;

import javax.net.ssl.SSLContext;

public class VerifyPackage {

    public static void main(String[] args) throws Exception {
        // Both arguments are required; a missing one ends in ArrayIndexOutOfBoundsException rather
        // than a message.
        String home = args[0];
        String zip = args[1];
        String signatureUrl = getSignatureUrl(home + "/identity.cfg");
        Properties proxyProps = getProxy(home + "/proxy.cfg", signatureUrl);
        Properties sigProps = readSigFile(zip);
        String sha = createSHA(zip);
        SSLContext sslContext = getSSLContext(home);

        // Nothing is written until the service confirms the hash. The traversal check rejects the
        // whole package before unzip starts, and every failure exits with status 1.
        if (!verifyAppSignature(sha, sigProps, signatureUrl, proxyProps, sslContext)) {
            System.out.println("Not verified: " + zip);
            System.exit(1);
        }
        if (!checkPathTraversal(zip)) {
            System.out.println("Unsafe, an entry leaves the working folder: " + zip);
            System.exit(1);
        }
        if (!unzip(zip)) {
            System.out.println("Verified but not extracted: " + zip);
            System.exit(1);
        }
        System.out.println("Verified and extracted: " + zip);
    }
}
