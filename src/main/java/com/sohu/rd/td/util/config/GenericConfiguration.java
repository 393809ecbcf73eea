package com.sohu.rd.td.util.config;

import com.sohu.rd.td.util.Utility;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

/**
 * Configuration implementation, generic class.
 */
public class GenericConfiguration implements Configuration {

    /**
     * log.
     */
    private static transient Logger log = Logger
            .getLogger(GenericConfiguration.class);

    /**
     * setUp log.
     */
    static {
        // Every GenericConfiguration class load adds a console appender on stderr at level ALL;
        // loading it twice in one logger hierarchy would duplicate output.
        Appender a = new ConsoleAppender();
        Layout l = new SimpleLayout();
        ((ConsoleAppender) a).setLayout(l);
        ((ConsoleAppender) a).setWriter(new OutputStreamWriter(System.err));
        log.addAppender(a);
        log.setLevel(Level.ALL);
    }

    /**
     * a static table for creating All instance of value types of this
     * configuration.
     */
    static final Class[][] paramClasses = { { String.class },
            { boolean.class, Boolean.class }, { byte.class, Byte.class },
            { short.class, Short.class }, { int.class, Integer.class },
            { long.class, Long.class }, { double.class, Double.class },
            { float.class, Float.class }, { BigDecimal.class },
            { BigInteger.class }, { Date.class } };
    /**
     * static defination of array of value classes, it is generated from
     * {@code paramClasses}.
     */
    private static final Class[] paramClassArrays;
    /**
     * static defination of Constructor of value classes, it is generated from
     * {@code paramClasses}.
     */
    private static final Constructor[] paramClassConstructors;
    /**
     * static defination of Method of value classes, it is generated from {@code
     * paramClasses}.
     */
    private static final Method[] paramClassValueOfs;
    /**
     * setUp paramClassArrays, paramClassConstructors, paramClassValueOfs.
     */
    static {
        // Each row of paramClasses yields one slot in three parallel arrays; for a given row
        // exactly one of constructor or valueOf is filled, the other stays null.
        paramClassArrays = new Class[paramClasses.length];
        paramClassConstructors = new Constructor[paramClasses.length];
        paramClassValueOfs = new Method[paramClasses.length];
        for (int i = 0; i < paramClasses.length; i++) {
            paramClassArrays[i] = paramClasses[i][0];
            // Reference types such as BigDecimal or Date are built with their String constructor;
            // primitive types have no constructor, so the boxed class in column 1 supplies
            // valueOf(String).
            if (!paramClasses[i][0].isPrimitive()) {
                try {
                    paramClassConstructors[i] = paramClasses[i][0]
                                .getConstructor(String.class);
                } catch (NoSuchMethodException e) {
                    // A missing String constructor or valueOf means paramClasses holds a type that
                    // cannot be parsed from text, so class loading fails at once.
                    throw (AssertionError) new AssertionError().initCause(e);
                }
            } else {
                try {
                    paramClassValueOfs[i] = paramClasses[i][1].getMethod(
                                "valueOf", String.class);
                } catch (NoSuchMethodException e) {
                    throw (AssertionError) new AssertionError().initCause(e);
                }
            }
        }
    }

    // ///// config format definations /////

    /**
     * the separator characters in the config file path.
     */
    public static String pathSeparator = "\\/";
    /**
     * the bracket characters in the config file path.
     */
    public static String pathBracket = "[]";
    /**
     * the bracket characters asking a property.
     */
    public static String propertyBracket = "\"\"";
    /**
     * the tag defining the number format.
     */
    public static String numberTag = "dword:";
    /**
     * the assign character between a property and it's value.
     */
    public static String assignTag = "=";
    /**
     * the newline character, only one character is valid.
     */
    public static String newLineSeparator = "\n";
    /**
     * character or satrt of word indicate that this is a comment.
     */
    public static String commentTag1 = "//";
    /**
     * character or start of word indicate that this is a comment.
     */
    public static String commentTag2 = "#";

    /**
     * the top of the root section.
     */
    private Section root = null;

    /**
     * constructor.
     * will create a empty root
     */
    public GenericConfiguration() {
        clear();
    }

    /**
     * constructor.
     *
     * @param rootSection
     *            set a root section as the root
     */
    public GenericConfiguration(final Section rootSection) {
        root = rootSection;
        if (root == null) {
            clear();
        }
    }

    /**
     * generate a configuration, from a object.
     *
     * @param obj
     *            the object
     * @return the configuration
     */
    public static Configuration generateConfiguration(final Object obj) {
        Configuration configuration = new GenericConfiguration();
        Method[] m = obj.getClass().getMethods();
        for (int i = 0; i < m.length; i++) {
            // Names of three characters or fewer, such as "get" or "is", carry no property name
            // and are skipped.
            if (m[i].getName().length() <= 3) {
                continue;
            }
            if ((!m[i].getName().startsWith("get")) && (!m[i].getName().startsWith("is"))) {
                continue;
            }
            if (m[i].getParameterTypes().length != 0) {
                continue;
            }
            try {
                // "isX" drops two characters and "getX" drops three, then the first letter is
                // lowered, so getTimeOut becomes timeOut; getClass also qualifies and yields
                // property "class".
                String name =
                        m[i].getName().startsWith("is") ? 
                                Utility.toLowerCaseFirst(m[i].getName().substring(2)) :
                                Utility.toLowerCaseFirst(m[i].getName().substring(3));
                Object result = m[i].invoke(obj);
                // Null results are not stored, so they read back as absent rather than as the text
                // "null".
                if (result != null) {
                    configuration.getRootSecton().addProperty(name,
                            result.toString());
                }
            } catch (Exception e) {
                // One failing getter is logged and skipped; the rest of the object is still
                // exported.
                log.error("invoke error: ", e);
                continue;
            }
        }
        return configuration;
    }

    /**
     * generate a object.
     *
     * @param configuration
     *            the configuration
     * @param obj
     *            the object
     */
    public static void generateObject(final Configuration configuration,
            final Object obj) {
        List<Method> ml = Arrays.asList(obj.getClass().getMethods());
        for (Method m : ml) {
            if (m.getName().length() <= 3) {
                continue;
            }
            if (!m.getName().startsWith("set")) {
                continue;
            }
            if (m.getParameterTypes().length != 1) {
                continue;
            }
            // Only root section properties are read; nested sections are ignored. setFoo looks up
            // key "foo".
            String name = Utility.toLowerCaseFirst(m.getName().substring(3));
            String value = configuration.getRootSecton().getProperty(name);
            boolean isSet = false;
            try {
                // Matching is by exact parameter class, so a setter taking int matches only the
                // int row, not Integer.
                for (int i = 0; i < paramClasses.length; i++) {
                    Class paramClass = paramClassArrays[i];
                    if (m.getParameterTypes()[0].equals(paramClass)) {
                        try {
                            Object v = null;
                            // A null value reaching a String constructor or valueOf usually
                            // throws, ending up as a logged error and an unset property.
                            if (paramClassConstructors[i] != null) {
                                v = paramClassConstructors[i]
                                    .newInstance(value);
                            } else {
                                v = paramClassValueOfs[i].invoke(
                                            null, value);
                            }
                            // The first type that converts and invokes wins; on failure the loop
                            // moves to the next row, which rarely matches the same parameter type
                            // again.
                            m.invoke(obj, v);
                            isSet = true;
                            break;
                        } catch (IllegalArgumentException e) {
                            log.error("", e);
                            continue;
                        } catch (IllegalAccessException e) {
                            log.error("", e);
                            continue;
                        } catch (InvocationTargetException e) {
                            log.error("", e);
                            continue;
                        }
                    }
                }
            } catch (Exception e) {
                log.error("unknown error", e);
                continue;
            }
            // Setters whose parameter type is not in paramClasses, or whose conversion failed,
            // only log an error and are left unset.
            if (!isSet) {
                log.error(GenericConfiguration.class.getName()
                        + ": no such method " + obj.getClass().getName() + "."
                        + m.getName() + "(value).");
            }
        }
    }

    /**
     * open and read a configuration file.
     *
     * @param filename
     *            configuration file
     * @see Configuration#read(String)
     */
    public void read(final String filename) throws IOException {
        final File file = new File(filename);
        read(file);
    }

    /**
     * open and read a configuration file.
     *
     * @param file
     *            configuration file
     * @see Configuration#read(File)
     */
    public void read(final File file) throws IOException {
        // The stream is closed by read(InputStream) after a full parse, and here on a format error.
        InputStream fis = new FileInputStream(file);
        try {
            read(fis);
        } finally {
            fis.close();
        }
    }

    /**
     * open and read a configuration.
     *
     * @param in
     *            InputStream
     * @see Configuration#read(InputStream)
     */
    public void read(final InputStream in) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String line;
        String s;
        int lineno = 1;
        // Flag bits: 1 marks the current section as non-root, 2 a multi-line value pending, 4 a
        // hexadecimal "dword:" value pending.
        int f = 0;
        Section currentSection = root;
        String keyname = null;
        StringBuffer sb = new StringBuffer(32);
        while ((line = br.readLine()) != null) {
            s = line.trim();
            if (s.length() == 0) {
                lineno++;
                continue;
            }
            // A line starting with '[' sets the current section; text after ']' on the same line
            // is ignored. Paths are created if missing.
            if (s.startsWith(pathBracket.substring(0, 1))) {
                int end = s.indexOf(pathBracket.substring(1, 2));
                if (end < 0) {
                    throw new ConfigFormatException(
                            "config format error, path not finish, at "
                            + lineno + ":" + line);
                }
                String pathname = s.substring(1, end);
                currentSection = createPath(pathname);
                if (currentSection.getFather() != null) {
                    f |= 1;
                } else {
                    f &= (~1);
                }
                lineno++;
                continue;
            }
            if (s.startsWith(propertyBracket.substring(0, 1))) {
                int end1 = s.indexOf(propertyBracket.substring(1, 2), 1);
                // end1 below 2 covers both a missing closing quote (-1) and an empty key "" (1).
                if (end1 < 2) {
                    throw new ConfigFormatException(
                            "config format error, key is empty, at "
                            + lineno + ":" + line);
                }
                keyname = s.substring(1, end1);
                String ss = s.substring(end1 + 1).trim();
                int assign = ss.indexOf(assignTag);
                // The '=' must be the first non-blank character after the closing quote of the
                // key.
                if (assign != 0) {
                    throw new ConfigFormatException(
                            "config format error, can't find "
                            + assignTag + ", at " + lineno + ":" + line);
                }
                int comment1 = ss.indexOf(commentTag1);
                if (comment1 < 0) {
                    comment1 = ss.indexOf(commentTag2);
                }
                // A value with no opening quote is either a dword number or, when nothing else
                // follows, a multi-line value that starts on the next line.
                int start2 = ss.indexOf(propertyBracket.substring(0, 1), 1);
                if (start2 < 0) {
                    if (ss.substring(1).trim().length() > numberTag.length()
                            && ss.substring(1).trim()
                            .substring(0, numberTag.length())
                            .equalsIgnoreCase(numberTag)) {
                        start2 = ss.toLowerCase().indexOf(numberTag.toLowerCase());
                        f |= 4;
                    } else {
                        f |= 2;
                    }
                } else if (start2 > comment1 && comment1 >= 0) {
                    if (!ss.substring(1).trim().startsWith(commentTag1)
                            && !ss.substring(1).trim()
                            .startsWith(commentTag2)) {
                        throw new ConfigFormatException(
                                "config format error, unexpected char, at "
                                + lineno + ":" + line);
                    }
                    f |= 2;
                }
                if ((f & (2)) == 0) {
                    if ((f & (4)) == 0) {
                        // lastIndexOf lets a quoted value contain quote characters; for "k" =
                        // "a"b" the value is a"b.
                        int end2 = ss.lastIndexOf(propertyBracket.substring(1,
                                2));
                        if (end2 < 0) {
                            throw new ConfigFormatException(
                                    "config format error, value not finish, at "
                                    + lineno + ":" + line);
                        }
                        String tss = ss.substring(end2 + 1).trim();
                        if (tss.length() <= 0 || tss.startsWith(commentTag1)
                                || tss.startsWith(commentTag2)) {
                            String value = ss.substring(start2 + 1, end2);
                            // Keys must be unique per section; getProperty(key, false) looks
                            // only in this section.
                            if (currentSection.getProperty(keyname, false) != null) {
                                throw new ConfigFormatException(
                                        "config format error, duplicate key ["
                                        + keyname + "], at " + lineno + ":"
                                        + line);
                            }
                            currentSection.addProperty(keyname, value);
                        } else {
                            throw new ConfigFormatException(
                                    "config format error, unexpected char after value, at "
                                    + lineno + ":" + line);
                        }
                    } else {
                        // The hex number ends at the first space or tab, or at end of line. The
                        // tag is found in any case, as the check above accepts it.
                        int end2 = ss.indexOf(" ", start2);
                        if (end2 < 0) {
                            end2 = ss.indexOf("\t", start2);
                        }
                        if (end2 < 0) {
                            end2 = ss.length();
                        }
                        String value = ss.substring(start2 + numberTag.length(),
                                end2);
                        try {
                            // Stored as decimal text, so "dword:ff" becomes "255"; hex that
                            // overflows a signed long fails as a format error.
                            Long ll = Long.valueOf(value, 16);
                            value = ll.toString();
                        } catch (Exception e) {
                            throw new ConfigFormatException(
                                    "config format error, number [" + value
                                    + "], at " + lineno + ":" + line);
                        }
                        if (currentSection.getProperty(keyname, false) != null) {
                            throw new ConfigFormatException(
                                    "config format error, duplicate key ["
                                    + keyname + "], at " + lineno + ":" + line);
                        }
                        currentSection.addProperty(keyname, value);
                        f &= (~4);
                    }
                } else {
                    // multi-line value, read character by character until a
                    // blank line (UNIX or windows line ends)
                    lineno++;
                    sb.setLength(0);
                    char c;
                    while (true) {
                        // Reading raw characters bypasses readLine, so the lines of the value are
                        // consumed here and never reach the outer loop.
                        int i = br.read();
                        if (i == -1) {
                            throw new EOFException(
                                    "config format error, unexpected EOF, at "
                                    + lineno + ":" + line);
                        }
                        c = (char) i;
                        sb.append(c);
                        boolean b = false;
                        // A blank line ends the value; both "\n\n" and "\r\n\r\n" are stripped. A
                        // final value needs this terminator, else EOFException.
                        if (sb.indexOf("\n\n", sb.length() - 2) >= 0) {
                            b = true;
                            sb.delete(sb.length() - 2, sb.length());
                        } else if (sb
                                .indexOf("\r\n\r\n", sb.length() - 4) >= 0) {
                            b = true;
                            sb.delete(sb.length() - 4, sb.length());
                        }
                        if (b) {
                            break;
                        }
                    }
                    if (currentSection.getProperty(keyname, false) != null) {
                        throw new ConfigFormatException(
                                "config format error, duplicate key ["
                                + keyname + "], at " + lineno + ":" + line);
                    }
                    // The literal two characters backslash-n inside the value turn into real
                    // newlines.
                    currentSection.addProperty(keyname,
                            sb.toString().replaceAll("\\\\n", "\n"));
                    f &= (~2);
                }
                lineno++;
                continue;
            }
            if (s.startsWith(commentTag1) || s.startsWith(commentTag2)) {
                lineno++;
                continue;
            }
            throw new ConfigFormatException(
                    "config format error at " + lineno + ":" + line);
        }
        // Reached only after a successful parse; this also closes the caller's stream.
        br.close();
    }

    /**
     * create and write a configuration.
     *
     * @param filename
     *            configuration file
     *
     * @throws IOException
     *             cannot open the file
     */
    public void write(final String filename) throws IOException {
        final File file = new File(filename);
        write(file);
    }

    /**
     * create and write the specified file with the user's configuration.
     *
     * @throws IOException
     *             error occurs
     * @see Configuration#write(File)
     */
    public void write(final File file) throws IOException {
        OutputStream os = new FileOutputStream(file);
        // On a write exception the file stream is not closed.
        write(os);
        os.close();
    }

    /**
     * write to a stream.
     *
     * @param out
     *            output stream
     */
    public void write(final OutputStream out) throws IOException {
        // The PrintStream is not flushed or closed here; writes reach out directly because
        // PrintStream does not buffer itself.
        PrintStream ps = new PrintStream(out);
        ps.println();
        root.export(ps, "");
    }

    /**
     * clear all configurations.
     *
     * @see Configuration#clear()
     */
    public void clear() {
        // The root has an empty name and no father, which read uses to tell the root from nested
        // sections.
        root = new Section("", null);
    }

    /**
     * get the root section.
     *
     * @return the root section
     */
    public Section getRootSecton() {
        return root;
    }

    /**
     * the path of a property is like a \section\name\property.
     *
     * @param path
     *            path of the name of the section
     * @return section
     */
    public Section getPath(final String path) {
        Section ret = null;
        String p = path;
        // Every alternative separator is mapped to the first, so "a/b" and "a\\b" both work.
        for (int i = 1; i < pathSeparator.length(); i++) {
            p = p.replace(pathSeparator.charAt(i), pathSeparator.charAt(0));
        }
        // The split regex doubles the first separator to escape a backslash; for "/" it becomes
        // "//", a literal match.
        String[] sa = p.split(pathSeparator.substring(0, 1)
                + pathSeparator.substring(0, 1));
        ret = root;
        for (int i = 0; i < sa.length; i++) {
            // Empty pieces from leading, trailing or repeated separators are skipped, so
            // "\\a\\\\b\\" means a then b.
            if ("".equals(sa[i])) {
                continue;
            }
            ret = ret.getChild(sa[i]);
            if (ret == null) {
                break;
            }
        }
        // Returns null if any step is missing; an empty path gives the root.
        return ret;
    }

    /**
     * get the section, which with a path, if no such section, create it.
     *
     * @param path
     *            path of the name of a section
     * @return the section
     */
    protected Section createPath(final String path) {
        Section s = null;
        String p = path;
        for (int i = 1; i < pathSeparator.length(); i++) {
            p = p.replace(pathSeparator.charAt(i), pathSeparator.charAt(0));
        }
        String[] sa = p.split(pathSeparator.substring(0, 1)
                + pathSeparator.substring(0, 1));
        Section cf = root;
        for (int i = 0; i < sa.length; i++) {
            if ("".equals(sa[i])) {
                continue;
            }
            s = cf.getChild(sa[i]);
            if (s == null) {
                s = cf.createChild(sa[i]);
            }
            cf = s;
        }
        return cf;
    }

    /**
     * get property, need a complete path.
     *
     * @param path
     *            path of the section of the property
     * @param key
     *            the name of a property
     * @return the value of the property
     */
    public String getProperty(final String path, final String key) {
        Section cf = getPath(path);
        if (cf == null) {
            return null;
        } else {
            return cf.getProperty(key);
        }
    }

    /**
     * the configuration of this configuration.
     *
     * @return string format configuration
     */
    public String toString() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            write(baos);
        } catch (IOException e) {
            log.error("write configuration to byte array output stream error",
                    e);
            // A write error yields null rather than a string; bytes are decoded with the platform
            // charset.
            return null;
        }
        String b = new String(baos.toByteArray());
        return b;
    }
}
