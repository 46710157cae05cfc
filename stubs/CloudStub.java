// A plain stand-in for the recognition cloud service, not the service itself: remote config,
// transcription, short recognition and subtitle OCR, on the JDK's own HTTP server, on 127.0.0.1
// only. It recognises nothing: every answer is computed from what the request or the upload
// carried (media id, duration, crop range, times, language, bytes uploaded).
// Run: java stubs/CloudStub.java PORT [json]    (json: transcription results as JSON, not SRT)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudStub {
	static boolean json;
	/** Uploaded media by mid: the upload's fields */
	static final Map<String, Map<String, String>> media = new ConcurrentHashMap<>();
	/** Transcription tasks by tid, OCR tasks by "ocr" + mid: the upload's fields and a poll count */
	static final Map<String, Map<String, String>> tasks = new ConcurrentHashMap<>();
	static final AtomicInteger lastTid = new AtomicInteger();

	public static void main(String[] args) throws IOException {
		json = args.length > 1 && args[1].equals("json");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", CloudStub::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("stand-in service on http://127.0.0.1:" + args[0] + "/ (config: /cfg/)");
	}

	static void handle(HttpExchange ex) throws IOException {
		Map<String, String> in = fields(ex);
		Map<String, String> out = new HashMap<>();
		String self = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
		String body = "";
		switch (ex.getRequestURI().getPath()) {
		case "/cfg/base":
			body = "{\"status\":0,\"dm\":\"" + self + "\",\"ddm\":\"" + self + "\",\"sdm\":\"" + self + "\",\"bku\":false,\"stt\":\"std\",\"chk\":\"1\"}";
			break;
		case "/cfg/service/ocr":
			body = "{\"status\":0,\"beta\":true,\"beta-info\":\"Subtitle OCR beta at " + self + "\"}";
			break;
		case "/cfg/about":
			body = "{\"status\":0,\"service\":\"recognition stand-in\",\"address\":\"" + self + "\",\"client-lang\":\""
					+ ex.getRequestHeaders().getFirst("client-lang") + "\",\"tasks\":" + tasks.size() + "}";
			break;
		case "/asr/check":
			Map<String, String> known = media.get(in.getOrDefault("mid", ""));
			out.put("media", known == null ? "0" : "1");
			if (known != null) {
				out.put("version", "2");
				out.put("media-duration", known.get("mdl"));
			}
			break;
		case "/asr/do":
			if (in.containsKey("tid")) {
				body = poll(tasks.get(in.get("tid")), out, "transcribe-status");
			} else if (upload(in, out, in.get("mid")) && !in.containsKey("wait")) {
				String tid = Integer.toString(lastTid.incrementAndGet());
				tasks.put(tid, in);
				out.put("tid", tid);
			}
			break;
		case "/asr/short":
			long st = Long.parseLong(in.get("st")), et = Long.parseLong(in.get("et"));
			if (!media.containsKey(in.get("mid")) || et <= st) {
				out.put("errmsg", "-3");
			} else if (et - st > 60000) {
				out.put("errmsg", "-5");
			} else {
				out.put("success", "1");
				body = "[" + in.get("lan") + "] speech from " + time(st) + " to " + time(et);
			}
			break;
		case "/ocr/dolong":
			if (ex.getRequestMethod().equals("GET")) {
				body = poll(tasks.get("ocr" + in.get("mid")), out, "align-status");
			} else if (upload(in, out, in.get("m.filename"))) {
				tasks.put("ocr" + in.get("m.filename"), in);
			}
			break;
		default:
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		out.forEach(ex.getResponseHeaders()::add);
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	/** Takes an upload: the media comes as part m, or with nomedia must be known already. */
	static boolean upload(Map<String, String> in, Map<String, String> out, String mid) {
		if (in.containsKey("m") && !in.get("m").isEmpty()) {
			media.put(mid, in);
		} else if (!media.containsKey(mid)) {
			out.put("errmsg", "-3");
			return false;
		}
		in.put("polls", "0");
		out.put("success", "1");
		return true;
	}

	/** First poll: queued; second: processing; then done, with the segments of the crop range. */
	static String poll(Map<String, String> task, Map<String, String> out, String statusHeader) {
		if (task == null) {
			out.put("errmsg", "-3");
			return "";
		}
		int polls = Integer.parseInt(task.get("polls")) + 1;
		task.put("polls", Integer.toString(polls));
		long cts = Long.parseLong(task.get("cts")), cte = Long.parseLong(task.get("cte"));
		if (polls == 1) {
			out.put("queue", Long.toString(tasks.values().stream().filter(t -> t.get("polls").equals("0")).count() + 1));
			return "";
		}
		if (polls == 2) {
			out.put("processing", "1");
			out.put("estimate-time", Long.toString((cte - cts) / 4000 + 1));
			return "";
		}
		out.put(statusHeader, "1");
		boolean ocr = statusHeader.equals("align-status");
		out.put("data", json && !ocr ? "json" : "srt");
		StringBuilder result = new StringBuilder(json && !ocr ? "[" : "");
		int n = 0;
		// Segments of 5 s, 10 s, 20 s... so that a long media gives some over a minute.
		for (long st = cts, length = 5000; st < cte; st += length, length *= 2) {
			long et = Math.min(st + length, cte);
			String text = ocr ? "[" + task.get("lan") + "] subtitle " + (++n) + " of a " + task.get("m").length() + "-byte video"
					: "[" + task.get("lan") + "] speech " + (++n) + " of media " + task.get("mid");
			if (json && !ocr) {
				result.append(n > 1 ? "," : "").append("{\"st\":" + st + ",\"et\":" + et + ",\"text\":\"" + text + "\"}");
			} else {
				result.append(n + "\n" + time(st).replace('.', ',') + " --> " + time(et).replace('.', ',') + "\n" + text + "\n\n");
			}
		}
		return result.append(json && !ocr ? "]" : "").toString();
	}

	static String time(long ms) {
		return String.format("%02d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
	}

	/** The query's fields, then the form's or the multipart body's; a file part gives NAME.filename too. */
	static Map<String, String> fields(HttpExchange ex) throws IOException {
		Map<String, String> f = new ConcurrentHashMap<>();
		String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		String query = String.valueOf(ex.getRequestURI().getRawQuery());
		if (type.startsWith("multipart/")) {
			String boundary = "--" + type.replaceAll(".*boundary=([^;]+).*", "$1");
			Pattern name = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");
			for (String part : raw.split(Pattern.quote(boundary))) {
				int head = part.indexOf("\r\n\r\n");
				Matcher m = name.matcher(head < 0 ? "" : part.substring(0, head));
				if (m.find()) {
					f.put(m.group(1), part.substring(head + 4, part.length() - 2));
					if (m.group(3) != null) {
						f.put(m.group(1) + ".filename", m.group(3));
					}
				}
			}
		} else {
			query += "&" + raw;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				f.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return f;
	}
}
