/*
 * Checks process-wide and thread-specific singletons. I1 and I2 each have one instance per process
 * and TSSI1 has one per thread, while the thread-specific manager rejects a class that is not
 * thread-specific with ClassCastException.
 */
package com.sohu.rd.td.util.singlton;

import static org.junit.Assert.*;

import org.junit.Test;

public class SingletonsTest {
	@Test
	public void onePerProcessAndOnePerThread() throws Exception {
		SingletonManager.main(new String[0]);
		TSSSingletonManager.main(new String[0]);
		assertSame(I1.instance(), I1.instance());
		assertNotSame(I1.instance(), I2.instance());

		final Object[] other = new Object[2];
		Thread thread = new Thread() {
			public void run() {
				other[0] = TSSI1.instance();
				other[1] = TSSI1.instance();
			}
		};
		thread.start();
		thread.join();
		TSSI1 mine = TSSI1.instance();
		assertSame(mine, TSSI1.instance());
		assertSame(other[0], other[1]);
		assertNotSame(mine, other[0]);
		try {
			TSSSingletonManager.instance(I1.class);
			fail("I1 is not thread-specific");
		} catch (ClassCastException expected) {
		}
	}

	@Test
	public void theReadmeLineRunsTheCleanupsAtExit() throws Exception {
		// Runs SingletonManager's main in a fresh JVM through Maven, so the cleanups at exit run;
		// its output must show I3, I1 and I2 cleaned up in that order.
		Process run = new ProcessBuilder("mvn", "-q", "exec:java", "-Dexec.mainClass=" + SingletonManager.class.getName())
				.redirectErrorStream(true).start();
		String out = new String(run.getInputStream().readAllBytes());
		run.waitFor();
		assertTrue(out, out.matches("(?s).*I3::cleanup\\(\\)\\s+\\S*I1::cleanup\\(\\)\\s+\\S*I2::cleanup\\(\\).*"));
	}
}
