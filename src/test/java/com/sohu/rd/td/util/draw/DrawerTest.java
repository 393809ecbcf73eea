/*
 * Checks that Drawer writes JPEG charts of the asked size, one with numeric x values and one with
 * string values, and that each draw method returns false for a bad call.
 */
package com.sohu.rd.td.util.draw;

import static org.junit.Assert.*;

import com.sohu.rd.td.util.reference.Pair;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class DrawerTest {
	@Test
	public void drawsJpegChartsAndRefusesBadArguments() throws Exception {
		File numbers = File.createTempFile("numbers", ".jpg");
		// Two series, each of two points, to be named one and two.
		Pair[][] points = { { new Pair(1, 10), new Pair(2, 20.5) }, { new Pair(1, 5), new Pair(3, 7) } };
		// The image read back from the file must be exactly 320 by 200.
		assertTrue(Drawer.drawImageForXisNumber(points, new String[] { "one", "two" }, 320, 200, numbers.getPath(),
				"numbers", "x", "y", true));
		BufferedImage image = ImageIO.read(numbers);
		assertEquals(320, image.getWidth());
		assertEquals(200, image.getHeight());

		File strings = File.createTempFile("strings", ".jpg");
		// Here both parts of each Pair are strings.
		Pair[][] bars = { { new Pair("3", "abc"), new Pair("5", "def") } };
		assertTrue(Drawer.drawImageForXisString(bars, new String[] { "test" }, 200, 120, strings.getPath(), "strings",
				"x", "y", false));
		assertEquals(120, ImageIO.read(strings).getHeight());

		// Two series but one name, so the call must fail.
		assertFalse(Drawer.drawImageForXisNumber(points, new String[] { "one" }, 320, 200, numbers.getPath(), "t", "x", "y", true));
		// A width of zero must fail.
		assertFalse(Drawer.drawImageForXisString(bars, new String[] { "test" }, 0, 120, strings.getPath(), "t", "x", "y", true));
		// No series at all must fail.
		assertFalse(Drawer.drawImageForXisString(new Pair[0][], new String[0], 200, 120, strings.getPath(), "t", "x", "y", true));
		// The temp files are deleted only when every assert above has passed.
		numbers.delete();
		strings.delete();
	}
}
