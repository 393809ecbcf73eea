/*
 * Integration tests against a live database at the URL given by the tdutil.jdbc.url property,
 * falling back to a local default. schema runs once before all tests and borrows a client from the
 * shared pool to recreate the user_info table, the older_than procedure and the cache table. Each
 * test then borrows clients from that pool and returns them. The tests cover the bean insert,
 * query, update, call and remove helpers, result tables and list mapping, reconnecting after a
 * killed connection, the two DB caches, and the cached HTTP and TCP crawlers run against a local
 * server.
 */
package com.sohu.rd.td.util.db;

import static org.junit.Assert.*;

import com.sohu.rd.td.util.cache.GenericObjectDBCache;
import com.sohu.rd.td.util.cache.TextDBCache;
import com.sohu.rd.td.util.TimeValue;
import com.sohu.rd.td.util.http.HttpRequest;
import com.sohu.rd.td.util.http.HttpResponse;
import com.sohu.rd.td.util.http.LocalHttpServer;
import com.sohu.rd.td.util.http.crawler.HttpCrawlerEventHandler;
import com.sohu.rd.td.util.http.crawler.ReactorBasedCachedHttpCrawler;
import com.sohu.rd.td.util.nio.crawler.ReactorBasedCachedTCPCrawler;
import com.sohu.rd.td.util.reference.Triple;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** Runs against the local MariaDB that scripts/start-mariadb.sh starts. */
public class DBTest {
	static final String URL = System.getProperty("tdutil.jdbc.url",
			"jdbc:mariadb://127.0.0.1:3306/tdutil_test?user=tdutil&password=tdutil");
	static final String DRIVER = "org.mariadb.jdbc.Driver";
	/**
	 * Created once in schema and shared by every test.
	 */
	static ConnectionPool pool;

	@BeforeClass
	public static void schema() throws Exception {
		pool = new ConnectionPool(URL, DRIVER);
		DBClient client = pool.borrowClient();
		client.execute("drop table if exists user_info");
		client.execute("create table user_info (id int auto_increment primary key, user_name varchar(32), age int)");
		client.execute("drop procedure if exists older_than");
		client.execute("create procedure older_than(in a int) select id, user_name, age from user_info where age > a order by id");
		client.execute("drop table if exists cache");
		// The bundled script has its -- comment lines stripped before its text is sent in a single
		// execute call.
		client.execute(new String(Files.readAllBytes(Paths.get("src/main/resources/com/sohu/rd/td/util/cache/cache.sql")), "UTF-8")
				.replaceAll("--[^\n]*\n", ""));
		pool.returnClient(client);
	}

	/**
	 * A bean stored in user_info. The helpers match its userName to the column user_name, and
	 * query returns such objects in a Set of Serializable.
	 */
	public static class UserInfo implements Serializable {
		private Integer id;
		private String userName;
		private Integer age;

		/**
		 * Kept public with no arguments for the helpers that create a UserInfo for each row.
		 */
		public UserInfo() {
		}

		UserInfo(String userName, Integer age) {
			this.userName = userName;
			this.age = age;
		}

		public Integer getId() {
			return id;
		}

		public void setId(Integer id) {
			this.id = id;
		}

		public String getUserName() {
			return userName;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}

		public Integer getAge() {
			return age;
		}

		public void setAge(Integer age) {
			this.age = age;
		}
	}

	@Test
	public void poolClientAndBeanHelpers() throws Exception {
		DBClient client = pool.borrowClient();
		DBClientUtil util = DBClientUtil.getInstance();
		// Here insert returns the new row's generated id, so the second id is the first plus one.
		long ann = util.insert("user_info", new UserInfo("ann", 30), client, false, true);
		long bob = util.insert("user_info", new UserInfo("bob", 40), client, false, true);
		assertTrue(ann + " " + bob, ann > 0 && bob == ann + 1);
		// Null fields are left out of the condition, so only user_name is matched.
		Set<Serializable> found = util.query("user_info", new UserInfo("bob", null), client, false);
		assertEquals(1, found.size());
		assertEquals(Integer.valueOf(40), ((UserInfo) found.iterator().next()).getAge());
		// an empty string is an unset field, not a condition
		assertEquals(1, util.query("user_info", new UserInfo("", 40), client, false).size());
		// Only the non-null age is written, raising the second row's age to 41.
		assertTrue(util.modifyById("user_info", "id", bob, new UserInfo(null, 41), client, false));
		// The procedure's rows are mapped onto UserInfo objects. Only the second row, at 41, is
		// over 35.
		Set<Serializable> older = util.callProcess("older_than", new Object[] { 35 }, UserInfo.class, client, false);
		assertEquals("bob", ((UserInfo) older.iterator().next()).getUserName());

		ResultTable rt = client.executeQuery("select id, user_name, age from user_info order by id");
		assertEquals("user_name", rt.getColumn()[1]);
		assertEquals(2, rt.getResultObject().length);
		assertEquals(Integer.valueOf(41), rt.getResultObject()[1][2]);
		// a line of text for each line of the table: border, names, types, border, two rows, border
		String[] lines = rt.toString().split("\n");
		assertEquals(7, lines.length);
		assertTrue(lines[4], lines[4].contains("ann"));
		List<Number> keys = new ArrayList<Number>();
		// executeUpdate returns the affected row count and appends the generated key to the list,
		// one past the second row's id.
		assertEquals(1, client.executeUpdate("insert into user_info (user_name, age) values ('cid', 50)", keys));
		assertEquals(bob + 1, keys.get(0).longValue());

		// UserList maps each result row to an item. Its clone holds different item objects, yet
		// equals still holds against the original.
		UserList list = new UserList();
		list.autoSetItem(client.executeQuery("select id, user_name, age from user_info order by id"));
		assertEquals("ann", list.getItemList().get(0).getUserName());
		UserList copy = (UserList) list.clone();
		assertNotSame(list.getItemList().get(0), copy.getItemList().get(0));
		assertTrue(list.equals(copy));
		assertFalse(list.equals("not a list"));
		// UserExList builds UserExItem objects. The third row, inserted above, has age 50, and
		// clone compares equal because items compare by age.
		UserExList exList = new UserExList();
		exList.autoSetItem(client.executeQuery("select id, user_name, age from user_info order by id"));
		assertEquals(Integer.valueOf(50), exList.getItemList().get(2).getAge());
		assertTrue(exList.equals(exList.clone()));

		Map<String, Object> byName = new HashMap<String, Object>();
		byName.put("user_name", "cid");
		// The map pairs a column with a value, here the third row's name. Deleting that row and
		// the first one by id leaves a single row.
		assertTrue(util.removeByFields("user_info", byName, client, false));
		assertTrue(util.removeById("user_info", "id", ann, client, false));
		assertEquals(1, client.executeQuery("select id from user_info").getResultObject().length);
		// getBeforDay works through the client, and the expected result counts three days back
		// across a month boundary in a leap year.
		assertEquals(Timestamp.valueOf("2008-02-28 10:00:00"), DBTools.getBeforDay(Timestamp.valueOf("2008-03-02 10:00:00"), 3, client));
		pool.returnClient(client);
		DBClient again = pool.borrowClient();
		assertTrue(again.execute("select 1"));
		pool.returnClient(again);

		// a client whose connection the server dropped connects again and answers
		DBClient dropped = new DBClient(URL, DRIVER, pool);
		DBClient killer = new DBClient(URL, DRIVER, pool);
		// The killer ends the connection whose id the dropped client reports about itself. The
		// dropped client's next query must still return its row.
		killer.execute("kill " + dropped.executeQuery("select connection_id()").getResultObject()[0][0]);
		assertEquals(1, dropped.executeQuery("select 1").getResultObject().length);
		// Clients built directly, not borrowed, are destroyed rather than returned to the pool.
		dropped.destroy();
		killer.destroy();
	}

	@Test
	public void cachesStoreQueryRemoveAndClean() throws Exception {
		// Both caches use one table, so clean through one also empties the other's entries.
		GenericObjectDBCache objects = new GenericObjectDBCache(pool, "cache");
		TextDBCache texts = new TextDBCache(pool, "cache");
		String time = "2008-01-01 00:00:00";
		// update gives 0 once the statement ran, -1 on failure
		assertEquals(0, objects.update(time, "k1", new TreeSet<String>(java.util.Arrays.asList("a", "b"))));
		Triple<Object, Long, Long> got = objects.query(time, "k1");
		assertEquals(new TreeSet<String>(java.util.Arrays.asList("a", "b")), got.getFirst());
		// The triple's second and third values are expected to differ by less than 60.
		assertTrue(Math.abs(got.getThird() - got.getSecond()) < 60);
		// Non-ASCII text must survive both the store and the query.
		assertEquals(0, texts.update(time, "k2", "文本"));
		assertEquals("文本", texts.query(time, "k2").getFirst());
		objects.remove(time, "k1");
		assertNull(objects.query(time, "k1"));
		objects.clean();
		assertNull(texts.query(time, "k2"));
	}

	@Test
	public void cachedCrawlersServeTheSecondFetchFromTheCache() throws Exception {
		GenericObjectDBCache cache = new GenericObjectDBCache(pool, "cache");
		// Emptying the cache first makes the first pass fetch from the server.
		cache.clean();
		LocalHttpServer server = new LocalHttpServer();
		ReactorBasedCachedHttpCrawler http = new ReactorBasedCachedHttpCrawler(cache, new HttpCrawlerEventHandler(), 8);
		ReactorBasedCachedTCPCrawler tcp = new ReactorBasedCachedTCPCrawler(cache, "cached tcp");
		try {
			// The second pass over the same two URLs must be served from the cache, so the server
			// counts only two hits.
			for (int i = 0; i < 2; i++) {
				HttpRequest h = HttpRequest.parser(server.url("/page/h"));
				http.sendOneRequest(h, new TimeValue(10), 0, new TimeValue(10));
				assertEquals("body of h", ((HttpResponse) h.getResponse()).getTextContent());
				HttpRequest t = HttpRequest.parser(server.url("/page/t"));
				assertTrue(tcp.sendOneRequest(t, new TimeValue(10), 0, new TimeValue(10)));
				assertEquals("body of t", ((HttpResponse) t.getResponse()).getTextContent());
			}
			assertEquals(2, server.hits.get());
		} finally {
			http.close();
			tcp.close();
			server.stop();
		}
	}
}
