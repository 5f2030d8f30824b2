// Stand-in for the download server of the TrueVoice banks: serves the files of one folder (the
// banks in stubs/voices) on this machine, with their lengths; a missing file is a 404.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FileServer {
	private final HttpServer m_server;

	/** Serves root/name at /prefix/name. */
	public FileServer(final File root, String prefix) throws IOException {
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/" + prefix + "/", exchange -> {
			File file = new File(root, new File(exchange.getRequestURI().getPath()).getName());
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.sendResponseHeaders(200, file.length());
			try (OutputStream os = exchange.getResponseBody()) {
				Files.copy(file.toPath(), os);
			}
		});
		m_server.start();
	}

	/** The address to put in the app's download_url setting. */
	public String url() {
		return "http://127.0.0.1:" + m_server.getAddress().getPort() + "/";
	}

	public void stop() {
		m_server.stop(0);
	}
}
