/*
 * Exercises the static signature utilities one by one: hashing a package, reading its .sig file,
 * parsing the identity and proxy settings, checking and extracting zips, building an SSL context
 * from a home folder's security settings, and asking a local signature service over HTTP, through
 * a proxy and over HTTPS. Each test works in a fresh TemporaryFolder, and the helpers write plain
 * files, zips and a full home folder into it. The extraction test changes the user.dir system
 * property and restores it in a finally block so later tests see the original.
 */
package com.ge.dspmicro.yetiappsignature;

import static com.ge.dspmicro.yetiappsignature.YetiApplicationSignatureUtilities.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.ge.dsp.common.security.SSLContextFactoryException;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import signature.SignatureService;

public class YetiApplicationSignatureUtilitiesTest {

    /**
     * Key prefix of the security settings; home() appends the type, path and password keys for
     * each store under it.
     */
    private static final String SECURITY = "com.ge.dspmicro.securityadmin.sslcontext.client.";
    /**
     * Only ever written into settings or used as a host that no proxy exception matches; the tests
     * never contact it.
     */
    private static final String URL = "https://signature.example.com/app/verify";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns the path as a String because the utilities take paths, not File objects.
     */
    private String write(String name, String text) throws IOException {
        File file = new File(tmp.getRoot(), name);
        // Needed for nested names such as home/security/...; for a flat name the parent is the
        // temporary root, which already exists.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(UTF_8));
        return file.getPath();
    }

    /** A zip whose entries ending in '/' are folders and whose files hold their own name. */
    private String zip(String name, String... entries) throws IOException {
        File file = new File(tmp.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                // Folder entries get no bytes, so the extraction test can check that a file such
                // as dir/a.txt holds exactly "dir/a.txt".
                if (!entry.endsWith("/")) {
                    out.write(entry.getBytes(UTF_8));
                }
                out.closeEntry();
            }
        }
        return file.getPath();
    }

    /** A home whose security settings name the test store for key and trust, with one password line per store. */
    private String home(String passwordKey, String password, String settings) throws IOException {
        StringBuilder cfg = new StringBuilder(settings);
        // Both stores name the same PKCS12 file, so one test resource serves as the key store and
        // the trust store.
        for (String store : new String[] {"truststore", "keystore"}) {
            cfg.append(SECURITY).append(store).append(".type=PKCS12\n");
            cfg.append(SECURITY).append(store).append(".path=security/store.p12\n");
        }
        for (String manager : new String[] {"truststore", "keystore", "keymanager"}) {
            cfg.append(SECURITY).append(manager).append('.').append(passwordKey).append('=').append(password).append('\n');
        }
        write("home/security/com.ge.dspmicro.securityadmin.cfg", cfg.toString());
        // The store comes from the test classpath, and Files.copy fails if the target exists, so
        // home() can run only once per test.
        try (InputStream store = getClass().getResourceAsStream("/store.p12")) {
            Files.copy(store, new File(tmp.getRoot(), "home/security/store.p12").toPath());
        }
        return new File(tmp.getRoot(), "home").getPath();
    }

    @Test
    public void createSHAGivesTheBase64OfTheSha256() throws Exception {
        // The expected value is fixed for a file whose bytes are "abc".
        assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", createSHA(write("abc.zip", "abc")));
    }

    @Test
    public void readSigFileReadsTheSigBesideThePackage() throws Exception {
        // app.zip itself is never written: readSigFile is given the package path and reads the
        // file with ".sig" appended.
        write("app.zip.sig", "appName=demo\nversion=1.0\npackageType=application\n");
        Properties sig = readSigFile(new File(tmp.getRoot(), "app.zip").getPath());
        assertEquals("demo", sig.getProperty("appName"));
        assertEquals("1.0", sig.getProperty("version"));
    }

    @Test
    public void getSignatureUrlStripsTheQuotes() throws Exception {
        // The URL is written inside double quotes, as in the identity file, and must come back
        // without them.
        String identity = write("identity.cfg", "com.ge.dspmicro.predixcloud.identity.yeti.signature.url=\"" + URL + "\"\n");
        assertEquals(URL, getSignatureUrl(identity));
    }

    @Test
    public void getProxyUnquotesTheSettingsOrGivesNullWhenNoProxyIsUsed() throws Exception {
        // Mixes the typed forms B"true" and I"3128", quoted strings and a list of exceptions; the
        // asserts expect plain values.
        String settings = "proxy.enabled=B\"true\"\nproxy.host=\"proxy.local\"\nproxy.port=I\"3128\"\n"
                + "proxy.user=\"bob\"\nproxy.password=\"pw\"\nproxy.exceptions=[\"localhost\",\".internal.net\"]\n";
        String enabled = write("proxy.cfg", settings);
        Properties proxy = getProxy(enabled, URL);
        assertEquals("proxy.local", proxy.getProperty("proxy.host"));
        assertEquals("3128", proxy.getProperty("proxy.port"));
        assertEquals("bob", proxy.getProperty("proxy.user"));
        assertEquals("pw", proxy.getProperty("proxy.password"));

        // One exception is an exact host and the other a domain suffix; either way a matching URL
        // gets no proxy.
        assertNull(getProxy(enabled, "https://localhost/app/verify"));
        assertNull(getProxy(enabled, "https://signature.internal.net/app/verify"));
        // Replacing "true" with "false" turns proxy.enabled off, which also gives null.
        assertNull(getProxy(write("off.cfg", settings.replace("true", "false")), URL));
        // A missing proxy file gives null rather than an exception.
        assertNull(getProxy(new File(tmp.getRoot(), "missing.cfg").getPath(), URL));
    }

    @Test
    public void checkPathTraversalRefusesAnEntryOutsideTheWorkingFolder() throws Exception {
        assertTrue(checkPathTraversal(zip("plain.zip", "dir/", "dir/a.txt")));
        // A single "../" entry makes the whole zip fail, even though a.txt alone would pass.
        assertFalse(checkPathTraversal(zip("evil.zip", "a.txt", "../evil.txt")));
    }

    @Test
    public void unzipExtractsIntoTheWorkingFolder() throws Exception {
        // Holds an empty folder entry, a file in a subfolder and a __MACOSX entry, which the
        // asserts below expect to be skipped.
        String plain = zip("plain.zip", "empty/", "dir/a.txt", "__MACOSX/dir/._a.txt");
        String evil = zip("evil.zip", "../evil.txt");
        File into = tmp.newFolder("into");
        String userDir = System.getProperty("user.dir");
        // unzip extracts relative to user.dir, so pointing it at a fresh folder keeps the output
        // inside the temporary root.
        System.setProperty("user.dir", into.getPath());
        try {
            assertTrue(unzip(plain));
            assertTrue(new File(into, "empty").isDirectory());
            assertEquals("dir/a.txt", new String(Files.readAllBytes(new File(into, "dir/a.txt").toPath()), UTF_8));
            assertFalse(new File(into, "__MACOSX").exists());

            assertFalse(unzip(evil));
            // into sits directly in the temporary root, so "../evil.txt" would land there; its
            // absence shows nothing was written.
            assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        } finally {
            System.setProperty("user.dir", userDir);
        }
        // Run after user.dir is restored, since null and missing paths return false before
        // anything is extracted.
        assertFalse(unzip(null));
        assertFalse(unzip(new File(tmp.getRoot(), "missing.zip").getPath()));
    }

    @Test
    public void getSSLContextWithPlainPasswords() throws Exception {
        // Empty settings leave passwords.encrypt unset, so the password is read as written.
        assertEquals("TLSv1.2", getSSLContext(home("password", "secret", "")).getProtocol());
    }

    @Test
    public void getSSLContextWithObfuscatedPasswords() throws Exception {
        String home = home("password.encrypted", new String(obfuscate("secret".toCharArray())),
                           "com.ge.dspmicro.securityadmin.passwords.encrypt=true\n");
        assertEquals("TLSv1.2", getSSLContext(home).getProtocol());
    }

    @Test(expected = SSLContextFactoryException.class)
    public void getSSLContextFailsWithAWrongPassword() throws Exception {
        // The store cannot be loaded with "wrong", and the failure surfaces as
        // SSLContextFactoryException.
        getSSLContext(home("password", "wrong", ""));
    }

    @Test
    public void verifyAppSignatureAsksTheSignatureService() throws Exception {
        String app = zip("app.zip", "a.txt");
        String hash = createSHA(app);
        // write returns the .sig path, and dropping ".sig" gives the package path that readSigFile
        // expects.
        Properties appSig = readSigFile(write("app.zip.sig", "appName=demo\nversion=1.0\npackageType=application\n")
                                                .replace(".sig", ""));
        Properties configSig = readSigFile(write("settings.zip.sig", "appName=settings\nversion=2.0\n"
                + "packageType=configuration\ndeviceId=device1\nrevision=7\n").replace(".sig", ""));
        // Both registry keys map to the real hash, in the app/name/version and
        // config/deviceId/name/version/revision forms that SignatureService looks up.
        String registry = write("registry.properties", "app/demo/1.0=" + hash + "\nconfig/device1/settings/2.0/7=" + hash);
        String home = home("password", "secret", "");
        // Port 0 takes a free port; a null store serves plain HTTP.
        HttpServer service = SignatureService.start(0, registry, null, null);
        int port = service.getAddress().getPort();
        String url = "http://127.0.0.1:" + port + "/app/verify";
        try {
            assertTrue(verifyAppSignature(hash, appSig, url, null, null));
            // A hash that differs from the registered one gets a "false" answer.
            assertFalse(verifyAppSignature("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", appSig, url, null, null));
            assertTrue(verifyAppSignature(hash, configSig, url, null, null));

            /* A host that only the proxy, here the stand-in itself, can reach */
            String unreachable = "http://signature.invalid/app/verify";
            // The .invalid domain never resolves, so the call below can succeed only through this
            // proxy, which is the local service itself; the empty exceptions list keeps the proxy
            // in use.
            Properties proxy = getProxy(write("proxy.cfg", "proxy.enabled=B\"true\"\nproxy.host=\"127.0.0.1\"\n"
                    + "proxy.port=I\"" + port + "\"\nproxy.user=\"bob\"\nproxy.password=\"pw\"\nproxy.exceptions=[]\n"),
                                        unreachable);
            assertTrue(verifyAppSignature(hash, appSig, unreachable, proxy, getSSLContext(home)));
        } finally {
            service.stop(0);
        }
        // Once the service is stopped, verification returns false instead of throwing.
        assertFalse(verifyAppSignature(hash, appSig, url, null, null));

        /* Without a proxy, HTTPS trusts the store of the security settings */
        service = SignatureService.start(0, registry, home + "/security/store.p12", "secret");
        try {
            String https = "https://127.0.0.1:" + service.getAddress().getPort() + "/app/verify";
            assertTrue(verifyAppSignature(hash, appSig, https, null, getSSLContext(home)));
        } finally {
            service.stop(0);
        }
    }
}
