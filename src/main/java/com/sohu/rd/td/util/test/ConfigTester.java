/*
 * Exercises GenericConfiguration end to end. It reads a file and dumps it to stderr, then clears
 * it and builds a small section tree with nested children and awkward values. That tree is written
 * to a file and to stdout, cleared, and read back from the file, so the final dump can be compared
 * with the earlier one.
 */
package com.sohu.rd.td.util.test;

import com.sohu.rd.td.util.config.GenericConfiguration;
import com.sohu.rd.td.util.config.Section;

import java.io.IOException;

public class ConfigTester
{
    public static void main(String[] args) throws IOException
    {
        GenericConfiguration conf = new GenericConfiguration();
        conf.read("e:/websearch.conf");
        conf.write(System.err);
        System.err.println("------");
        System.err.flush();

        conf.clear();
        Section root = conf.getRootSecton();
        root.createChild("c1");
        Section child = root.getChild("c1");
        child.addProperty("a","a");
        child.addProperty("b","b");
        root.createChild("c2");
        child = root.getChild("c2");
        child.addProperty("a","a");
        child.addProperty("b","b");
        child.createChild("cc");
        child = child.getChild("cc");
        child.addProperty("cca","a");
        child.addProperty("ccb","b");
        // A value mixing CR LF, a lone LF, backslashes, slashes and double quotes checks how such
        // characters survive the write and the later read.
        child.addProperty("ml","1\r\n\\\\//\"2\n\"3\r\n4");
        child.addProperty("n","dword:64");
        child.getProperty("a");
        // The results are discarded; the last path names c3, which was never created.
        child = conf.getPath("/\\c1");
        child = conf.getPath("/\\c2/\\cc\\//");
        child = conf.getPath("/\\c2/\\c3\\//");
        conf.write("e:/test.conf");
        conf.write(System.out);
        System.out.println("------");

        conf.clear();
        conf.write(System.out);
        System.out.println("------");
        conf.read("e:/test.conf");
        conf.write(System.out);
    }
}
