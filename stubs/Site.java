/*
 * Site: a small working stand-in for the e-book reader's site (the server the user sets as the
 * domain), which can't be had here. It answers only what the app calls, computing each answer
 * from the request and from what it keeps in DIR, in GBK as the app reads it.
 *
 *   java stubs/Site.java PORT DIR        (listens on 127.0.0.1:PORT)
 *
 * Requests ("DB" is the app's database name, which the stand-in ignores: it has one store):
 *   POST /cgi-bin/login?TXTCBLMWAP        form database, user, passwd (GB2312, url-encoded)
 *        -> "登录完成" with cookies run_id (new each time) and user, or "用户名密码错误"
 *   GET  /cgi-bin/Loadhtml?DB/TXTJINNRUNREQEBOOK+USER+RUNID+c1:DEVICE/c2:BOOKID
 *        -> the licence server: always "授权验证失败..."
 *   GET  /cgi-bin/loadhtml?DB/ifnewdoc+USER+RUNID+table:book_remark/docno:N
 *        -> the newest docno of the table if it is above N, else 0 (the app keeps it as the
 *           last one seen and asks with it the next minute)
 *   POST /cgi-bin/input?%B1%CA%BC%C7%D0%C5%CF%A2+TXTBOOKREMARKOK (or +TXTBOOKREMARKUPLOADOK),
 *        /cgi-bin/input?table-doc_work, /cgi-bin/input?table-doc_tran    (multipart)
 *        -> stores a row in book_remark, doc_work or doc_tran; "完成：第N条"
 *   POST /cgi-bin/input?table-picdb+TXTRESOURCESOK   (multipart, file part c2)
 *        -> stores the file; "上传成功<!--/attachment/N.ext-->"
 *   POST /cgi-bin/upfile                    (multipart, file part c1)
 *        -> stores the file; "success /attachment/N.ext"
 *   POST /cgi-bin/input?NONE+TXTBOOKSEL     (multipart, the parts name stored fields to match)
 *        -> the matching book_remark rows that are notes, a line each, in docno order:
 *           "notepad,TEXT" (c1 notepad) or "BOOK_PAGE,USER<records>" (c1 BOOK_PAGE, c2 with "<")
 *   any  /cgi-bin/detail?N+DB/book_remark   (the path the site's pages pass to notes.downLoad
 *        and notes.checkNote) -> c2 of row N: the notes of one page, or a notepad text
 *   GET  anything else                      -> the file under DIR; a Range "bytes=S-E" gets 206
 *
 * DIR holds:
 *   site/users.txt        who may sign in: "user password" a line
 *   site/TABLE.txt        stored rows, one a line: tab-separated name=value fields,
 *                         docno and user (the uid part) first, then the parts as sent
 *   attachment/N.ext      uploaded files (resources and voice)
 *   anything else         served as files, e.g. ebook/update.xml and books; site/ is not served
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Site implements HttpHandler {
	static final Charset GBK = Charset.forName("GBK");
	static final Charset LATIN = Charset.forName("ISO-8859-1");
	static File dir;

	public static void main(String[] args) throws IOException {
		dir = new File(args[1]).getCanonicalFile();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", new Site());
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Site on http://127.0.0.1:" + args[0] + "/ serving " + dir);
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			String query = ex.getRequestURI().getRawQuery();
			if (path.toLowerCase().startsWith("/cgi-bin/")) {
				String answer = cgi(ex, path.substring(9).toLowerCase(), query == null ? "" : decode(query));
				if (answer == null)
					send(ex, 404, "没有此项\n");
				else
					send(ex, 200, answer);
			} else {
				file(ex, decode(path));
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (ex.getResponseCode() == -1)
				send(ex, 500, e + "\n");
		} finally {
			ex.close();
		}
	}

	/** The site's programs; null for anything the app doesn't call. */
	static synchronized String cgi(HttpExchange ex, String name, String query) throws IOException {
		String[] q = query.split("\\+");
		if (name.equals("login"))
			return login(ex, form(ex));
		if (name.equals("loadhtml")) {
			String template = q[0].substring(q[0].indexOf('/') + 1);
			Map<String, String> p = params(q[q.length - 1]);
			if (template.equals("TXTJINNRUNREQEBOOK"))
				return "授权验证失败：设备 " + p.get("c1") + " 没有书籍 " + p.get("c2") + " 的授权\n";
			if (template.equals("ifnewdoc"))
				return newest(p.get("table"), Integer.parseInt(p.get("docno"))) + "\n";
			return null;
		}
		if (name.equals("detail") && q.length == 2) {
			for (Map<String, String> row : rows(q[1].substring(q[1].indexOf('/') + 1)))
				if (row.get("docno").equals(q[0]))
					return row.get("c2") + "\n";
			return null;
		}
		if (name.equals("upfile"))
			return "success " + attach(multipart(ex).get("c1")) + "\n";
		if (!name.equals("input"))
			return null;
		if (query.equals("NONE+TXTBOOKSEL"))
			return select(multipart(ex));
		if (query.equals("table-picdb+TXTRESOURCESOK"))
			return "上传成功<!--" + attach(multipart(ex).get("c2")) + "-->\n";
		String table = null;
		if (q[0].equals("table-doc_work") || q[0].equals("table-doc_tran"))
			table = q[0].substring(6);
		else if (q[0].equals("笔记信息"))
			table = "book_remark";
		if (table == null)
			return null;
		return "完成：第" + insert(table, multipart(ex)) + "条\n";
	}

	static String login(HttpExchange ex, Map<String, String> form) throws IOException {
		String user = form.get("user");
		for (String line : lines(new File(dir, "site/users.txt"))) {
			String[] up = line.trim().split("\\s+");
			if (up.length == 2 && up[0].equals(user) && up[1].equals(form.get("passwd"))) {
				ex.getResponseHeaders().add("Set-Cookie", "run_id=" + UUID.randomUUID().toString().replace("-", "") + "; path=/");
				ex.getResponseHeaders().add("Set-Cookie", "user=" + user + "; path=/");
				return "登录完成，欢迎 " + user + "\n";
			}
		}
		return "用户名密码错误\n";
	}

	/** The newest docno of the table if it is above last, else 0. */
	static int newest(String table, int last) throws IOException {
		int n = 0;
		for (Map<String, String> row : rows(table))
			n = Math.max(n, Integer.parseInt(row.get("docno")));
		return n > last ? n : 0;
	}

	/** book_remark rows whose fields equal the form's parts, as the lines NoteUtils.insertData reads. */
	static String select(Map<String, Part> form) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map<String, String> row : rows("book_remark")) {
			boolean match = true;
			for (Part p : form.values())
				if (!p.name.matches("database|uid|runid") && !p.text().equals(row.get(p.name)))
					match = false;
			String c1 = row.get("c1"), c2 = row.get("c2");
			if (!match || c1 == null || c2 == null)
				continue;
			if (c1.equals("notepad"))
				sb.append("notepad,").append(c2).append('\n');
			else if (c1.matches("\\d+_\\d+") && c2.contains("<"))
				sb.append(c1).append(',').append(row.get("user")).append(c2).append('\n');
		}
		return sb.toString();
	}

	/** Appends a row of the text parts; returns its docno. */
	static int insert(String table, Map<String, Part> parts) throws IOException {
		int docno = rows(table).size() + 1;
		Part uid = parts.get("uid");
		StringBuilder sb = new StringBuilder("docno=" + docno + "\tuser=" + (uid == null ? "" : uid.text()));
		for (Part p : parts.values())
			if (p.filename == null && !p.name.matches("database|uid|runid"))
				sb.append('\t').append(p.name).append('=').append(p.text());
		sb.append('\n');
		try (OutputStream out = new FileOutputStream(table(table), true)) {
			out.write(sb.toString().getBytes(GBK));
		}
		return docno;
	}

	/** Stores an uploaded file as attachment/N.ext; returns its address. */
	static String attach(Part p) throws IOException {
		File d = new File(dir, "attachment");
		d.mkdirs();
		String ext = p.filename == null ? "" : p.filename.substring(p.filename.lastIndexOf('.') + 1);
		String name = (d.list().length + 1) + (ext.matches("\\w{1,8}") ? "." + ext : "");
		Files.write(new File(d, name).toPath(), p.data);
		return "/attachment/" + name;
	}

	static File table(String name) {
		if (!name.matches("\\w+"))
			throw new IllegalArgumentException("no table " + name);
		File f = new File(dir, "site/" + name + ".txt");
		f.getParentFile().mkdirs();
		return f;
	}

	static List<Map<String, String>> rows(String name) throws IOException {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (String line : lines(table(name))) {
			Map<String, String> row = new LinkedHashMap<String, String>();
			for (String field : line.split("\t")) {
				int eq = field.indexOf('=');
				row.put(field.substring(0, eq), field.substring(eq + 1));
			}
			rows.add(row);
		}
		return rows;
	}

	static List<String> lines(File f) throws IOException {
		List<String> lines = new ArrayList<String>();
		if (f.exists())
			for (String line : Files.readAllLines(f.toPath(), GBK))
				if (line.length() > 0)
					lines.add(line);
		return lines;
	}

	/** "k:v/k:v" as the site's urls carry them. */
	static Map<String, String> params(String s) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String kv : s.split("/")) {
			int colon = kv.indexOf(':');
			if (colon != -1)
				map.put(kv.substring(0, colon), kv.substring(colon + 1));
		}
		return map;
	}

	/** An url-encoded GBK form. */
	static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String kv : new String(ex.getRequestBody().readAllBytes(), LATIN).split("&")) {
			int eq = kv.indexOf('=');
			if (eq != -1)
				map.put(URLDecoder.decode(kv.substring(0, eq), GBK), URLDecoder.decode(kv.substring(eq + 1), GBK));
		}
		return map;
	}

	static class Part {
		String name, filename;
		byte[] data;

		String text() {
			return new String(data, GBK);
		}
	}

	static final Pattern NAME = Pattern.compile(" name=\"([^\"]*)\"");
	static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	/** A multipart body by part name; the closing "--" may be missing, as in NoteUtils.download. */
	static Map<String, Part> multipart(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] delim = ("--" + type.substring(type.indexOf("boundary=") + 9).trim()).getBytes(LATIN);
		byte[] body = ex.getRequestBody().readAllBytes();
		Map<String, Part> parts = new LinkedHashMap<String, Part>();
		int at = indexOf(body, delim, 0);
		while (at != -1) {
			int start = at + delim.length;
			int next = indexOf(body, delim, start);
			int end = next == -1 ? body.length : next;
			int head = indexOf(body, "\r\n\r\n".getBytes(LATIN), start);
			if (head != -1 && head < end && end - 2 >= head + 4) {
				String headers = new String(body, start, head - start, LATIN);
				Matcher m = NAME.matcher(headers);
				if (m.find()) {
					Part p = new Part();
					p.name = m.group(1);
					Matcher f = FILENAME.matcher(headers);
					p.filename = f.find() ? f.group(1) : null;
					p.data = Arrays.copyOfRange(body, head + 4, end - 2);
					parts.put(p.name, p);
				}
			}
			at = next;
		}
		return parts;
	}

	static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** A file under DIR, whole or the asked "bytes=S-E". */
	static void file(HttpExchange ex, String path) throws IOException {
		File f = new File(dir, path).getCanonicalFile();
		if (!f.getPath().startsWith(dir.getPath() + File.separator) || f.getPath().startsWith(new File(dir, "site").getPath() + File.separator) || !f.isFile()) {
			send(ex, 404, "没有此文件\n");
			return;
		}
		long start = 0, end = f.length() - 1;
		int code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] se = range.substring(6).split("-", 2);
			start = Long.parseLong(se[0].trim());
			if (se.length == 2 && se[1].trim().length() > 0)
				end = Math.min(end, Long.parseLong(se[1].trim()));
			if (start > end) {
				ex.getResponseHeaders().add("Content-Range", "bytes */" + f.length());
				ex.sendResponseHeaders(416, -1);
				return;
			}
			ex.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + f.length());
			code = 206;
		}
		ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
		long left = end - start + 1;
		ex.sendResponseHeaders(code, left == 0 ? -1 : left);
		try (RandomAccessFile raf = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
			raf.seek(start);
			byte[] buffer = new byte[65536];
			int n;
			while (left > 0 && (n = raf.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
				out.write(buffer, 0, n);
				left -= n;
			}
		}
	}

	static void send(HttpExchange ex, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(GBK);
		ex.getResponseHeaders().add("Content-Type", "text/plain; charset=GBK");
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Percent-escapes as GBK, "+" kept: the site's urls use it as a separator. */
	static String decode(String raw) {
		return URLDecoder.decode(raw.replace("+", "%2B"), GBK);
	}
}
