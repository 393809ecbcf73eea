/*
 * Runs HttpCrawlerMain.main twice on a config written to a temp directory, pointing it at a
 * LocalHttpServer. The first run saves each fetched body to a file named after the URL's last
 * segment; the second, with the save target set to null, still fetches but saves nothing. The 404
 * case calls the save plugin directly on a hand-made response.
 */
package com.sohu.rd.td.util.http.crawler;

import static org.junit.Assert.*;

import com.sohu.rd.td.util.http.HttpRequest;
import com.sohu.rd.td.util.http.HttpResponse;
import com.sohu.rd.td.util.http.LocalHttpServer;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

public class HttpCrawlerMainTest {
	static File write(File file, String text) throws Exception {
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
		return file;
	}

	@Test
	public void savesEachFetchedBodyOrNothing() throws Exception {
		LocalHttpServer server = new LocalHttpServer();
		File dir = Files.createTempDirectory("crawlermain").toFile();
		// Two page paths and an empty line; the empty line becomes a request for the URL prefix
		// itself, saved as file.0.
		File urls = write(new File(dir, "urls.txt"), "page/first\npage/second\n\n");
		File saveTo = new File(dir, "saved");
		// The %s is filled by String.format with the save target: a directory in the first run,
		// the word null in the second.
		String conf = "[default]\n\"MaxThroughput\" = \"16\"\n\"DefaultInterval\" = \"0\"\n\"InputFilename\" = \"" + urls
				+ "\"\n\"URLPrefix\" = \"" + server.url("/") + "\"\n\"SaveFileTo\" = \"%s\"\n"
				+ "\"DefaultSaveToFilePrefix\" = \"file\"\n[default/FlowControl]\n\"host0\" = \"127.0.0.1\"\n\"host0flow\" = \"100\"\n"
				+ "\"host1\" = \"localhost\"\n";
		try {
			HttpCrawlerMain.main(new String[] { write(new File(dir, "save.conf"), String.format(conf, saveTo)).getPath(), "default" });
			assertEquals("body of first", new String(Files.readAllBytes(new File(saveTo, "first").toPath())));
			assertEquals("body of second", new String(Files.readAllBytes(new File(saveTo, "second").toPath())));
			// the root page is saved under the default prefix
			assertEquals("body of ", new String(Files.readAllBytes(new File(saveTo, "file.0").toPath())));
			// a 404 page has no text content, which the plugin takes as nothing to save
			HttpRequest missing = HttpRequest.parser(server.url("/missing/gone"));
			missing.setResponse(new HttpResponse());
			missing.getResponse().setOriginalContent("HTTP/1.1 404 Not Found\r\nContent-Type: text/html\r\n\r\ngone".getBytes());
			// The plugin is an inner class, so it needs an outer HttpCrawlerMain to be built.
			assertNull(new HttpCrawlerMain().new SaveHttpResponseToFilePluginMethod(saveTo, "file").method(missing));

			HttpCrawlerMain.main(new String[] { write(new File(dir, "null.conf"), String.format(conf, "null")).getPath(), "default" });
			// Three requests in each of the two runs make 6 hits, so the null run fetched as well.
			assertEquals(6, server.hits.get());
			// Still the 3 files of the first run: the null run added none.
			assertEquals(3, saveTo.list().length);
		} finally {
			server.stop();
		}
	}
}
