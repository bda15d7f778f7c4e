/*
 * Stand-in for the P2P streaming daemon that ForceControl drives through
 * http://127.0.0.1:9906/cmd.xml: it keeps the channels and their states.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public class P2pDaemon {
	private static HttpServer server;
	/** channel id -> "playing" or "paused" */
	static final Map<String, String> channels = new HashMap<>();

	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 9906), 0);
		server.createContext("/cmd.xml", P2pDaemon::handle);
		server.start();
	}

	private static synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = Portal.query(ex.getRequestURI().getRawQuery());
		String cmd = String.valueOf(q.get("cmd")), id = q.get("id");
		int status = 200;
		switch (cmd) {
		case "start_chan":
			if (id == null || q.get("server") == null)
				status = 400;
			else
				channels.put(id, "playing");
			break;
		case "pause_chan":
		case "resume_chan":
			if (channels.replace(id, cmd.equals("pause_chan") ? "paused" : "playing") == null)
				status = 404;
			break;
		case "stop_chan":
			if (channels.remove(id) == null)
				status = 404;
			break;
		case "stop_all_chan":
			channels.clear();
			break;
		case "exit_process":
			channels.clear();
			HttpServer exiting = server;
			server = null;
			new Thread(() -> exiting.stop(1)).start();
			break;
		default:
			status = 400;
		}
		Portal.reply(ex, status, "text/xml", "<result cmd=\"" + cmd + "\" status=\"" + status + "\"/>");
	}
}
