/*
 * Stand-in for the story server that GlobalValues.jsonPath and GlobalValues.serverImgpath name,
 * which can't be had here: a small file server on the JDK's com.sun.net.httpserver, on 127.0.0.1
 * at a free port. It serves the files of a folder (stubs/server/data holds the catalogue and the
 * stories) with their real Content-Length, answers 404 for what is missing, and reads "//" in a
 * path as "/".
 */
package storyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class StoryServer {
	private final HttpServer server;
	private final Path root;

	private StoryServer(Path root) throws IOException {
		this.root = root.toAbsolutePath().normalize();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	/** Serves the files under root until stop. */
	public static StoryServer start(Path root) throws IOException {
		return new StoryServer(root);
	}

	/** The server's address, ending in "/". */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().replaceAll("/+", "/").substring(1);
		Path file = root.resolve(path).normalize();
		try (exchange) {
			if (!file.startsWith(root) || !Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			exchange.sendResponseHeaders(200, Files.size(file));
			try (OutputStream out = exchange.getResponseBody()) {
				Files.copy(file, out);
			}
		}
	}
}
