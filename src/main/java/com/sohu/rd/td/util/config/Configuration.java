package com.sohu.rd.td.util.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * configuration.
 */
public interface Configuration {

    /**
     * open and read a configuration.
     *
     * @param filename
     *            configuration file
     *
     * @throws IOException
     *             cannot open the file
     * @throws ConfigFormatException
     *             format error
     */
    public void read(final String filename) throws IOException;

    /**
     * open and read a configuration.
     *
     * @param file
     *            configuration file
     *
     * @throws IOException
     *             cannot open the file
     * @throws ConfigFormatException
     *             format error
     */
    public void read(final File file) throws IOException;

    /**
     * read from a {@code InputStream}.
     *
     * @param in
     *            InputStream
     *
     * @throws IOException
     *             error occurs
     * @throws ConfigFormatException
     *             format error
     */
    public void read(final InputStream in) throws IOException;

    /**
     * create and write a configuration.
     *
     * @param filename
     *            configuration file
     *
     * @throws IOException
     *             cannot open the file
     */
    public void write(final String filename) throws IOException;

    /**
     * create and write a configuration.
     *
     * @param file
     *            configuration file
     *
     * @throws IOException
     *             cannot open the file
     */
    public void write(final File file) throws IOException;

    /**
     * write to a OutputStream.
     *
     * @param out
     *            OutputStream
     * @throws IOException
     *             error occurs
     */

    public void write(final OutputStream out) throws IOException;

    /**
     * clear all configurations.
     */
    public void clear();

    /**
     * get the root section.
     *
     * @return the root section
     */
    public Section getRootSecton();

}
