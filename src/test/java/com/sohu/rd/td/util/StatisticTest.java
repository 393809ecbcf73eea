/*
 * Checks the rank-mapping and correlation helpers directly. It then runs StatisticTester on the
 * bundled example file in a child JVM, once per x-axis mode, and checks the ranked lines the
 * tester prints and the size of the chart image it writes.
 */
package com.sohu.rd.td.util;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

public class StatisticTest {
	@Test
	public void ranksAndCorrelates() {
		String[] standard = { "a", "b", "c", "d" };
		// Each item maps to its position in the standard counted from 1, and an item absent from
		// the standard maps to 0: c gives 3, a gives 1, d gives 4 and x gives 0.
		assertArrayEquals(new int[] { 3, 1, 4, 0 }, Statistic.arrayOrderReflector(standard, new String[] { "c", "a", "d", "x" }, 1));
		double[] x = Statistic.arrayConvertor(new int[] { 0, 1, 2, 3 });
		assertArrayEquals(new double[] { 0, 1, 2, 3 }, x, 0);
		assertEquals(1, Statistic.correl(x, new double[] { 1, 2, 3, 4 }), 1e-9);
		assertEquals(-1, Statistic.correl(x, new double[] { 8, 6, 4, 2 }), 1e-9);
		// Against 0 to 3, the deviations -1.5, -0.5, 0.5, 1.5 and -0.5, -1.5, 1.5, 0.5 multiply to
		// 0.75 each. The products sum to 3, and 3 / sqrt(5 * 5) = 0.6.
		assertEquals(0.6, Statistic.correl(x, new double[] { 2, 1, 4, 3 }), 1e-9);
	}

	/** StatisticTester ends with System.exit, so it runs in its own JVM. */
	static List<String> runTester(File chart, String xIsID) throws Exception {
		// Merging the error stream into the output read below keeps the child from stalling on an
		// unread error pipe.
		Process process = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
				"com.sohu.rd.td.util.test.StatisticTester", "src/main/resources/examples/statistic.txt", "400", "300",
				chart.getPath(), "ranks", "position", "boost", xIsID).redirectErrorStream(true).start();
		List<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		for (String line; (line = reader.readLine()) != null;)
			if (line.startsWith("key is"))
				lines.add(line);
		// The exit code is awaited only after the output is drained, and it must be zero.
		assertEquals(0, process.waitFor());
		return lines;
	}

	@Test
	public void statisticTesterRanksTheExampleAndDrawsIt() throws Exception {
		// Both x-axis modes must print the same three ranked keys and write a 400 by 300 image.
		for (String xIsID : new String[] { "false", "true" }) {
			File chart = File.createTempFile("statistic", ".jpg");
			List<String> printed = runTester(chart, xIsID);
			assertEquals("[key is: [same], value is: 1.0, key is: [mixed, b], value is: 0.8, key is: [reverse], value is: -1.0]",
					printed.toString());
			BufferedImage image = ImageIO.read(chart);
			assertEquals(400, image.getWidth());
			assertEquals(300, image.getHeight());
			chart.delete();
		}
	}
}
