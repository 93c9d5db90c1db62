/*
 * Stand-in for the game's server (the hi-score and properties server), which is not part of this
 * project and not part of the app. It answers, on this machine only, the paths that
 * hiscore.HiscoreRequest and hiscore.HttpScoreLoader use: it stores the scores and the players'
 * "user." properties it is sent and answers from those and from its settings (server.properties:
 * the properties it hands out). Everything is kept in memory; given a data file, the accepted
 * uploads are also appended to it and read back at the next start.
 *
 * Start: java gameserver.GameServer [port, 18480] [settings, stubs/gameserver/server.properties] [data file]
 */
package gameserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {
	public static final String GETPROPS = "/hiscore/getprops.php";
	public static final String SAVEPROPS = "/hiscore/saveprops.php";
	public static final String SAVEHI = "/hiscore/savehi.php";
	public static final String GETHI = "/hiscore/gethi.php";
	/** The date format of the "value,date" answers that UserProperties.mergeFromString reads. */
	public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
			.withZone(ZoneId.systemDefault());

	/** A stored "user." value and when it arrived (ms). */
	public record Prop(String value, long date) {}

	/** One score as savehi.php received it; date is when it arrived (ms). */
	public record Score(String game, int type, int score, int level, long date, long userId, String country,
			String name, String info) {}

	/** A player as saveprops.php last named them, with the "user." values they sent. */
	public static class User {
		public volatile String name = "";
		public volatile String country = "";
		/** The highest user.ratingmod this player ever sent, null before the first. */
		public volatile Integer bestRating;
		public final Map<String, Prop> props = new ConcurrentHashMap<>();
	}

	private record Row(int score, int points, String line) {}

	/** The properties every getprops.php answer hands out. */
	public final Properties settings;
	/** What saveprops.php stored: game → user id → player. */
	public final Map<String, Map<Long, User>> users = new ConcurrentHashMap<>();
	/** What savehi.php stored, in order of arrival. */
	public final List<Score> scores = new CopyOnWriteArrayList<>();
	public final Path dataFile;
	private final HttpServer server;

	public GameServer(int port, Properties settings) throws IOException {
		this(port, settings, null);
	}

	public GameServer(int port, Properties settings, Path dataFile) throws IOException {
		this.settings = settings;
		this.dataFile = dataFile;
		if (dataFile != null && Files.exists(dataFile)) {
			for (String line : Files.readAllLines(dataFile, UTF_8)) {
				String[] f = line.split("\t", 3);
				if (f.length == 3) {
					store(f[0], parse(f[2]), Long.parseLong(f[1]));
				}
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The port listened on (the one the system chose when 0 was given). */
	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		int code = 200;
		String answer;
		try {
			if (path.equals(GETHI) && method.equals("GET")) {
				answer = table(parse(exchange.getRequestURI().getRawQuery()));
			} else if ((path.equals(GETPROPS) || path.equals(SAVEPROPS) || path.equals(SAVEHI)) && method.equals("POST")) {
				String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
				Map<String, String> query = parse(body);
				int end = body.indexOf("&digest=");
				if (end < 0 || !sha256(body.substring(0, end)).equals(query.get("digest"))) {
					code = 403;
					answer = "digest does not match";
				} else if (path.equals(GETPROPS)) {
					answer = props(query);
				} else {
					long now = System.currentTimeMillis();
					answer = store(path, query, now);
					if (dataFile != null) {
						Files.writeString(dataFile, path + "\t" + now + "\t" + body + "\n", UTF_8,
								StandardOpenOption.CREATE, StandardOpenOption.APPEND);
					}
				}
			} else {
				code = 404;
				answer = "not found";
			}
		} catch (IllegalArgumentException e) {
			code = 400;
			answer = "bad request: " + e.getMessage();
		}
		byte[] bytes = answer.getBytes(UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The settings, and with a userid that player's stored "user." values as "value,date". */
	private String props(Map<String, String> query) throws IOException {
		required(query, "game");
		required(query, "version");
		Properties answer = new Properties();
		answer.putAll(settings);
		if (query.containsKey("userid")) {
			User user = users.getOrDefault(query.get("game"), Map.of()).get(Long.parseLong(query.get("userid")));
			if (user != null) {
				user.props.forEach((key, prop) -> answer.setProperty(key,
						prop.value() + "," + DATE.format(Instant.ofEpochMilli(prop.date()))));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		answer.store(out, null); // ISO 8859-1 with \\u escapes: what Properties.load(InputStream) reads
		return out.toString(UTF_8);
	}

	/** Stores an upload of saveprops.php or savehi.php that arrived at now. */
	private String store(String path, Map<String, String> query, long now) {
		String game = required(query, "game");
		required(query, "version");
		Long.parseLong(required(query, "time"));
		long userId = Long.parseLong(required(query, "userid"));
		String name = required(query, "name");
		String country = required(query, "country");
		if (path.equals(SAVEHI)) {
			int score = Integer.parseInt(required(query, "score"));
			int level = Integer.parseInt(required(query, "level"));
			int type = Integer.parseInt(required(query, "type"));
			scores.add(new Score(game, type, score, level, now, userId, country, name, query.getOrDefault("info", "")));
			return "OK";
		}
		Integer rating = query.containsKey("user.ratingmod") ? Integer.valueOf(query.get("user.ratingmod")) : null;
		User user = users.computeIfAbsent(game, g -> new ConcurrentHashMap<>()).computeIfAbsent(userId, id -> new User());
		user.name = name;
		user.country = country;
		if (rating != null && (user.bestRating == null || rating > user.bestRating)) {
			user.bestRating = rating;
		}
		int count = 0;
		for (Map.Entry<String, String> e : query.entrySet()) {
			if (e.getKey().startsWith("user.")) {
				user.props.put(e.getKey(), new Prop(e.getValue(), now));
				count++;
			}
		}
		return "OK " + count;
	}

	/**
	 * The score lines of gethi.php, best first: for a game "X_rank" one row per player of X with a
	 * user.ratingmod, else the scores of the game and type from the last days days (0: all).
	 */
	private String table(Map<String, String> query) {
		String game = required(query, "game");
		int type = Integer.parseInt(query.getOrDefault("type", "0"));
		int days = Integer.parseInt(query.getOrDefault("days", "0"));
		int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(Integer.MAX_VALUE)));
		List<Row> rows = new ArrayList<>();
		if (game.endsWith("_rank")) {
			users.getOrDefault(game.substring(0, game.length() - "_rank".length()), Map.of()).forEach((id, user) -> {
				Prop rating = user.props.get("user.ratingmod");
				Prop stars = user.props.get("user.stars");
				if (rating != null) {
					rows.add(row(Integer.parseInt(rating.value()), 0, user.bestRating, rating.date(), id, user.country,
							user.name, stars == null ? "" : stars.value()));
				}
			});
		} else {
			long since = days > 0 ? System.currentTimeMillis() - days * 86400000L : Long.MIN_VALUE;
			for (Score s : scores) {
				if (s.game().equals(game) && s.type() == type && s.date() >= since) {
					int best = scores.stream().filter(o -> o.game().equals(game) && o.type() == type && o.userId() == s.userId())
							.mapToInt(Score::score).max().getAsInt();
					rows.add(row(s.score(), s.level(), best, s.date(), s.userId(), s.country(), s.name(), s.info()));
				}
			}
		}
		rows.sort(Comparator.comparingInt(Row::score).thenComparingInt(Row::points).reversed());
		StringBuilder answer = new StringBuilder();
		rows.stream().limit(Math.max(0, limit)).forEach(row -> answer.append(row.line()).append('\n'));
		return answer.toString();
	}

	/** A row in ScoreEntry's line form: score, points, best score, date, player id, image key, name, note. */
	private static Row row(int score, int points, int best, long date, long id, String imageKey, String name, String note) {
		return new Row(score, points, score + "\t" + points + "\t" + best + "\t" + date + "\t" + id + "\t" + clean(imageKey)
				+ "\t" + clean(name) + "\t" + clean(note));
	}

	private static String clean(String text) {
		return text.replaceAll("[\t\r\n]", " ");
	}

	private static String required(Map<String, String> query, String name) {
		String value = query.get(name);
		if (value == null) {
			throw new IllegalArgumentException("missing " + name);
		}
		return value;
	}

	/** A form-encoded query as names and values (the last of a repeated name counts). */
	private static Map<String, String> parse(String text) {
		Map<String, String> query = new LinkedHashMap<>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				query.put(URLDecoder.decode(name, UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
			}
		}
		return query;
	}

	private static String sha256(String text) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18480;
		Properties settings = new Properties();
		try (InputStream in = Files.newInputStream(Path.of(args.length > 1 ? args[1] : "stubs/gameserver/server.properties"))) {
			settings.load(in);
		}
		GameServer server = new GameServer(port, settings, args.length > 2 ? Path.of(args[2]) : null);
		server.start();
		System.out.println("Game server stand-in listening on http://localhost:" + server.getPort() + "/");
	}
}
