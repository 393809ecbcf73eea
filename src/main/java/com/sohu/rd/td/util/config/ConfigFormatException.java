package com.sohu.rd.td.util.config;

import java.io.IOException;

/**
 * config file format error.
 */
public class ConfigFormatException extends IOException {

    /**
     * Subclass of IOException so format errors pass through the read methods, which only declare
     * IOException.
     */
    private static final long serialVersionUID = 1268048317348420409L;

    /**
     * constructor.
     */
    public ConfigFormatException() {
        super();
    }

    /**
     * constructor.
     *
     * @param str
     *            message
     */
    public ConfigFormatException(final String str) {
        super(str);
    }

}
