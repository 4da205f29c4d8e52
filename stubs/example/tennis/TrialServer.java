// Stand-in for the game's trial server: refuses every device (no error, not premium, no active trial).
package example.tennis;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Answers {"error":false,"premium":false,"active":false} with HTTP 200 to any request,
 * also to absolute-URI request lines sent to it as an HTTP proxy.
 */
public final class TrialServer {

	private static final byte[] ANSWER =
			"{\"error\":false,\"premium\":false,\"active\":false}".getBytes(StandardCharsets.UTF_8);

	private final HttpServer server;

	private TrialServer(HttpServer server) {
		this.server = server;
	}

	/** Starts on 127.0.0.1 at port (0 = any free port). */
	public static TrialServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, ANSWER.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(ANSWER);
			}
		});
		server.start();
		return new TrialServer(server);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}
}
