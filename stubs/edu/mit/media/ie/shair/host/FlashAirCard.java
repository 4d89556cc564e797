package edu.mit.media.ie.shair.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Stand-in for a FlashAir Wi-Fi SD card: a small HTTP server on port 80 (the code calls
 * http://flashair/, which the run's hosts file points at this machine) that keeps the card's files
 * in a folder and answers only what FlashAirAccess and MP2PFlashAir send: the file list
 * (command.cgi?op=100), a file's bytes, FTIME, DEL and the multipart upload (upload.cgi).
 */
public class FlashAirCard {

	private final File folder;
	private final HttpServer server;

	public FlashAirCard(File folder) throws IOException {
		this.folder = folder;
		folder.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		if (path.equals("/command.cgi") && "op=100&DIR=/".equals(query)) {
			reply(exchange, 200, list().getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/upload.cgi") && exchange.getRequestMethod().equals("POST")) {
			upload(exchange);
		} else if (path.equals("/upload.cgi") && query != null && query.startsWith("FTIME=")) {
			// The time sent with FTIME is ignored here, so uploaded files keep this machine's
			// write time. The card itself stamps later uploads with that time.
			reply(exchange, 200, "SUCCESS".getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/upload.cgi") && query != null && query.startsWith("DEL=/")) {
			File file = new File(folder, URLDecoder.decode(query.substring(5), "UTF-8"));
			boolean deleted = file.getParentFile().equals(folder) && file.delete();
			reply(exchange, 200, (deleted ? "SUCCESS" : "ERROR").getBytes(StandardCharsets.UTF_8));
		} else {
			File file = new File(folder, path.substring(1));
			if (file.isFile() && file.getParentFile().equals(folder)) {
				reply(exchange, 200, Files.readAllBytes(file.toPath()));
			} else {
				reply(exchange, 404, "404 Not Found".getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	/** One line a file, in name order: directory, name, size, attribute (archive), FAT date, FAT time. */
	private String list() {
		StringBuilder sb = new StringBuilder("WLANSD_FILELIST");
		File[] files = folder.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(file.lastModified());
				int date = ((cal.get(Calendar.YEAR) - 1980) << 9) + ((cal.get(Calendar.MONTH) + 1) << 5) + cal.get(Calendar.DATE);
				int time = (cal.get(Calendar.HOUR_OF_DAY) << 11) + (cal.get(Calendar.MINUTE) << 5) + (cal.get(Calendar.SECOND) >> 1);
				sb.append("\n,").append(file.getName()).append(',').append(file.length()).append(",32,")
						.append(date).append(',').append(time);
			}
		}
		return sb.toString();
	}

	/** Stores the multipart part named "file" under the part's file name. */
	private void upload(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "\r\n--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].trim();
		byte[] body = exchange.getRequestBody().readAllBytes();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int part = text.indexOf("name=\"file\"");
		if (part < 0) {
			reply(exchange, 400, "<html><body>Failed</body></html>".getBytes(StandardCharsets.UTF_8));
			return;
		}
		int nameStart = text.indexOf("filename=\"", part) + 10;
		String name = text.substring(nameStart, text.indexOf('"', nameStart));
		int dataStart = text.indexOf("\r\n\r\n", part) + 4;
		int dataEnd = text.indexOf(boundary, dataStart);
		File file = new File(folder, name);
		if (dataEnd < 0 || !file.getParentFile().equals(folder)) {
			reply(exchange, 400, "<html><body>Failed</body></html>".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Files.write(file.toPath(), Arrays.copyOfRange(body, dataStart, dataEnd));
		reply(exchange, 200, "<html><body>Success</body></html>".getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange exchange, int status, byte[] bytes) throws IOException {
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
