/*
 * Tests GenericConfiguration reading its section-and-key text, editing sections and writing them
 * back, turning beans into keys and back, handing a server list to a SetServersAble, and a servlet
 * subclass reading context parameters through an embedded Jetty server. The read helper parses a
 * string as UTF-8 bytes. Round trips compare the text form of the original against the reread
 * copy.
 */
package com.sohu.rd.td.util.config;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

public class ConfigurationTest {
	static GenericConfiguration read(String text) throws Exception {
		GenericConfiguration conf = new GenericConfiguration();
		conf.read(new ByteArrayInputStream(text.getBytes("UTF-8")));
		return conf;
	}

	@Test
	public void readLookUpChangeWriteAndReadBack() throws Exception {
		// This text shows what the parser accepts: # comment lines, [path] headers using / or \ as
		// the separator, quoted key = quoted value with a trailing // note, and DWORD: values in
		// hex, so 10 reads back as 16. A bare key = followed by lines up to a blank line forms one
		// multiline value.
		GenericConfiguration conf = read("# comment\n[a/b]\n\"k\" = \"v\" // note\n\"n\" = DWORD:10\n"
				+ "\"ml\" =\nline one\nline two\n\n[a\\c]\n\"x\" = \"y\"\n[a]\n\"top\" = \"t\"\n");
		assertEquals("v", conf.getProperty("a/b", "k"));
		assertEquals("16", conf.getPath("a/b").getProperty("n"));
		assertEquals("line one\nline two", conf.getPath("a/b").getProperty("ml"));
		assertEquals("y", conf.getPath("a/c").getProperty("x"));
		// A key missing from a/b is found in its parent a by default; passing false limits the
		// lookup to the section itself.
		assertEquals("t", conf.getPath("a/b").getProperty("top"));
		assertNull(conf.getPath("a/b").getProperty("top", false));

		Section c = conf.getPath("a/c");
		// createChild returns the new section d under a/c, so a property can be added to it at
		// once.
		c.createChild("d").addProperty("p", "1");
		c.setProperty("x", "z");
		c.addProperty("q", 5);
		// removeProperty returns the value it removed, z, which setProperty had just put in place
		// of y.
		assertEquals("z", c.removeProperty("x"));
		c.addProperty("owner", "lin");
		// copyChild copies section c under the new name e in the same parent and reports success
		// with true.
		assertTrue(conf.getPath("a").copyChild("c", "e"));
		// the copy's nested sections belong to the copy
		conf.getPath("a/e").setProperty("owner", "kim");
		// d holds no owner of its own, so each lookup climbs to its parent: a/e/d gets the copy's
		// value and a/c/d gets the original's.
		assertEquals("kim", conf.getPath("a/e/d").getProperty("owner"));
		assertEquals("lin", conf.getPath("a/c/d").getProperty("owner"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		conf.write(out);
		// Rereading the written text must give back the added keys, no x, and the same text form
		// as before.
		GenericConfiguration back = read(out.toString("UTF-8"));
		assertEquals("1", back.getPath("a/e/d").getProperty("p"));
		assertEquals("5", back.getPath("a/c").getProperty("q"));
		assertNull(back.getPath("a/c").getProperty("x", false));
		assertEquals(conf.toString(), back.toString());
		// The configuration's text form is the same as its root section's.
		assertEquals(conf.toString(), conf.getRootSecton().toString());
		// a child is not added under a name this section already holds
		try {
			// a already holds a child named b, so addChild throws and a/b keeps its key.
			conf.getPath("a").addChild(conf.getPath("a/c/d"), "b");
			fail();
		} catch (UnsupportedOperationException e) {
		}
		assertEquals("v", conf.getProperty("a/b", "k"));

		// Each input must fail with ConfigFormatException: a key and value with no =, a key given
		// twice in one section, and a line that is neither a key nor a header.
		for (String bad : new String[] { "\"k\" \"v\"\n", "\"k\" = \"1\"\n\"k\" = \"2\"\n", "junk\n" }) {
			try {
				read(bad);
				fail(bad);
			} catch (ConfigFormatException e) {
			}
		}
	}

	/**
	 * A plain bean whose getters and setters let generateConfiguration and generateObject carry
	 * name, size and on to root keys and back again.
	 */
	public static class Bean {
		private String name;
		private int size;
		private boolean on;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getSize() {
			return size;
		}

		public void setSize(int size) {
			this.size = size;
		}

		public boolean isOn() {
			return on;
		}

		public void setOn(boolean on) {
			this.on = on;
		}
	}

	@Test
	public void beansBecomeKeysAndKeysBecomeBeans() throws Exception {
		Bean bean = new Bean();
		bean.setName("n1");
		bean.setSize(3);
		bean.setOn(true);
		Configuration conf = GenericConfiguration.generateConfiguration(bean);
		assertEquals("3", conf.getRootSecton().getProperty("size"));
		Bean copy = new Bean();
		GenericConfiguration.generateObject(conf, copy);
		assertEquals("n1", copy.getName());
		assertEquals(3, copy.getSize());
		assertTrue(copy.isOn());

		Bean prefixed = new Bean();
		// The prefix db. maps keys db.size and db.name onto the bean's size and name, with "7"
		// converted to the int 7.
		read("\"db.size\" = \"7\"\n\"db.name\" = \"x\"\n").getRootSecton().autoSetProperty(prefixed, "db.", true);
		assertEquals(7, prefixed.getSize());
		assertEquals("x", prefixed.getName());
	}

	@Test
	public void serversGoToASetServersAble() throws Exception {
		final List<String> got = new ArrayList<String>();
		// Only setServers records anything. The test expects exactly one call, whose array carries
		// the host:port entries.
		SetServersAble wrapper = new SetServersAble() {
			public void init(int serverIdCount) {
			}

			public void setServerMapping(int serverId, String server) {
			}

			public void setServers(int serverIdBits, String[] array) {
				got.add(serverIdBits + ":" + java.util.Arrays.asList(array));
			}

			public int getServerIdCount() {
				return 0;
			}

			public int getServerIdBits() {
				return 0;
			}
		};
		// The value lists id@host:port entries separated by spaces.
		read("\"servers\" = \"0@h0:1 1@h1:2 2@h2:3\"\n").getRootSecton().setServers(wrapper, "servers");
		assertEquals(1, got.size());
		assertTrue(got.get(0), got.get(0).contains("h0:1") && got.get(0).contains("h2:3"));
	}

	/**
	 * Calls init("site.") from the servlet's own init, so title is found under site.title and
	 * other.key is not visible at all.
	 */
	public static class SiteServlet extends ServletConfiguration {
		public void init() {
			try {
				init("site.");
			} catch (Exception e) {
				// init() declares no checked exception, so a failure from init("site.") is
				// rethrown wrapped in a RuntimeException.
				throw new RuntimeException(e);
			}
		}

		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
			response.getWriter().print(getProperty("title") + "|" + getProperty("other.key"));
		}
	}

	/** Keeps the container's init(), which reads every context parameter as it is. */
	public static class PlainServlet extends ServletConfiguration {
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
			response.getWriter().print(getProperty("site.title") + "|" + getProperty("other.key"));
		}
	}

	@Test
	public void servletConfigurationReadsPrefixedContextParameters() throws Exception {
		// Port 0 lets the server pick a free port, which the test reads back through getURI.
		Server server = new Server(new java.net.InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		context.setInitParameter("site.title", "hello");
		context.setInitParameter("other.key", "hidden");
		context.addServlet(SiteServlet.class, "/conf");
		context.addServlet(PlainServlet.class, "/plain");
		server.setHandler(context);
		server.start();
		try {
			URL url = new URL("http://127.0.0.1:" + server.getURI().getPort() + "/conf");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			assertEquals("hello|null", new String(connection.getInputStream().readAllBytes(), "UTF-8"));
			url = new URL("http://127.0.0.1:" + server.getURI().getPort() + "/plain");
			assertEquals("hello|hidden", new String(url.openConnection().getInputStream().readAllBytes(), "UTF-8"));
		} finally {
			server.stop();
		}
	}
}
