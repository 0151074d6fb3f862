/*
 * Answers every HTTPS request the tests cause on one local server shared by all test classes.
 * start builds it on the first call, loading a certificate store from the test resources, and
 * later calls return at once. Each request is recorded in REQUESTS and read back with count and
 * await; the record is never cleared, so tests compare counts taken before and after.
 */
package me.bloodred.bannedwordseffective;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/** The HTTPS listener on 127.0.0.1:443 that discord.com and api.modrinth.com resolve to in tests (stubs/hosts). */
final class LocalListener {
    /** Each request as "METHOD path body". */
    static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    /** What Modrinth's version list answers. */
    static volatile String versions = "[]";
    /**
     * Stays null until the first start and is never stopped, so it lives for the rest of the test
     * run.
     */
    private static HttpsServer server;

    private LocalListener() {
    }

    /**
     * Synchronized so that two callers cannot both see null and both try to bind the port.
     */
    static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("src/test/resources/listener.p12")) {
            store.load(in, "password".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "password".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the platform defaults.
        tls.init(keys.getKeyManagers(), null, null);
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The body is read first so the record holds it; webhook tests parse the JSON from its
            // first brace.
            REQUESTS.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body);
            // Paths under /v2/ get the versions text, any other path an empty JSON object.
            byte[] answer = (exchange.getRequestURI().getPath().startsWith("/v2/") ? versions : "{}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            // Closing the exchange ends the response so the client's call returns.
            exchange.close();
        });
        server.start();
    }

    /** How many requests hold the text, after waiting up to ten seconds for there to be at least that many. */
    static long await(String text, long atLeast) throws InterruptedException {
        // 100 tries of 100 ms give the ten-second bound, and the loop stops early once the count
        // reaches atLeast.
        for (int i = 0; i < 100 && count(text) < atLeast; i++) {
            Thread.sleep(100);
        }
        return count(text);
    }

    static long count(String text) {
        // Matches by substring, so a path counts every request whose method, path or body holds
        // it.
        return REQUESTS.stream().filter(request -> request.contains(text)).count();
    }
}
