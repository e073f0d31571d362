package com.ge.dspmicro.yetiappsignature;

import com.ge.dsp.common.security.SSLContextFactory;
import com.ge.dsp.common.security.SSLContextFactoryException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Yeti Application Signature Utilities has a collection of methods for verifying and extracting
 * signed application packages.
 */
public class YetiApplicationSignatureUtilities {

    /**
     * Key in the identity configuration whose quoted value is the base signature service address;
     * getSignatureUrl strips its quotes.
     */
    private static final String YETI_SIGNATURE_URL_KEY = "com.ge.dspmicro.predixcloud.identity.yeti.signature.url";
    /**
     * Proxy configuration keys; most values are stored quoted, some with a one-letter type prefix,
     * and getProxy rewrites host, port, user and password in place to their bare values.
     */
    private static final String PROXY_HOST_KEY = "proxy.host";
    private static final String PROXY_PORT_KEY = "proxy.port";
    private static final String PROXY_USER_KEY = "proxy.user";
    private static final String PROXY_PASS_KEY = "proxy.password";
    private static final String PROXY_BYPASS_KEY = "proxy.exceptions";
    private static final String PROXY_ENABLED_KEY = "proxy.enabled";
    /**
     * Location of the security configuration, appended to the home directory passed to
     * getSSLContext.
     */
    private static final String PREDIX_SECURITY_ADMIN_CONFIGURATION = File.separator + "security"
            + File.separator + "com.ge.dspmicro.securityadmin.cfg";
    /**
     * Store and key manager paths and passwords; the paths are relative to the home directory, and
     * each password has a plain key and an encrypted key chosen by PASSWORD_ENCRYPT.
     */
    private static final String TRUST_STORE_TYPE = "com.ge.dspmicro.securityadmin.sslcontext.client.truststore.type";
    private static final String TRUST_STORE_PATH = "com.ge.dspmicro.securityadmin.sslcontext.client.truststore.path";
    private static final String TRUST_STORE_PASSWORD = "com.ge.dspmicro.securityadmin.sslcontext.client.truststore.password";
    private static final String TRUST_STORE_ENCRYPTED_PASSWORD = "com.ge.dspmicro.securityadmin.sslcontext.client.truststore.password.encrypted";
    private static final String KEY_STORE_TYPE = "com.ge.dspmicro.securityadmin.sslcontext.client.keystore.type";
    private static final String KEY_STORE_PATH = "com.ge.dspmicro.securityadmin.sslcontext.client.keystore.path";
    private static final String KEY_STORE_PASSWORD = "com.ge.dspmicro.securityadmin.sslcontext.client.keystore.password";
    private static final String KEY_STORE_ENCRYPTED_PASSWORD = "com.ge.dspmicro.securityadmin.sslcontext.client.keystore.password.encrypted";
    private static final String KEY_MANAGER_PASSWORD = "com.ge.dspmicro.securityadmin.sslcontext.client.keymanager.password";
    private static final String KEY_MANAGER_ENCRYPTED_PASSWORD = "com.ge.dspmicro.securityadmin.sslcontext.client.keymanager.password.encrypted";
    private static final String PASSWORD_ENCRYPT = "com.ge.dspmicro.securityadmin.passwords.encrypt";

    /**
     * Protocol handed to the SSL context factory for every context built here.
     */
    private static final String TLS_PROTOCOL = "TLSv1.2";

    /**
     * Chunk size in bytes used when copying each extracted entry to disk.
     */
    private static final int IO_BUFFER_SIZE = 4096;

    /**
     * Returns the proxy properties to use for signatureUrl, or null when no proxy applies:
     * disabled or absent, destination host on the bypass list, or host or port empty. A missing
     * configuration file is only reported, so the empty properties leave the proxy disabled.
     */
    public static Properties getProxy(String predixProxyConfig,
                                      String signatureUrl) throws MalformedURLException {

        /* Read Predix proxy configuration file */
        Properties proxyProps = new Properties();
        try (FileInputStream fis = new FileInputStream(new File(predixProxyConfig))) {
            proxyProps.load(fis);
        } catch (IOException e) {
            // Not rethrown: with no properties the enabled flag defaults to "false" below and the
            // method returns null.
            System.out.println("Did not find the predix proxy configuration file.");
        }
        /* Get proxy enabled value from the properties read. This pattern is used to
         * extract the value of the property from the property string. They take the form of:
         * <variable>=<type>"<value>" where <type> is a single letter designating the type of
         * the <value>. We are not interested in the value type designator so ignore that in
         * the regular expression. So enabled=B"true" yields just the true.
         */
        Pattern pattern = Pattern.compile("^[a-zA-Z]\"([a-zA-Z\\d]+)");
        // The same pattern is reused for the port, so both values must be letters or digits only
        // after the prefix.
        Matcher mEnable = pattern.matcher(proxyProps.getProperty(PROXY_ENABLED_KEY, ""));

        // Example: enabled=B"true" matches group "true"; a value without the letter-and-quote
        // prefix does not match and counts as "false".
        String proxyEnable = mEnable.find() ? mEnable.group(1) : "false";

        /* If we are not using a proxy return null */
        if (!Boolean.valueOf(proxyEnable)) {
            // Boolean.valueOf is case-insensitive, so "TRUE" also enables the proxy; any other
            // word disables it.
            return null;
        }

        // Only the host part is compared against the bypass list; scheme, port and path are
        // ignored.
        String destinationHost = new URL(signatureUrl).getHost();

        /* Strip the enclosing delimiters and collect the host names of the exception list */
        String exceptionsAsString = proxyProps.getProperty(PROXY_BYPASS_KEY).trim();
        // Drops the enclosing delimiters, then the next pattern picks each run of letters, digits
        // and dots. Example: ["localhost",".corp.local"] yields localhost and .corp.local.
        exceptionsAsString = exceptionsAsString.substring(1, exceptionsAsString.length() - 1);
        Pattern exceptions = Pattern.compile("([a-zA-Z\\d\\.]+)");
        Matcher m = exceptions.matcher(exceptionsAsString);
        List<String> except = new ArrayList<String>();
        while (m.find()) {
            except.add(m.group(1));
        }

        // An entry starting with a dot matches any host ending in it, so .corp.local bypasses
        // api.corp.local; other entries must equal the host ignoring case.
        for (String exception : except) {
            if ((exception.startsWith(".")
                    && destinationHost.endsWith(exception)) || exception.equalsIgnoreCase(destinationHost)) {
                /*
                   The destination host bypasses the proxy
                 */
                return null;
            }
        }

        // Example: port=I"8080" gives "8080"; no match gives an empty string and the method
        // returns null.
        Matcher proxyPort = pattern.matcher(proxyProps.getProperty(PROXY_PORT_KEY));

        String portString = proxyPort.find() ? proxyPort.group(1) : "";
        // unQuoteProp only strips the first and last characters, so the host carries no type
        // prefix.
        String hostname = unQuoteProp(proxyProps.getProperty(PROXY_HOST_KEY));

        if (hostname.isEmpty() || portString.isEmpty()) {
            return null;
        }

        // Rewrites the returned properties so verifyAppSignature and getProxyCredentials read bare
        // values; a missing user or password becomes an empty string here.
        proxyProps.setProperty(PROXY_USER_KEY, unQuoteProp(proxyProps.getProperty(PROXY_USER_KEY)));
        proxyProps.setProperty(PROXY_PASS_KEY, unQuoteProp(proxyProps.getProperty(PROXY_PASS_KEY)));
        proxyProps.setProperty(PROXY_PORT_KEY, portString);
        proxyProps.setProperty(PROXY_HOST_KEY, hostname);

        return proxyProps;
    }

    /**
     * Drops the first and last characters of a stored value, so "proxy1" becomes proxy1; null
     * becomes an empty string.
     */
    private static String unQuoteProp(final String property) {
        if (null == property) {
            return new String();
        }
        String unQuotedProp = property.substring(1, property.length() - 1);
        return unQuotedProp.isEmpty() ? new String() : unQuotedProp;
    }

    /**
     * Builds proxy login credentials from the values getProxy already unquoted; null means the
     * proxy is used without authentication.
     */
    private static UsernamePasswordCredentials getProxyCredentials(Properties proxyProps) {

        String username = proxyProps.getProperty(PROXY_USER_KEY).trim();
        String password = proxyProps.getProperty(PROXY_PASS_KEY).trim();

        // Both parts are required; a user with no password, or the reverse, disables
        // authentication rather than failing.
        if (username.isEmpty() || password.isEmpty()) {
            System.out.println(
                    "Either username or password was missing from proxy configuration file."
                            + " Will not use an authenticated proxy.");
            return null;
        }
        return new UsernamePasswordCredentials(username, password);
    }

    /**
     * Reads the identity configuration file and returns the signature service address with its
     * enclosing quotes removed; file errors propagate to the caller.
     */
    public static String getSignatureUrl(String predixIdentityConfigPath) throws IOException {
        Properties identityProps = new Properties();
        try (FileInputStream fis = new FileInputStream(new File(predixIdentityConfigPath))) {
            identityProps.load(fis);
        }
        String signatureUrl = identityProps.getProperty(YETI_SIGNATURE_URL_KEY).trim();
        // The trimmed value is stored quoted, so removing the first and last characters leaves the
        // bare address.
        return signatureUrl.substring(1, signatureUrl.length() - 1);
    }

    /**
     * The signature properties live beside the package: app.zip is described by app.zip.sig.
     * verifyAppSignature reads appName, version and packageType from it, plus deviceId and
     * revision for configuration packages.
     */
    public static Properties readSigFile(String filename) throws IOException {
        String sigFileName = filename + ".sig";

        File sigFile = new File(sigFileName);

        Properties sigProps = new Properties();
        try (FileInputStream fis = new FileInputStream(sigFile)) {
            sigProps.load(fis);
        }
        return sigProps;
    }

    /**
     * Posts name, version and hash as a form to the service and returns true only when the trimmed
     * response body is exactly "true". Any I/O failure is printed and yields false, so callers
     * cannot tell a rejection from a network error.
     */
    public static boolean verifyAppSignature(String sha,
                                             Properties sigProps,
                                             String signatureUrl,
                                             Properties proxyProps,
                                             SSLContext sslContext) {

        boolean verified = false;

        HttpClientBuilder clientBuilder = HttpClients.custom();
        // The context from getSSLContext supplies the client keys and trusted certificates for the
        // HTTPS call.
        clientBuilder.setSSLContext(sslContext);

        if (null != proxyProps) {
            String proxyHost = proxyProps.getProperty(PROXY_HOST_KEY);
            // proxyProps must come from getProxy, which has already reduced the port to digits.
            int proxyPort = Integer.parseInt(proxyProps.getProperty(PROXY_PORT_KEY));

            /* Configure the client with the proxy */
            clientBuilder.setProxy(new HttpHost(proxyHost, proxyPort));

            /*  We now know we will be using a proxy. However the proxy could be setup to use
                authentication or to use no authentication. Find which here.
             */
            UsernamePasswordCredentials credentials = YetiApplicationSignatureUtilities.getProxyCredentials(proxyProps);

            // Credentials are scoped to the proxy host and port, so they are offered only to the
            // proxy.
            if (credentials != null) {
                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                credsProvider.setCredentials(
                        new AuthScope(proxyHost, proxyPort), credentials
                );
                clientBuilder.setDefaultCredentialsProvider(credsProvider);
                clientBuilder.setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy());
            }
        }


        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // These keys must be present in the signature file; trim() is applied to each value.
        nvps.add(new BasicNameValuePair("name", sigProps.getProperty("appName").trim()));
        nvps.add(new BasicNameValuePair("version", sigProps.getProperty("version").trim()));
        nvps.add(new BasicNameValuePair("hash", sha));

        String finalSignatureUrl = signatureUrl;

        // Configuration packages add device and revision fields and go to a parallel endpoint.
        // Example: .../app/verify becomes .../config/verify.
        if (sigProps.getProperty("packageType").trim().equals("configuration")) {
            nvps.add(new BasicNameValuePair("deviceId", sigProps.getProperty("deviceId").trim()));
            nvps.add(new BasicNameValuePair("revision", sigProps.getProperty("revision").trim()));
            finalSignatureUrl = signatureUrl.replace("/app/", "/config/");
        }

        HttpPost httpPost = new HttpPost(finalSignatureUrl);
        try {
            // If form encoding fails, only a message is printed and the request is still sent
            // without a body.
            httpPost.setEntity(new UrlEncodedFormEntity(nvps));
        } catch (UnsupportedEncodingException e) {
            System.out.println("URL Encoding not supported.");
        }

        // Both the client and the response are closed when the block ends, whether or not the body
        // was read.
        try (CloseableHttpClient httpclient = clientBuilder.build();
             CloseableHttpResponse response = httpclient.execute(httpPost)) {
            HttpEntity entity = response.getEntity();
            InputStream contentInputStream = entity.getContent();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(contentInputStream));
            StringBuilder responseText = new StringBuilder();
            String str;
            while ((str = bufferedReader.readLine()) != null) {
                responseText.append(str);
            }
            bufferedReader.close();
            // Lines are joined without separators before comparison, so a body of "true" followed
            // by a newline still verifies.
            if (responseText.toString().trim().equals("true")) {
                verified = true;
            }
            // try to reuse the connection by consuming the entire input stream
            EntityUtils.consume(entity);
        } catch (IOException e) {
            // Reported and swallowed; verified stays false.
            System.out.println(e.getMessage());
        }

        return verified;
    }

    /**
     * Returns the Base64 text of the SHA-256 digest of the whole file, which verifyAppSignature
     * sends as the hash field. A 32-byte digest always encodes to 44 characters.
     */
    public static String createSHA(String zipFilePathName) throws
            NoSuchAlgorithmException, FileNotFoundException, IOException {
        String encodedSHA = "";
        byte[] digest = null;

        try (FileInputStream zipFile = new FileInputStream(zipFilePathName)) {

            byte[] zipBuffer = new byte[1024];
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            int read;
            // Reads in 1024-byte chunks until end of stream; a zero-length read adds nothing and
            // the loop continues.
            do {
                read = zipFile.read(zipBuffer);
                if (read > 0) {
                    messageDigest.update(zipBuffer, 0, read);
                }
            } while (read != -1);

            digest = messageDigest.digest();
            // The default platform charset is safe here because Base64 output is plain ASCII.
            byte[] SHA256_encoded = Base64.getEncoder().encode(digest);
            encodedSHA = new String(SHA256_encoded);
        }
        return encodedSHA;
    }

    /**
     * Returns false as soon as any entry name resolves outside the working directory, true when
     * every entry stays inside it. The stream is read but nothing is written.
     */
    public static boolean checkPathTraversal(final String zipFilePathName) throws IOException {

        try (FileInputStream fis = new FileInputStream(zipFilePathName);
             ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis))) {
            // Relative entry names are resolved against this same directory, so foo/bar.txt stays
            // inside while ../x or an absolute name does not.
            String workingDirectory = new File(System.getProperty("user.dir")).getCanonicalPath();
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File extractedFile = new File(entry.getName());
                // Both paths are lowercased before the prefix test, so a difference only in letter
                // case is accepted.
                if (!extractedFile.getCanonicalPath().toLowerCase().startsWith(workingDirectory.toLowerCase())) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Builds a TLS client context from the security configuration under predixHome, resolving
     * store paths relative to that directory. Any required key missing from the file makes trim()
     * fail.
     */
    public static SSLContext getSSLContext(String predixHome) throws SSLContextFactoryException, IOException {

        SSLContextFactory sslContextFactory;
        String trustStorePassword;
        String keyStorePassword;
        String keyManagerPassword;
        Properties securityProps = new Properties();
        // This stream is closed only after the factory is configured; an exception before that
        // point leaves it open.
        FileInputStream fis = new FileInputStream(new File(predixHome + PREDIX_SECURITY_ADMIN_CONFIGURATION));
        securityProps.load(fis);
        sslContextFactory = new SSLContextFactory();

        sslContextFactory.setTrustStoreType(securityProps.getProperty(TRUST_STORE_TYPE).trim());
        // The configured path is relative, so "security/truststore.jks" becomes
        // predixHome/security/truststore.jks.
        sslContextFactory.setTrustStorePath(predixHome + File.separator +
                                                   securityProps.getProperty(TRUST_STORE_PATH).trim());

        String encryptedPasswords = securityProps.getProperty(PASSWORD_ENCRYPT);
        // A missing flag or anything other than "true", ignoring case, selects the plain password
        // keys; otherwise the encrypted keys are decoded.
        if (encryptedPasswords == null || (!Boolean.parseBoolean(encryptedPasswords.trim()))) {

            trustStorePassword = securityProps.getProperty(TRUST_STORE_PASSWORD).trim();
            keyStorePassword = securityProps.getProperty(KEY_STORE_PASSWORD).trim();
            keyManagerPassword = securityProps.getProperty(KEY_MANAGER_PASSWORD).trim();


        } else {

            trustStorePassword = new String(elucidate(securityProps.getProperty(TRUST_STORE_ENCRYPTED_PASSWORD)
                                                              .trim().toCharArray()));
            keyStorePassword = new String(elucidate(securityProps.getProperty(KEY_STORE_ENCRYPTED_PASSWORD)
                                                            .trim().toCharArray()));
            keyManagerPassword = new String(elucidate(securityProps.getProperty(KEY_MANAGER_ENCRYPTED_PASSWORD)
                                                              .trim().toCharArray()));
        }

        sslContextFactory.setTrustStorePassword(trustStorePassword);
        sslContextFactory.setKeyStoreType(securityProps.getProperty(KEY_STORE_TYPE).trim());
        sslContextFactory.setKeyStorePath(predixHome + File.separator +
                                                  securityProps.getProperty(KEY_STORE_PATH).trim());

        sslContextFactory.setKeyStorePassword(keyStorePassword);
        sslContextFactory.setKeyManagerPassword(keyManagerPassword);

        // Every context built here uses the fixed protocol, whatever the configuration says.
        sslContextFactory.setProtocol(TLS_PROTOCOL);

        fis.close();
        // Configuration errors in the stores or passwords surface from the factory as
        // SSLContextFactoryException.
        return sslContextFactory.newSSLContext();

    }

    /**
     * Extracts every entry into the working directory and returns true; returns false for a null
     * or missing file and for any failure. Entries written before a failure stay on disk.
     */
    public static boolean unzip(final String filename) {
        if (filename == null) {
            System.out.println("Nothing to unzip. zipfile is null.");
            return false;
        }

        final File zipfile = new File(filename);
        final File destinationPath = new File(System.getProperty("user.dir"));

        if (!zipfile.exists()) {
            System.out.println("Nothing to unzip. zipfile " + zipfile + " doesn't exist.");
            return false;
        }

        System.out.println("Extracting " + zipfile.getName() + " to " + destinationPath.getAbsolutePath());

        try (ZipInputStream inStream = new ZipInputStream(new FileInputStream(zipfile))) {

            // Computed once so every entry is checked against the same canonical root.
            final String destinationCanonicalPath = destinationPath.getCanonicalPath();

            for (ZipEntry zipEntry = inStream.getNextEntry(); zipEntry != null; zipEntry = inStream.getNextEntry()) {
                // Entry names are joined onto the destination by plain concatenation, so traversal
                // has to be caught by the check below.
                final String absolutePathString = destinationPath + File.separator + zipEntry.getName();

                // Runs before the skip checks, so even a skipped entry that escapes the directory
                // aborts the whole extraction.
                if (!isInsideDirectory(destinationCanonicalPath, new File(absolutePathString))) {
                    throw new IllegalStateException("Entry is outside of the target dir: " + zipEntry.getName());
                }

                // Archive metadata folders and .DS_Store files are not written.
                if (zipEntry.getName().startsWith("__MACOSX") ||
                        zipEntry.getName().endsWith(".DS_Store")) {
                    /* Skip these */
                } else if (zipEntry.isDirectory()) {
                    // Create directory
                    final File newDir = new File(absolutePathString);
                    newDir.mkdirs();

                } else {

                    final File parent = new File(absolutePathString).getParentFile();
                    // Zip files need not list parent directories before their files, so missing
                    // parents are created here.
                    if (!parent.exists() && !parent.mkdirs()) {
                        throw new IllegalStateException("Couldn't create dir: " + parent);
                    }

                    try (BufferedOutputStream outStream
                            = new BufferedOutputStream(new FileOutputStream(absolutePathString))) {
                        final byte[] buffer = new byte[IO_BUFFER_SIZE];
                        int bytesRead = 0;
                        // ZipInputStream returns -1 at the end of the current entry, so this
                        // copies exactly one entry's bytes.
                        while ((bytesRead = inStream.read(buffer)) > 0) {
                            outStream.write(buffer, 0, bytesRead);
                        }
                        outStream.flush();
                    }
                }
                // Moves the stream past any unread remainder of the entry before the next
                // getNextEntry.
                inStream.closeEntry();
            }
            return true;
        } catch (final Exception e) {
            System.out.println("An error occurred while extracting archive" + zipfile);
        }
        return false;
    }

    /**
     * True when file is the directory itself or lies below it. The appended separator keeps
     * /opt/app2 from counting as inside /opt/app.
     */
    private static boolean isInsideDirectory(final String directoryCanonicalPath, final File file) throws IOException {
        final String fileCanonicalPath = file.getCanonicalPath();
        // Roots such as / already end with the separator and must not get a second one.
        final String prefix = directoryCanonicalPath.endsWith(File.separator)
                ? directoryCanonicalPath : directoryCanonicalPath + File.separator;
        return fileCanonicalPath.equals(directoryCanonicalPath) || fileCanonicalPath.startsWith(prefix);
    }

    /**
     * Encodes text with Base64 twice, XORs each byte with its index, then Base64-encodes the
     * result; elucidate reverses it. Null or empty input is returned as is, and null is returned
     * if UTF-8 is unsupported.
     */
    public static char[] obfuscate(final char[] input) {
        if ((null == input) || (0 == input.length)) {
            return input;
        }
        try {
            // getBytes uses the platform default charset, while elucidate decodes with UTF-8, so
            // non-ASCII input only round-trips when the default is UTF-8.
            final byte[] bytes = xorWithIndex(Base64.getEncoder()
                                                      .encode(Base64.getEncoder().
                                                                      encode(new String(input).getBytes())));
            // The output is Base64, so the resulting characters are ASCII and can be stored in a
            // properties file.
            return new String(Base64.getEncoder().encode(bytes), "UTF-8").toCharArray();
        } catch (final UnsupportedEncodingException uex) {
            System.out.println("encoding.error:" + uex.getLocalizedMessage());
        }
        return null;
    }

    private static char[] elucidate(final char[] input) {
        if ((null == input) || (0 == input.length)) {
            return input;
        }
        try {
            // XOR with the same index is its own inverse, so applying xorWithIndex again restores
            // the doubly encoded bytes.
            final byte[] bytes = xorWithIndex(Base64.getDecoder().decode(new String(input).getBytes()));
            return new String(Base64.getDecoder().decode(Base64.getDecoder().decode(bytes)), "UTF-8").toCharArray();
        } catch (final UnsupportedEncodingException uex) {
            System.out.println("encoding.error:" + uex.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Returns a new array in which each byte is XORed with its position; the input array is not
     * changed.
     */
    private static byte[] xorWithIndex(final byte[] input) {
        if ((null == input) || (0 == input.length)) {
            return input;
        }
        final byte[] result = new byte[input.length];
        for (int index = 0; index < input.length; index++) {
            // The index is cast to a byte, so the key repeats every 256 positions: index 3 uses 3,
            // index 259 uses 3 again, and index 200 uses (byte) -56.
            result[index] = (byte) (input[index] ^ (byte) index);
        }
        return result;
    }

}
