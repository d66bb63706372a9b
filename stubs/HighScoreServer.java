/*
 * Stand-in for the game's high-score server, which cannot be had here. A small HTTP server on
 * this machine: the game reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT), so each request line holds the game's whole URL. While it runs it keeps
 * the names and scores sent to it and answers the three requests of FrontEndScreen.performAction:
 *   cmd=cu&...&playername=N   1 when N is free, and N is taken from then on; 0 when it is taken
 *   cmd=ss&...&score=P&playername=N   keeps P when it beats N's best (more knockouts in the top
 *                             byte, then less time in the low 24 bits) and answers OK
 *   cmd=s&...                 up to ten lines name|packedScore|, best first (a blank line when
 *                             there are none)
 *
 * Usage: java stubs/HighScoreServer.java [port]   (port 8765 by default)
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HighScoreServer {
	/** Each taken name with its best packed score, or null before its first score. */
	static final Map<String, Integer> players = new LinkedHashMap<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("high-score stand-in listening on 127.0.0.1:" + port);
			while (true) {
				try (Socket client = server.accept()) {
					serve(client);
				} catch (IOException e) {
					System.out.println("request failed: " + e);
				}
			}
		}
	}

	static void serve(Socket client) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
		String requestLine = in.readLine();
		for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
		}
		if (requestLine == null)
			return;
		// the target runs from the method to the protocol; an unencoded name may hold spaces
		String target = requestLine.substring(requestLine.indexOf(' ') + 1, requestLine.lastIndexOf(' '));
		System.out.println(target);
		String body = answer(query(target));
		byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
		OutputStream out = client.getOutputStream();
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + bytes.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(bytes);
		out.flush();
	}

	static Map<String, String> query(String target) {
		Map<String, String> params = new HashMap<>();
		int start = target.indexOf('?');
		if (start >= 0)
			for (String pair : target.substring(start + 1).split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0)
					params.put(pair.substring(0, equals), pair.substring(equals + 1));
			}
		return params;
	}

	static synchronized String answer(Map<String, String> params) {
		String cmd = params.getOrDefault("cmd", "");
		String name = params.get("playername");
		if (cmd.equals("cu") && name != null) {
			if (players.containsKey(name))
				return "0\n";
			players.put(name, null);
			return "1\n";
		}
		if (cmd.equals("ss") && name != null && params.containsKey("score")) {
			int score = Integer.parseInt(params.get("score"));
			Integer best = players.get(name);
			if (best == null || compare(score, best) < 0)
				players.put(name, score);
			return "OK\n";
		}
		if (cmd.equals("s")) {
			List<Map.Entry<String, Integer>> ranked = new ArrayList<>();
			for (Map.Entry<String, Integer> entry : players.entrySet())
				if (entry.getValue() != null)
					ranked.add(entry);
			ranked.sort((a, b) -> compare(a.getValue(), b.getValue()));
			StringBuilder list = new StringBuilder();
			for (int i = 0; i < ranked.size() && i < 10; i++)
				list.append(ranked.get(i).getKey()).append('|').append(ranked.get(i).getValue()).append("|\n");
			// an empty board still answers, since the game takes an empty answer as a failure
			return list.length() > 0 ? list.toString() : "\n";
		}
		return "";
	}

	/** Below 0 when a ranks above b: more knockouts, then less time. */
	static int compare(int a, int b) {
		int knockouts = ((b >>> 24) & 0x7F) - ((a >>> 24) & 0x7F);
		return knockouts != 0 ? knockouts : (a & 0xFFFFFF) - (b & 0xFFFFFF);
	}
}
