// Stand-in for the tracking server's language interface, which can't be had here.
// Start: java stubs/vmesnik_server.java <port> <translations file>
// It serves /dodatki/android/vmesnik.php?action=sync_language_data on 127.0.0.1: it decodes and
// inflates the posted language_data, appends the originals it receives to <translations file>.originals,
// and answers with the translations that it holds (lines <lang>_<md5>:::<text>) joined by &&&.
// Any other action, or a request that it can't serve, answers "error".

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class vmesnik_server {

	public static void main(String[] args) throws Exception {
		Path prevodi = Path.of(args[1]);
		Path originali = Path.of(args[1] + ".originals");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/dodatki/android/vmesnik.php", exchange -> {
			String odgovor = "error";
			try {
				if (List.of(("" + exchange.getRequestURI().getQuery()).split("&")).contains("action=sync_language_data")) {
					String telo = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
					for (String par : telo.split("&")) {
						if (par.startsWith("language_data=")) {
							Files.writeString(originali, originals(inflate(Base64.getMimeDecoder().decode(
									URLDecoder.decode(par.substring(14), StandardCharsets.UTF_8)))),
									StandardOpenOption.CREATE, StandardOpenOption.APPEND);
						}
					}
					List<String> vrstice = new ArrayList<>();
					for (String vrstica : Files.readAllLines(prevodi)) {
						if (!vrstica.isEmpty()) {
							vrstice.add(vrstica);
						}
					}
					odgovor = String.join("&&&", vrstice);
				}
			} catch (Exception e) {
				odgovor = "error";
			}
			byte[] out = odgovor.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
	}

	static String inflate(byte[] data) throws DataFormatException {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!inflater.finished()) {
			int n = inflater.inflate(buf);
			if (n == 0 && inflater.needsInput()) {
				throw new DataFormatException("truncated language_data");
			}
			out.write(buf, 0, n);
		}
		inflater.end();
		return out.toString(StandardCharsets.UTF_8);
	}

	// entries %%%<key>:::<original>, one a line
	static String originals(String data) {
		StringBuilder out = new StringBuilder();
		for (String vnos : data.split("%%%")) {
			if (vnos.contains(":::")) {
				out.append(vnos).append('\n');
			}
		}
		return out.toString();
	}
}
