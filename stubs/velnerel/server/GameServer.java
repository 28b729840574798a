package velnerel.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import velnerel.game.td_r_google.CipherUtil;

/**
 * Stands in for the game's own server (NetworkConnection's address, port 17430), which cannot run here.
 * It listens on loopback and speaks the game's TCP protocol as its clients write and read it: 16-byte
 * request frames (cmd 0x85 encoded with the game's CipherUtil, 0x01 and 0x82 for the purchase log), and
 * answers [cmd][seq][len lo][len hi] + body. It keeps what it is sent and answers from it: player ids,
 * scores, friend lists, gift codes from a given list (used once per phone), files from a given folder
 * (with players.txt, if there, as players made before), purchase records. Started by the start command
 * (Play) and by the tests that need it.
 */
public final class GameServer implements Runnable {
	static final String[] FORBIDDEN = { "admin", "gm", "toydefender" };

	public final Map<String, int[]> scores = Collections.synchronizedMap(new LinkedHashMap<String, int[]>());
	public final Map<String, Set<String>> friends = Collections.synchronizedMap(new HashMap<String, Set<String>>());
	public final Map<String, String> gifts = Collections.synchronizedMap(new HashMap<String, String>());
	public final Set<String> usedGifts = Collections.synchronizedSet(new HashSet<String>());
	public final List<String> records = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	final File folder;
	final ServerSocket server;

	/** Gift codes as "code=reward" (key 2) or "key:code=reward", comma separated. */
	public GameServer(int port, File folder, String giftCodes) throws IOException {
		this.folder = folder;
		for (String g : giftCodes.split(",")) {
			if (g.indexOf('=') > 0) {
				gifts.put(g.indexOf(':') > 0 ? g.substring(0, g.indexOf('=')) : "2:" + g.substring(0, g.indexOf('=')), g.substring(g.indexOf('=') + 1));
			}
		}
		// Players other phones made before this run: "name,score,wave,lives,seconds" per line.
		File players = new File(folder, "players.txt");
		for (String line : players.isFile() ? Files.readAllLines(players.toPath()) : new ArrayList<String>()) {
			String[] f = line.split(",");
			if (f.length == 5) {
				scores.put(f[0], new int[] { num(f[1]), num(f[2]), num(f[3]), num(f[4]) });
			}
		}
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this, "GameServer");
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				Thread t = new Thread(new Runnable() {
					public void run() {
						serve(s);
					}
				}, "GameServer-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Reads frames until the client closes. */
	void serve(Socket s) {
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			String pendingLog = null;
			while (true) {
				byte[] head = new byte[16];
				try {
					in.readFully(head);
				} catch (EOFException e) {
					return;
				}
				byte[] body = new byte[(head[14] & 0xFF) | (head[15] & 0xFF) << 8];
				in.readFully(body);
				byte[] id = java.util.Arrays.copyOfRange(head, 2, 14);
				int cmd = head[0] & 0xFF, seq = head[1];
				if (cmd != 0x01) {
					CipherUtil.decrypt(id, 12);
				}
				if (cmd == 0x85) {
					CipherUtil.decrypt(body, body.length);
				}
				String text = new String(body, "euc-kr");
				requests.add(text);
				if (cmd == 0x01) {
					pendingLog = text;
					send(out, 1, seq, "OK".getBytes());
				} else if (cmd == 0x82) {
					records.add(text + "@" + new String(id, StandardCharsets.ISO_8859_1).trim() + "@" + pendingLog);
					out.write(new byte[] { 0x46, 0, 0, 0 });
				} else {
					answer(out, seq, text);
				}
				out.flush();
			}
		} catch (IOException e) {
		}
	}

	void answer(OutputStream out, int seq, String url) throws IOException {
		int q = url.indexOf('?');
		String path = q < 0 ? url : url.substring(0, q);
		String page = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
		Map<String, String> p = new HashMap<String, String>();
		for (String kv : (q < 0 ? "" : url.substring(q + 1)).split("&")) {
			int e = kv.indexOf('=');
			if (e > 0) {
				p.put(kv.substring(0, e), kv.substring(e + 1));
			}
		}
		String id = unhex(p.get("id")), friend = unhex(p.get("f_id"));
		String reply;
		synchronized (this) {
			if (page.equals("TD_CreateID.asp")) {
				reply = createId(unhex(p.get("uid")));
			} else if (page.equals("TD_Rank.asp")) {
				if (!scores.containsKey(id)) {
					reply = "-100|";
				} else {
					int[] s = { num(p.get("s1")), num(p.get("s2")), num(p.get("s3")), num(p.get("s4")) };
					if (s[0] > scores.get(id)[0]) {
						scores.put(id, s);
					}
					reply = rankList(id, new ArrayList<String>(scores.keySet()), false);
				}
			} else if (page.equals("TD_Rank_Friends.asp")) {
				List<String> names = new ArrayList<String>(friendsOf(id));
				names.add(id);
				reply = rankList(id, names, true);
			} else if (page.equals("TD_AddFriend.asp")) {
				reply = !scores.containsKey(id) ? "UID_ERROR" : !scores.containsKey(friend) ? "UnregisteredFriend"
						: (friend.equals(id) || !friendsOf(id).add(friend)) ? "AlreadyFriend" : "OK";
			} else if (page.equals("TD_DeleteFriend.asp")) {
				reply = !scores.containsKey(id) ? "UID_ERROR" : friendsOf(id).remove(friend) ? "OK" : "UnregisteredFriend";
			} else if (page.equals("ValidateGiftCode.asp")) {
				String reward = gifts.get(p.get("gKey") + ":" + p.get("gCode"));
				reply = reward == null ? "nothing" : usedGifts.add(p.get("gCode") + "@" + p.get("pNum")) ? reward : "already";
			} else {
				sendFile(out, seq, new File(folder, page));
				return;
			}
		}
		send(out, 1, seq, reply.getBytes(StandardCharsets.UTF_8));
	}

	String createId(String name) {
		String legal = name.replaceAll("[^A-Za-z0-9_]", "");
		if (!legal.equals(name) || name.isEmpty()) {
			for (int n = 1; legal.length() < 2 || scores.containsKey(legal); n++) {
				legal = legal.replaceAll("[0-9]*$", "") + n;
			}
			return "IllegalID|" + legal;
		}
		for (String f : FORBIDDEN) {
			if (name.equalsIgnoreCase(f)) {
				return "DoNotUseID";
			}
		}
		if (scores.containsKey(name)) {
			return "AlreadyID";
		}
		scores.put(name, new int[4]);
		return "OK";
	}

	Set<String> friendsOf(String id) {
		if (!friends.containsKey(id)) {
			friends.put(id, new HashSet<String>());
		}
		return friends.get(id);
	}

	/**
	 * "N|" then "rank,name,score,wave,lives,seconds|" per row: the caller first (rank 0 when unranked),
	 * then the names by score; the global list holds only names with a score, a friend list all.
	 */
	String rankList(String caller, List<String> names, boolean all) {
		List<String> ranked = new ArrayList<String>();
		for (String n : names) {
			if (all || score(n) > 0) {
				ranked.add(n);
			}
		}
		Collections.sort(ranked, (a, b) -> score(b) - score(a));
		StringBuilder out = new StringBuilder();
		out.append(row(ranked.indexOf(caller) + 1, caller));
		for (int i = 0; i < ranked.size() && i < 100; i++) {
			out.append(row(i + 1, ranked.get(i)));
		}
		return (Math.min(ranked.size(), 100) + 1) + "|" + out;
	}

	int score(String name) {
		return scores.containsKey(name) ? scores.get(name)[0] : 0;
	}

	String row(int rank, String name) {
		int[] s = scores.containsKey(name) ? scores.get(name) : new int[4];
		return rank + "," + name + "," + s[0] + "," + s[1] + "," + s[2] + "," + s[3] + "|";
	}

	/** Data packets of the file, then the terminator; a missing file is the terminator alone. */
	void sendFile(OutputStream out, int seq, File file) throws IOException {
		byte[] data = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
		for (int i = 0; i < data.length; i += 4096) {
			send(out, 1, seq, java.util.Arrays.copyOfRange(data, i, Math.min(data.length, i + 4096)));
		}
		send(out, 1, seq, new byte[0]);
	}

	static void send(OutputStream out, int cmd, int seq, byte[] body) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(new byte[] { (byte) cmd, (byte) seq, (byte) body.length, (byte) (body.length >> 8) });
		b.write(body);
		out.write(b.toByteArray());
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return 0;
		}
	}

	static String unhex(String hex) {
		if (hex == null) {
			return "";
		}
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(b, StandardCharsets.UTF_8);
	}
}
