// Stand-in for the app maker's wallpapers content server, which can't be had: a static file server
// on 127.0.0.1 that answers each GET with the file under <folder> at the request's path, or 404.
// Run: java stubs/WallpapersServer.java <port> <folder>
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class WallpapersServer {

	public static HttpServer start(int port, String folder) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			File f = new File(folder, exchange.getRequestURI().getPath());
			byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
			// octet-stream for all: the JVM's getContent() hands back a stream for it, as Android does
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1]);
	}
}
