/*
 * Stand-in for the signature service, the maker's cloud service that
 * YetiApplicationSignatureUtilities.verifyAppSignature asks whether a package's hash is the signed one.
 * It answers from a registry file instead: "true" when the posted hash is the one registered, else "false".
 *
 *   java stubs/service/signature/SignatureService.java PORT REGISTRY [STORE.p12 PASSWORD]
 *
 * REGISTRY is a properties file of app/<name>/<version>=<hash> and, for paths with /config/,
 * config/<deviceId>/<name>/<version>/<revision>=<hash>. Listens on 127.0.0.1 only; with a PKCS12 store
 * and its password it serves HTTPS with that key, else plain HTTP.
 */
package signature;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SignatureService {

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), args[1],
                                  args.length > 3 ? args[2] : null, args.length > 3 ? args[3] : null);
        System.out.println("Signature service stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the stand-in; port 0 takes a free port. A null store serves plain HTTP. */
    public static HttpServer start(int port, String registryPath, String storePath, String storePassword)
            throws Exception {
        Properties registry = new Properties();
        try (InputStream in = new FileInputStream(registryPath)) {
            registry.load(in);
        }
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        HttpServer server;
        if (storePath == null) {
            server = HttpServer.create(address, 0);
        } else {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(storePath)) {
                store.load(in, storePassword.toCharArray());
            }
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(store, storePassword.toCharArray());
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            server = httpsServer;
        }
        /* Any path: a client going through a proxy sends the absolute URI, whose path is matched the same */
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            String body = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                    .readLine();
            for (String pair : body == null ? new String[0] : body.split("&")) {
                String[] nameValue = pair.split("=", 2);
                form.put(URLDecoder.decode(nameValue[0], "UTF-8"),
                         nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
            }
            String key = exchange.getRequestURI().getPath().contains("/config/")
                    ? "config/" + form.get("deviceId") + "/" + form.get("name") + "/" + form.get("version")
                            + "/" + form.get("revision")
                    : "app/" + form.get("name") + "/" + form.get("version");
            String registered = registry.getProperty(key);
            byte[] answer = String.valueOf(registered != null && registered.equals(form.get("hash")))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return server;
    }
}
