/*
 * A stand-in for the file-sharing service's server, NOT the real service. It answers the calls the
 * app makes (cz.velsazo.api.Api, load.FileUpload, load.FileWriter, load.LoadImgImages and
 * load.LoadStripeImages) from state kept in memory, which is lost when it stops. It listens on
 * 127.0.0.1 only.
 *
 * Start it from the project folder with:  java stubs/server/WebshareServer.java [port]   (default 8080)
 * then point the app at it: C.API_URL = "http://127.0.0.1:PORT/api/", C.WEB_URL = "http://127.0.0.1:PORT/",
 * C.WEB_URL1 = "http://127.0.0.1:PORT", C.UPLOAD_URL = "http://127.0.0.1:PORT" + UPLOAD_PATH.
 * Tests: new WebshareServer().start(0) returns the bound port, stop() ends it.
 *
 * Answers are XML: <response><status>OK</status>...</response>, or status FATAL with <message> and
 * <code> (ENDPOINT_FATAL_n; n = 1 is always "Access denied" for an unknown or logged-out wst).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class WebshareServer {

	/** Path of the multipart upload, the same path as the app's default upload address. */
	public static final String UPLOAD_PATH = "/api/upload/index.php";
	/** Space of a private tree, in bytes. */
	static final long PRIVATE_SPACE = 1L << 30;
	/** Frames in a video's stripe picture. */
	static final int STRIPE_FRAMES = 4;
	// Extension lists, the same as cz.velsazo.C (copied: this file runs on its own).
	static final String IMAGES = "bmp gif jpg jpeg jpe psd png svg svgz tiff tif";
	static final String AUDIO = "mp3 mpga mpega mp2 wav m4a";
	static final String VIDEO = "mpeg mpg mpe m2v qt mov mp4 m4v flv wmv avi webm 3gp 3g2 rv mkv";
	static final String DOCS = "asc txt text diff log html htm xhtml css csv rtf pdf doc docx odt xls xlsx ods ppt pptx odp";
	static final String ARCHIVES = "zip rar 7z tar gz tgz bz2 xz";
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/** One account with its two trees, queue and history. */
	static final class Account {
		String id, ident, username, email, salt, passwordMd5;
		Node privateRoot, publicRoot;
		final Set<String> queue = new LinkedHashSet<>();
		/** Newest first. */
		final List<Download> history = new ArrayList<>();
	}

	/** A file (data != null) or a folder (children != null). */
	static final class Node {
		String ident, name, created;
		long seq;
		Node parent;
		Account owner;
		boolean isPrivate, adult;
		byte[] data;
		List<Node> children;
		int downloads;
		/** Account ident to true (up) or false (down). */
		final Map<String, Boolean> votes = new HashMap<>();

		boolean folder() { return children != null; }

		String type() {
			if (folder()) return "folder";
			int dot = name.lastIndexOf('.');
			return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
		}

		long size() {
			if (!folder()) return data.length;
			long sum = 0;
			for (Node c : children) sum += c.size();
			return sum;
		}

		int votes(boolean up) {
			int n = 0;
			for (boolean v : votes.values()) if (v == up) n++;
			return n;
		}
	}

	/** One entry of a user's history: a file fetched through a file_link link, and when. */
	static final class Download {
		String id, startedAt, endedAt = "";
		Node file;
	}

	/** A link that file_link gave: whose it is and the file that it fetches. */
	record Link(Account account, Node file) {}

	record Part(String filename, byte[] data) {}

	private final List<Account> accounts = new ArrayList<>();
	private final Map<String, Account> sessions = new HashMap<>();
	private final Map<String, Node> nodes = new HashMap<>();
	private final Map<String, Link> links = new HashMap<>();
	private final Random random = new SecureRandom();
	private long seq;
	private HttpServer http;
	private ExecutorService pool;
	private int port;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		int bound = new WebshareServer().start(port);
		System.out.println("Stand-in server (not the real service) on http://127.0.0.1:" + bound + "/");
	}

	// ---- Test-facing API ----

	/** Starts listening on 127.0.0.1; port 0 takes a free one. Returns the bound port. */
	public int start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		pool = Executors.newCachedThreadPool();
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
		this.port = http.getAddress().getPort();
		return this.port;
	}

	public void stop() {
		if (http != null) http.stop(0);
		if (pool != null) pool.shutdownNow();
	}

	public int getPort() {
		return port;
	}

	/** Adds an account as register/ does; IllegalStateException when the name or e-mail is taken. */
	public synchronized void addUser(String username, String email, String password) {
		if (findAccount(username) != null || findAccount(email) != null)
			throw new IllegalStateException("User already exists.");
		register(username, email, password);
	}

	/** Stores a file at path ("/folder/name.ext") of a user's tree, creating missing folders. Returns its ident. */
	public synchronized String addFile(String username, boolean isPrivate, String path, byte[] data) {
		Account a = requireAccount(username);
		Node folder = isPrivate ? a.privateRoot : a.publicRoot;
		List<String> parts = segments(path);
		for (String name : parts.subList(0, parts.size() - 1)) {
			Node next = child(folder, name);
			folder = next != null ? next : newNode(folder, name, null);
		}
		return newNode(folder, uniqueName(folder, parts.get(parts.size() - 1)), data).ident;
	}

	/** Names in a folder of a user's tree, folders first, each folder name ending with "/"; null when no such folder. */
	public synchronized List<String> listFolder(String username, boolean isPrivate, String path) {
		Node folder = resolve(requireAccount(username), isPrivate, path);
		if (folder == null || !folder.folder()) return null;
		List<String> names = new ArrayList<>();
		for (Node n : sorted(folder.children, "name", "asc")) if (n.folder()) names.add(n.name + "/");
		for (Node n : sorted(folder.children, "name", "asc")) if (!n.folder()) names.add(n.name);
		return names;
	}

	/** The stored bytes of a file of a user's tree, or null. */
	public synchronized byte[] fileBytes(String username, boolean isPrivate, String path) {
		Node n = resolve(requireAccount(username), isPrivate, path);
		return n == null || n.folder() ? null : n.data.clone();
	}

	/** Logs every session out, so the next call with an old wst is refused with "Access denied". */
	public synchronized void expireSessions() {
		sessions.clear();
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			String contentType = ex.getRequestHeaders().getFirst("Content-Type");
			if (path.equals(UPLOAD_PATH)) {
				sendXml(ex, upload(multipart(contentType, body)));
			} else if (path.startsWith("/api/")) {
				Map<String, List<String>> form = new HashMap<>();
				parseForm(ex.getRequestURI().getRawQuery(), form);
				if (contentType == null || !contentType.startsWith("multipart/"))
					parseForm(new String(body, StandardCharsets.ISO_8859_1), form);
				sendXml(ex, api(path.substring(5).replaceAll("/+$", ""), form));
			} else if (path.startsWith("/img/") || path.startsWith("/stripe/")) {
				Object[] picture = picture(path.startsWith("/img/"), path.substring(path.indexOf('/', 1) + 1));
				if (picture == null) send(ex, 404, "text/plain", "Not found".getBytes());
				else send(ex, 200, (String) picture[0], (byte[]) picture[1]);
			} else if (path.startsWith("/download/")) {
				download(ex, path.substring("/download/".length()));
			} else {
				send(ex, 404, "text/plain", "Not found".getBytes());
			}
		} catch (IOException e) {
			// the client went away (e.g. a cancelled download): nothing to answer
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void sendXml(HttpExchange ex, String xml) throws IOException {
		send(ex, 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(data);
			}
		}
	}

	private void download(HttpExchange ex, String key) throws IOException {
		Download d = null;
		byte[] data;
		synchronized (this) {
			Link link = links.get(key);
			if (link == null || nodes.get(link.file.ident) != link.file) {
				send(ex, 404, "text/plain", "Not found".getBytes());
				return;
			}
			// the fetch makes the file's history entry, or moves its entry to the top
			for (Download h : link.account.history) if (h.file == link.file) d = h;
			if (d == null) {
				d = new Download();
				d.id = String.valueOf(++seq);
				d.file = link.file;
			}
			d.startedAt = now();
			d.endedAt = "";
			link.account.history.remove(d);
			link.account.history.add(0, d);
			data = d.file.data;
		}
		ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + d.file.name.replaceAll("[^\\x20-\\x7e]|\"", "_") + "\"");
		send(ex, 200, "application/octet-stream", data);
		synchronized (this) {
			d.endedAt = now();
			d.file.downloads++;
		}
	}

	/** Thumbnail or stripe bytes with their content type, or null. */
	private synchronized Object[] picture(boolean thumbnail, String ident) throws IOException {
		Node n = nodes.get(ident);
		if (n == null || n.folder()) return null;
		// An image's thumbnail here is the stored file itself, sent whole and unscaled, where a
		// thumbnail is normally a reduced copy of the picture. The content type is "image/" plus
		// the extension, with jp, jpe, jpg and jpeg all mapped to image/jpeg.
		if (thumbnail && isKind(IMAGES, n.type())) return new Object[] {"image/" + n.type().replaceAll("^jpe?g?$", "jpeg"), n.data};
		if (thumbnail ? img(n) == null : stripe(n) == null) return null;
		return new Object[] {"image/png", png(n, thumbnail ? 1 : STRIPE_FRAMES)};
	}

	/** A small PNG of flat colours taken from the ident, one frame per stripe part. */
	private static byte[] png(Node n, int frames) throws IOException {
		int w = 96, h = 72;
		BufferedImage image = new BufferedImage(w * frames, h, BufferedImage.TYPE_INT_RGB);
		float hue = (n.ident.hashCode() & 0xffff) / 65535f;
		for (int f = 0; f < frames; f++) {
			int rgb = Color.HSBtoRGB(hue, 0.55f, 0.95f - 0.15f * f);
			for (int x = f * w; x < (f + 1) * w; x++)
				for (int y = 0; y < h; y++) image.setRGB(x, y, rgb);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	// ---- API endpoints ----

	synchronized String api(String endpoint, Map<String, List<String>> f) {
		switch (endpoint) {
			case "salt": return salt(f);
			case "login": return login(f);
			case "register": return register(f);
			case "reset_password": return resetPassword(f);
		}
		Account a = sessions.get(one(f, "wst"));
		if (a == null) return fatal(endpoint, 1, "Access denied. Please log in.");
		switch (endpoint) {
			case "user_data": return userData(a);
			case "logout": sessions.remove(one(f, "wst")); return ok().toString();
			case "set_user_email": return setEmail(a, f);
			case "set_user_password": return setPassword(a, f);
			case "files": return files(a, f);
			case "folder": return folder(a, f);
			case "file_info": return fileInfo(a, f);
			case "file_link": return fileLink(a, f);
			case "create_folder": return createFolder(a, f);
			case "rename_file": return rename(a, f);
			case "remove_file": return remove(a, f);
			case "move_file": return move(a, f);
			case "add_file_vote": return vote(a, f);
			case "search": return search(a, f);
			case "queue": return queue(a, f);
			case "queue_file": return queueFile(a, f, true);
			case "dequeue_file": return queueFile(a, f, false);
			case "history": return history(a, f);
			case "clear_history": return clearHistory(a, f);
			default: return fatal(endpoint, 2, "Unknown method.");
		}
	}

	private String salt(Map<String, List<String>> f) {
		Account a = findAccount(one(f, "username_or_email"));
		return a == null ? fatal("salt", 2, "User not found.") : ok().tag("salt", a.salt).toString();
	}

	private String login(Map<String, List<String>> f) {
		Account a = findAccount(one(f, "username_or_email"));
		if (a == null || !hex("SHA-1", a.passwordMd5).equals(one(f, "password")))
			return fatal("login", 2, "Wrong username or password.");
		return ok().tag("token", newSession(a)).toString();
	}

	private String register(Map<String, List<String>> f) {
		String username = one(f, "username"), email = one(f, "email"), password = one(f, "password");
		if (username.isEmpty() || password.isEmpty() || !email.contains("@"))
			return fatal("register", 2, "Username, e-mail and password are required.");
		if (findAccount(username) != null || findAccount(email) != null)
			return fatal("register", 3, "User already exists.");
		return ok().tag("token", newSession(register(username, email, password))).toString();
	}

	private String resetPassword(Map<String, List<String>> f) {
		Account a = findAccount(one(f, "email_or_username"));
		// The stand-in sends no mail: the request is answered once the account is known.
		return a == null ? fatal("reset_password", 2, "User not found.") : ok().toString();
	}

	private String userData(Account a) {
		List<Node> all = new ArrayList<>(), priv = new ArrayList<>(), pub = new ArrayList<>();
		collectFiles(a.privateRoot, priv);
		collectFiles(a.publicRoot, pub);
		all.addAll(priv);
		all.addAll(pub);
		// Points: downloads and up-votes of the user's public files. The stand-in sells nothing:
		// no credits, no VIP, every account is a plain user.
		int points = 0;
		for (Node n : pub) points += n.downloads + n.votes(true);
		return ok().tag("id", a.id).tag("ident", a.ident).tag("username", a.username).tag("email", a.email)
				.tag("credits", 0).tag("points", points)
				.tag("files", all.size()).tag("bytes", bytes(all))
				.tag("score_files", pub.size()).tag("score_bytes", bytes(pub))
				.tag("private_files", priv.size()).tag("private_bytes", bytes(priv))
				.tag("private_space", PRIVATE_SPACE).tag("tester", 0).tag("role", "user")
				.tag("vip", 0).tag("vip_days", 0).tag("vip_until", "").toString();
	}

	private String setEmail(Account a, Map<String, List<String>> f) {
		String email = one(f, "email");
		if (!email.contains("@")) return fatal("set_user_email", 2, "Bad e-mail address.");
		Account other = findAccount(email);
		if (other != null && other != a) return fatal("set_user_email", 3, "E-mail is already used.");
		a.email = email;
		return ok().toString();
	}

	private String setPassword(Account a, Map<String, List<String>> f) {
		if (!a.passwordMd5.equals(one(f, "old_password"))) return fatal("set_user_password", 2, "Wrong old password.");
		if (one(f, "new_password").isEmpty()) return fatal("set_user_password", 3, "Empty new password.");
		a.passwordMd5 = one(f, "new_password");
		return ok().toString();
	}

	private String files(Account a, Map<String, List<String>> f) {
		Node folder = resolve(a, one(f, "private").equals("1"), one(f, "path"));
		if (folder == null || !folder.folder()) return fatal("files", 2, "Folder not found.");
		String search = one(f, "search").toLowerCase();
		List<Node> found = new ArrayList<>();
		for (Node n : folder.children) if (n.name.toLowerCase().contains(search)) found.add(n);
		String by = one(f, "sort_by"), order = one(f, "sort_order");
		List<Node> list = sorted(found, by.isEmpty() ? "name" : by, order);
		list.sort(Comparator.comparing(n -> !n.folder())); // stable: folders then files
		return listing(ok(), a, page(list, f), list.size()).toString();
	}

	private String folder(Account a, Map<String, List<String>> f) {
		Node n = visible(a, one(f, "ident"));
		if (n == null || !n.folder()) return fatal("folder", 2, "Folder not found.");
		List<Node> list = sorted(n.children, "name", "asc");
		list.sort(Comparator.comparing(c -> !c.folder()));
		Xml x = ok().tag("name", n.name).tag("path", pathOf(n)).tag("private", n.isPrivate ? 1 : 0);
		return listing(x, a, list, list.size()).toString();
	}

	private String fileInfo(Account a, Map<String, List<String>> f) {
		Node n = visible(a, one(f, "ident"));
		if (n == null) return fatal("file_info", 2, "File not found.");
		Xml x = ok().tag("name", n.name).tag("type", n.type()).tag("img", img(n)).tag("stripe", stripe(n))
				.tag("stripe_count", stripe(n) == null ? null : STRIPE_FRAMES).tag("size", n.size())
				.tag("queued", a.queue.contains(n.ident) ? 1 : 0).tag("adult", n.adult ? 1 : 0)
				.tag("positive_votes", n.votes(true)).tag("negative_votes", n.votes(false))
				.tag("available", n.folder() ? null : 1).tag("created", n.created);
		String[] picture = n.folder() ? null : imageInfo(n.data);
		if (picture != null) x.tag("format", picture[0]).tag("width", picture[1]).tag("height", picture[2]);
		return x.toString();
	}

	private String fileLink(Account a, Map<String, List<String>> f) {
		Node n = visible(a, one(f, "ident"));
		if (n == null || n.folder()) return fatal("file_link", 2, "File not found.");
		String key = token(20);
		links.put(key, new Link(a, n));
		return ok().tag("link", "http://127.0.0.1:" + port + "/download/" + key).toString();
	}

	private String createFolder(Account a, Map<String, List<String>> f) {
		boolean isPrivate = one(f, "private").equals("1");
		List<String> parts = segments(one(f, "path"));
		if (parts.isEmpty()) return fatal("create_folder", 3, "Empty folder name.");
		Node parent = resolve(a, isPrivate, String.join("/", parts.subList(0, parts.size() - 1)));
		if (parent == null || !parent.folder()) return fatal("create_folder", 4, "Parent folder not found.");
		String name = parts.get(parts.size() - 1);
		if (child(parent, name) != null) return fatal("create_folder", 2, "Folder already exists.");
		return ok().tag("ident", newNode(parent, name, null).ident).toString();
	}

	private String rename(Account a, Map<String, List<String>> f) {
		Node n = owned(a, one(f, "ident"));
		String name = one(f, "name").trim();
		if (n == null || n.parent == null) return fatal("rename_file", 2, "File not found.");
		if (name.isEmpty() || name.contains("/")) return fatal("rename_file", 3, "Bad name.");
		Node other = child(n.parent, name);
		if (other != null && other != n) return fatal("rename_file", 4, "Name already exists.");
		n.name = name;
		return ok().toString();
	}

	private String remove(Account a, Map<String, List<String>> f) {
		Node n = owned(a, one(f, "ident"));
		if (n == null || n.parent == null) return fatal("remove_file", 2, "File not found.");
		n.parent.children.remove(n);
		unregister(n);
		return ok().toString();
	}

	private String move(Account a, Map<String, List<String>> f) {
		boolean isPrivate = one(f, "private").equals("1");
		Node src = resolve(a, isPrivate, one(f, "src")), dest = resolve(a, isPrivate, one(f, "dest"));
		if (src == null || src.parent == null) return fatal("move_file", 2, "Source not found.");
		if (dest == null || !dest.folder()) return fatal("move_file", 3, "Destination folder not found.");
		for (Node p = dest; p != null; p = p.parent)
			if (p == src) return fatal("move_file", 4, "A folder cannot move into itself.");
		if (src.parent == dest) return ok().toString();
		if (child(dest, src.name) != null) return fatal("move_file", 5, "Name already exists in the destination.");
		src.parent.children.remove(src);
		src.parent = dest;
		dest.children.add(src);
		return ok().toString();
	}

	private String vote(Account a, Map<String, List<String>> f) {
		Node n = visible(a, one(f, "file_ident"));
		String type = one(f, "type");
		if (n == null || n.folder()) return fatal("add_file_vote", 2, "File not found.");
		if (!type.equals("1") && !type.equals("0")) return fatal("add_file_vote", 3, "Bad vote type.");
		n.votes.put(a.ident, type.equals("1"));
		return ok().tag("positive_votes", n.votes(true)).tag("negative_votes", n.votes(false)).toString();
	}

	private String search(Account a, Map<String, List<String>> f) {
		String what = one(f, "what").toLowerCase(), category = one(f, "category");
		Predicate<Node> inCategory = switch (category) {
			case "video" -> n -> isKind(VIDEO, n.type());
			case "images" -> n -> isKind(IMAGES, n.type());
			case "audio" -> n -> isKind(AUDIO, n.type());
			case "archives" -> n -> isKind(ARCHIVES, n.type());
			case "docs" -> n -> isKind(DOCS, n.type());
			case "adult" -> n -> n.adult;
			default -> n -> true;
		};
		List<Node> found = new ArrayList<>();
		for (Account owner : accounts) collectFiles(owner.publicRoot, found);
		found.removeIf(n -> !n.name.toLowerCase().contains(what) || !inCategory.test(n));
		Comparator<Node> bySeq = Comparator.comparingLong(n -> n.seq);
		found.sort(switch (one(f, "sort")) {
			case "recent" -> bySeq.reversed();
			case "rating" -> Comparator.<Node>comparingInt(n -> n.votes(false) - n.votes(true)).thenComparing(bySeq.reversed());
			case "largest" -> Comparator.<Node>comparingLong(n -> -n.size()).thenComparing(bySeq);
			case "smallest" -> Comparator.<Node>comparingLong(Node::size).thenComparing(bySeq);
			default -> bySeq;
		});
		return listing(ok(), a, page(found, f), found.size()).toString();
	}

	private String queue(Account a, Map<String, List<String>> f) {
		List<Node> list = new ArrayList<>();
		for (String ident : a.queue) {
			Node n = visible(a, ident);
			if (n != null) list.add(n);
		}
		return listing(ok(), a, page(list, f), list.size()).toString();
	}

	private String queueFile(Account a, Map<String, List<String>> f, boolean add) {
		String endpoint = add ? "queue_file" : "dequeue_file", ident = one(f, "ident");
		Node n = visible(a, ident);
		if (n == null || n.folder()) return fatal(endpoint, 2, "File not found.");
		if (add) a.queue.add(ident);
		else if (!a.queue.remove(ident)) return fatal(endpoint, 3, "File is not in the queue.");
		return ok().toString();
	}

	private String history(Account a, Map<String, List<String>> f) {
		List<Download> list = new ArrayList<>();
		for (Download d : a.history) if (nodes.get(d.file.ident) == d.file && visible(a, d.file.ident) != null) list.add(d);
		Xml x = ok().tag("total", list.size());
		for (Download d : page(list, f)) fileXml(x, a, d.file, d);
		return x.toString();
	}

	private String clearHistory(Account a, Map<String, List<String>> f) {
		List<String> ids = f.getOrDefault("ids[]", List.of());
		for (Iterator<Download> it = a.history.iterator(); it.hasNext();) {
			Download d = it.next();
			if (ids.isEmpty() || ids.contains(d.id)) it.remove();
		}
		return ok().toString();
	}

	/** The multipart POST of load.FileUpload: name, wst, folder, private, adult and file. */
	synchronized String upload(Map<String, Part> parts) {
		Account a = sessions.get(field(parts, "wst"));
		if (a == null) return fatal("upload", 1, "Access denied. Please log in.");
		Part file = parts.get("file");
		if (file == null) return fatal("upload", 2, "No file sent.");
		boolean isPrivate = field(parts, "private").equals("1");
		Node folder = resolve(a, isPrivate, field(parts, "folder"));
		if (folder == null || !folder.folder()) return fatal("upload", 3, "Folder not found.");
		String name = field(parts, "name").isEmpty() ? file.filename() : field(parts, "name");
		name = name == null ? "" : name.substring(name.lastIndexOf('/') + 1).trim();
		if (name.isEmpty()) return fatal("upload", 4, "Empty file name.");
		if (isPrivate && a.privateRoot.size() + file.data().length > PRIVATE_SPACE)
			return fatal("upload", 5, "Not enough private space.");
		Node n = newNode(folder, uniqueName(folder, name), file.data());
		n.adult = field(parts, "adult").equals("1");
		return ok().tag("ident", n.ident).tag("name", n.name).tag("size", n.size()).toString();
	}

	// ---- State helpers ----

	private Account register(String username, String email, String password) {
		Account a = new Account();
		a.privateRoot = newNode(null, "", null);
		a.publicRoot = newNode(null, "", null);
		a.privateRoot.owner = a.publicRoot.owner = a;
		a.privateRoot.isPrivate = true;
		a.id = String.valueOf(accounts.size() + 1);
		a.ident = token(10);
		a.username = username;
		a.email = email;
		a.salt = token(8);
		a.passwordMd5 = hex("MD5", password + a.salt);
		accounts.add(a);
		return a;
	}

	private Account findAccount(String usernameOrEmail) {
		for (Account a : accounts)
			if (a.username.equalsIgnoreCase(usernameOrEmail) || a.email.equalsIgnoreCase(usernameOrEmail)) return a;
		return null;
	}

	private Account requireAccount(String username) {
		Account a = findAccount(username);
		if (a == null) throw new IllegalArgumentException("No user " + username);
		return a;
	}

	private String newSession(Account a) {
		String token = token(32);
		sessions.put(token, a);
		return token;
	}

	/** A new file (data != null) or folder in parent, owned like parent; parent null makes a root. */
	private Node newNode(Node parent, String name, byte[] data) {
		Node n = new Node();
		do n.ident = token(10); while (nodes.containsKey(n.ident));
		n.name = name;
		n.seq = ++seq;
		n.created = now();
		n.data = data;
		n.children = data == null ? new ArrayList<>() : null;
		if (parent != null) {
			n.parent = parent;
			n.owner = parent.owner;
			n.isPrivate = parent.isPrivate;
			parent.children.add(n);
		}
		nodes.put(n.ident, n);
		return n;
	}

	private void unregister(Node n) {
		nodes.remove(n.ident);
		if (n.folder()) for (Node c : n.children) unregister(c);
	}

	/** A node of a's tree by display path; "/", "" and "//a//b" forms are all accepted. */
	private static Node resolve(Account a, boolean isPrivate, String path) {
		Node n = isPrivate ? a.privateRoot : a.publicRoot;
		for (String name : segments(path)) {
			n = n.folder() ? child(n, name) : null;
			if (n == null) return null;
		}
		return n;
	}

	private static List<String> segments(String path) {
		List<String> parts = new ArrayList<>();
		for (String s : path.split("/")) if (!s.trim().isEmpty()) parts.add(s.trim());
		return parts;
	}

	private static Node child(Node folder, String name) {
		for (Node c : folder.children) if (c.name.equals(name)) return c;
		return null;
	}

	private static String pathOf(Node n) {
		return n.parent == null ? "/" : (n.parent.parent == null ? "" : pathOf(n.parent)) + "/" + n.name;
	}

	/** name, or name(1), name(2)... before the extension, whichever is free in folder. */
	private static String uniqueName(Node folder, String name) {
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
		String result = name;
		for (int i = 1; child(folder, result) != null; i++) result = base + "(" + i + ")" + ext;
		return result;
	}

	/** A node a may read: any of a's own, or a public one of anyone. */
	private Node visible(Account a, String ident) {
		Node n = nodes.get(ident);
		return n != null && (n.owner == a || !n.isPrivate) ? n : null;
	}

	private Node owned(Account a, String ident) {
		Node n = nodes.get(ident);
		return n != null && n.owner == a ? n : null;
	}

	private static void collectFiles(Node n, List<Node> out) {
		if (!n.folder()) out.add(n);
		else for (Node c : n.children) collectFiles(c, out);
	}

	private static long bytes(List<Node> files) {
		long sum = 0;
		for (Node n : files) sum += n.size();
		return sum;
	}

	private static List<Node> sorted(List<Node> list, String by, String order) {
		Comparator<Node> c = switch (by) {
			case "size" -> Comparator.comparingLong(Node::size);
			case "downloads" -> Comparator.comparingInt(n -> n.downloads);
			case "created" -> Comparator.comparingLong(n -> n.seq);
			default -> Comparator.comparing(n -> n.name.toLowerCase());
		};
		List<Node> result = new ArrayList<>(list);
		result.sort(order.equals("desc") ? c.reversed() : c);
		return result;
	}

	private static <T> List<T> page(List<T> list, Map<String, List<String>> f) {
		int offset = Math.min(list.size(), Math.max(0, intOf(f, "offset"))), limit = intOf(f, "limit");
		return list.subList(offset, limit <= 0 ? list.size() : Math.min(list.size(), offset + limit));
	}

	private Xml listing(Xml x, Account viewer, List<Node> list, int total) {
		x.tag("total", total);
		for (Node n : list) {
			if (n.folder()) x.open("folder").tag("ident", n.ident).tag("name", n.name).tag("size", n.size()).tag("created", n.created).close("folder");
			else fileXml(x, viewer, n, null);
		}
		return x;
	}

	private static void fileXml(Xml x, Account viewer, Node n, Download d) {
		x.open("file").tag("ident", n.ident).tag("name", n.name).tag("type", n.type()).tag("img", img(n))
				.tag("stripe", stripe(n)).tag("stripe_count", stripe(n) == null ? null : STRIPE_FRAMES)
				.tag("size", n.size()).tag("queued", viewer.queue.contains(n.ident) ? 1 : 0)
				.tag("downloads", n.downloads).tag("created", n.created)
				.tag("positive_votes", n.votes(true)).tag("negative_votes", n.votes(false));
		if (d != null) x.tag("download_id", d.id).tag("started_at", d.startedAt).tag("ended_at", d.endedAt);
		x.close("file");
	}

	/** Thumbnail path under C.WEB_URL: images and videos have one. */
	private static String img(Node n) {
		return isKind(IMAGES, n.type()) || isKind(VIDEO, n.type()) ? "img/" + n.ident : null;
	}

	/** Stripe path under C.WEB_URL: videos have one of STRIPE_FRAMES frames. */
	private static String stripe(Node n) {
		return isKind(VIDEO, n.type()) ? "stripe/" + n.ident : null;
	}

	private static boolean isKind(String list, String ext) {
		return !ext.isEmpty() && (" " + list + " ").contains(" " + ext + " ");
	}

	/** {format, width, height} of image bytes ImageIO can read, or null. */
	private static String[] imageInfo(byte[] data) {
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
			Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			if (!readers.hasNext()) return null;
			ImageReader reader = readers.next();
			try {
				reader.setInput(in);
				return new String[] {reader.getFormatName().toLowerCase(), "" + reader.getWidth(0), "" + reader.getHeight(0)};
			} finally {
				reader.dispose();
			}
		} catch (IOException e) {
			return null;
		}
	}

	// ---- Text, forms, multipart, XML ----

	private String token(int length) {
		String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
		return sb.toString();
	}

	private static String now() {
		return LocalDateTime.now().format(TIME);
	}

	/** Lowercase hex of the MD5 or SHA-1 digest of text's UTF-8 bytes, as ApiHelper.md5/sha1 compute. */
	private static String hex(String algorithm, String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String one(Map<String, List<String>> f, String name) {
		List<String> values = f.get(name);
		return values == null || values.isEmpty() ? "" : values.get(0);
	}

	private static int intOf(Map<String, List<String>> f, String name) {
		try {
			return Integer.parseInt(one(f, name).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String field(Map<String, Part> parts, String name) {
		Part p = parts.get(name);
		return p == null ? "" : text(p.data());
	}

	/** Bytes as UTF-8, or as ISO-8859-1 (what the app's HTTP client sends by default) when not valid UTF-8. */
	private static String text(byte[] bytes) {
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			return new String(bytes, StandardCharsets.ISO_8859_1);
		}
	}

	/** Adds the pairs of an application/x-www-form-urlencoded text; a name may repeat (ids[]). */
	private static void parseForm(String encoded, Map<String, List<String>> form) {
		if (encoded == null || encoded.isEmpty()) return;
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String name = urlDecode(eq < 0 ? pair : pair.substring(0, eq)), value = eq < 0 ? "" : urlDecode(pair.substring(eq + 1));
			if (!name.isEmpty()) form.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
		}
	}

	private static String urlDecode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+') out.write(' ');
			else if (c == '%' && i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9a-fA-F]{2}")) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else out.write(c);
		}
		return text(out.toByteArray());
	}

	/** Parts of a multipart/form-data body by field name. */
	static Map<String, Part> multipart(String contentType, byte[] body) {
		Map<String, Part> parts = new HashMap<>();
		int b = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (b < 0) return parts;
		String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int end = headersEnd < 0 ? -1 : indexOf(body, next, headersEnd + 4);
			if (end < 0) break;
			String headers = text(java.util.Arrays.copyOfRange(body, start, headersEnd));
			String name = headerParam(headers, "name"), filename = headerParam(headers, "filename");
			if (name != null) parts.put(name, new Part(filename, java.util.Arrays.copyOfRange(body, headersEnd + 4, end)));
			pos = end + 2;
		}
		return parts;
	}

	/** A quoted parameter of the Content-Disposition header, e.g. name="file". */
	private static String headerParam(String headers, String param) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[; ]" + param + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
			return i;
		}
		return -1;
	}

	private static Xml ok() {
		return new Xml("OK");
	}

	private static String fatal(String endpoint, int n, String message) {
		return new Xml("FATAL").tag("message", message).tag("code", endpoint.toUpperCase() + "_FATAL_" + n).toString();
	}

	/** The answer document; a tag with a null value is left out. */
	static final class Xml {
		private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");

		Xml(String status) {
			tag("status", status);
		}

		Xml tag(String name, Object value) {
			if (value == null) return this;
			String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
					.replaceAll("[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f]", "");
			sb.append('<').append(name).append('>').append(text).append("</").append(name).append('>');
			return this;
		}

		Xml open(String name) {
			sb.append('<').append(name).append('>');
			return this;
		}

		Xml close(String name) {
			sb.append("</").append(name).append('>');
			return this;
		}

		@Override
		public String toString() {
			return sb + "</response>";
		}
	}
}
