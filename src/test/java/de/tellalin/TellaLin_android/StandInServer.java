package de.tellalin.TellaLin_android;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

/**
 * Runs the server stand-in (stubs/server/server.py) on 127.0.0.1 for a run or a test and points the
 * app at it: the system property "server_url" (AppUtils.resolveBaseUrl). The clients that keep the
 * address from their first use (HttpService, FileHttpClient and the repositories holding them) are
 * dropped, so the next use builds them against this server.
 */
public class StandInServer {

	private final Process process;
	private final String url;

	private StandInServer(Process process, int port) {
		this.process = process;
		this.url = "http://127.0.0.1:" + port + "/";
	}

	/** Starts the stand-in with its data in dataDir (accounts etc. as JSON files) and points the app at it. */
	public static StandInServer start(File dataDir) throws IOException {
		dataDir.mkdirs();
		ProcessBuilder pb = new ProcessBuilder("python3", "stubs/server/server.py", "0", dataDir.getAbsolutePath());
		pb.redirectError(new File(dataDir, "server.log"));
		Process p = pb.start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
		String line = out.readLine();
		if (line == null || !line.startsWith("PORT ")) {
			p.destroy();
			throw new IOException("server stand-in did not start: " + line);
		}
		StandInServer server = new StandInServer(p, Integer.parseInt(line.substring(5).trim()));
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		System.setProperty("server_url", server.url);
		dropClients();
		return server;
	}

	/** The base URL, ending in "/". */
	public String url() {
		return url;
	}

	public void stop() {
		process.destroy();
		System.clearProperty("server_url");
		dropClients();
	}

	private static void dropClients() {
		for (String name : new String[] {"network.HttpService", "network.FileHttpClient",
				"session.LoginRepository", "network.SyncRepository"}) {
			try {
				Field f = Class.forName("de.tellalin.TellaLin_android." + name).getDeclaredField("instance");
				f.setAccessible(true);
				f.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
