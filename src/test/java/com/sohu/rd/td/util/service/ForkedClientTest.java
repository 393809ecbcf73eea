/*
 * Plays both sides of the forked-client protocol in one process. Controller starts a client and
 * hands out configuration, Client connects back and runs its job, and every callback on either
 * side appends to the shared events queue. expect takes the next event within ten seconds, so the
 * test checks both what arrives and in which order. The order is base config, execute, a status
 * change going up to the controller, a configuration change going down to the client, then finish.
 */
package com.sohu.rd.td.util.service;

import static org.junit.Assert.*;

import com.sohu.rd.td.util.TimeValue;
import com.sohu.rd.td.util.config.Configuration;
import com.sohu.rd.td.util.config.GenericConfiguration;

import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ForkedClientTest {
	/**
	 * The queue is bounded to 20 entries, and add throws once it is full.
	 */
	static final BlockingQueue<String> events = new ArrayBlockingQueue<String>(20);

	static Configuration conf(String key, String value) {
		GenericConfiguration conf = new GenericConfiguration();
		conf.getRootSecton().addProperty(key, value);
		return conf;
	}

	static String value(Configuration conf, String key) {
		return conf == null ? null : conf.getRootSecton().getProperty(key);
	}

	public static class Controller extends ForkedClientController {
		Controller(int port) {
			super("127.0.0.1", port);
		}

		protected Configuration generateBaseConfiguration() {
			return conf("base", "b1");
		}

		protected Object generateClientByConfigurationFromClient(Configuration conf) {
			return value(conf, "name");
		}

		protected String getClientName(Object object) {
			return (String) object;
		}

		protected void clientExecuteFinished(Object object, Configuration conf) {
			events.add("finished " + object);
		}

		protected void clientStatusChanged(Object object, Configuration conf) {
			events.add("status " + object + " " + value(conf, "progress"));
		}
	}

	public static class Client extends ForkedClientFramework {
		/**
		 * Holds executeClient open so that the status and update exchange happens while the job
		 * runs.
		 */
		final CountDownLatch go = new CountDownLatch(1);

		Client(int port, int id) {
			super("127.0.0.1", port, id);
		}

		protected void setBaseConfig(Configuration configuration) {
			events.add("base " + value(configuration, "base"));
		}

		protected void generateClientByConfiguration(Configuration configuration) {
			// The job value from the configuration the controller started with becomes the client
			// object.
			setClient(value(configuration, "job"));
		}

		protected Configuration executeClient() {
			events.add("execute " + getClient());
			try {
				go.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			return null;
		}

		protected Configuration reGenerateConfiguration() {
			return null;
		}

		public void onUpdateClient(Configuration configuration) {
			events.add("update " + value(configuration, "speed"));
		}

		public void onEnd(Configuration configuration) {
		}

		public void onPause(Configuration configuration) {
		}

		public void onResume(Configuration configuration) {
		}

		public void onGetStatus(Configuration configuration) {
		}
	}

	static void expect(String event) throws InterruptedException {
		assertEquals(event, events.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void controllerAndClientCompleteTheExchange() throws Exception {
		// A free port is found by binding port 0 and closing it, then handed to both sides.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		Controller controller = new Controller(port);
		// the forked program is this test's own client below; the exec'd command does nothing
		assertTrue(controller.startClient("true", "worker-1", conf("job", "crawl")));
		Client client = new Client(port, 1);
		expect("base b1");
		client.waitForConnecting(new TimeValue(10));
		expect("execute crawl");
		client.changeStatus(conf("progress", "50"));
		expect("status worker-1 50");
		controller.notifyClientToChangeConfiguration("worker-1", conf("speed", "fast"));
		expect("update fast");
		// Releasing the latch lets executeClient return, and the controller sees that as the
		// client finishing.
		client.go.countDown();
		expect("finished worker-1");
		// the controller stays open: the client reconnects once the controller drops it, until
		// its own program ends

	}
}
