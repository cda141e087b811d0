package studio.privelor.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts the stand-ins once per test JVM: ModelServer (model API), McpServer (MCP) and
 * SearchServer (search) on loopback ports, plus a TLS front on 127.0.0.1:443 that answers for the
 * fixed hosts the app names (api.deepseek.com, api.tavily.com, api.openai.com). The test JVM
 * resolves those names to 127.0.0.1 through stubs/hosts and trusts stubs/stubs.p12 (see the
 * surefire argLine in pom.xml). The front sends Tavily's host and DeepSeek's search route to
 * SearchServer and everything else to ModelServer.
 */
public final class Stubs {
    public static final String MODEL_KEY = "sk-stub-model-key";
    public static final String SEARCH_KEY = "tvly-stub-search-key";
    public static final String MCP_TOKEN = "stub-mcp-token";
    static final String STORE_PASSWORD = "stubstore";
    private static final String STARTED = "studio.privelor.stubs.ports";

    public static ModelServer model;
    public static McpServer mcp;
    public static SearchServer search;

    private Stubs() {}

    /**
     * Starts everything once. Robolectric may load this class again in another sandbox; there
     * the stand-ins the first one started are joined by port (their request records included).
     */
    public static synchronized void start() throws Exception {
        if (model != null) return;
        synchronized (System.class) {
            String started = System.getProperty(STARTED);
            ModelServer model = new ModelServer();
            McpServer mcp = new McpServer();
            SearchServer search = new SearchServer();
            if (started != null) {
                String[] ports = started.split(",");
                model.attach(Integer.parseInt(ports[0]));
                mcp.attach(Integer.parseInt(ports[1]));
                search.attach(Integer.parseInt(ports[2]));
            } else {
                try {
                    model.start(MODEL_KEY);
                    mcp.start(MCP_TOKEN);
                    search.start(SEARCH_KEY);
                    front(model, search);
                } catch (Exception exception) {
                    model.stop();
                    mcp.stop();
                    search.stop();
                    throw exception;
                }
                System.setProperty(STARTED, model.port() + "," + mcp.port() + "," + search.port());
            }
            Stubs.mcp = mcp;
            Stubs.search = search;
            Stubs.model = model;
        }
    }

    /** The model stand-in's base address, as the custom and Ollama presets accept it. */
    public static String modelBase() {
        return "http://127.0.0.1:" + model.port() + "/v1";
    }

    public static String mcpUrl() {
        return "http://127.0.0.1:" + mcp.port() + "/mcp";
    }

    /** The stubs folder: where the trusted store lies, else stubs/ under the working folder. */
    static Path dir() {
        String store = System.getProperty("javax.net.ssl.trustStore", "");
        return store.endsWith("stubs.p12") ? Path.of(store).toAbsolutePath().getParent() : Path.of("stubs");
    }

    private static void front(ModelServer model, SearchServer search) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir().resolve("stubs.p12"))) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD.toCharArray());
        // The first TLS provider serves: under Robolectric that is Conscrypt, which the sandbox
        // puts first (the JDK's own TLS code fails once Conscrypt is first).
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer server = null;
        // Another test JVM on this machine may hold port 443 for a while; its front answers
        // alike, but records its requests there.
        for (int attempt = 0; server == null; attempt++) {
            try {
                server = HttpsServer.create(new InetSocketAddress(
                        InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 443), 0);
            } catch (BindException busy) {
                if (attempt == 40) {
                    System.err.println("Stubs: 127.0.0.1:443 is in use; the fixed hosts reach "
                            + "whoever holds it.");
                    return;
                }
                Thread.sleep(250);
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
            if (host.startsWith("api.tavily.com")
                    || exchange.getRequestURI().getPath().equals("/v1/tools/search"))
                search.handle(exchange);
            else
                model.handle(exchange);
        });
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "Stubs-TLS");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** Runs the stand-ins alone, for trying them from a shell. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("model " + modelBase() + " (key " + MODEL_KEY + ")\nmcp " + mcpUrl()
                + " (token " + MCP_TOKEN + ")\nsearch http://127.0.0.1:" + search.port()
                + " (key " + SEARCH_KEY + ")");
        Thread.currentThread().join();
    }
}
