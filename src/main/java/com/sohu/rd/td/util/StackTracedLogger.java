/*
 * Wraps a log4j Logger so every message is prefixed with the class, method and line of the code
 * that called it. Each level method hands its message to reBuildString, which throws and catches
 * an exception to read the current stack trace, then passes the built string and any Throwable to
 * the Logger method of the same level.
 */
package com.sohu.rd.td.util;

import org.apache.log4j.Logger;

public class StackTracedLogger
{
    private Logger log = null;

    private String reBuildString(Object object)
    {
        // A null message object throws NullPointerException here, before anything is logged.
        String msg = object.toString();
        String className = null;
        String methodName = null;
        String lineNo = null;

        try {
            throw new Exception();
        } catch (Exception ex) {
            // Index 2 is the frame that called the public log method: index 0 is reBuildString
            // itself and index 1 the log method. A caller that adds another wrapper layer would
            // record the wrong frame.
            className = ex.getStackTrace()[2].getClassName();
            methodName = ex.getStackTrace()[2].getMethodName();
            lineNo = Integer.toString(ex.getStackTrace()[2].getLineNumber());
            // Capacity is the summed part lengths plus room for the separators, so the buffer does
            // not grow while appending.
            StringBuffer strbuf = new StringBuffer(className.length()+methodName.length()+lineNo.length()+msg.length()+100);
            strbuf.append(className).append("::");
            strbuf.append(methodName).append("(").append(")");
            strbuf.append("#");
            strbuf.append(lineNo).append(" ");
            strbuf.append(msg);
            return strbuf.toString();
        }
    }

    public void debug(Object obj, Throwable t)
    {
        log.debug(reBuildString(obj), t);
    }

    public void debug(Object obj)
    {
        log.debug(reBuildString(obj));
    }

    public void error(Object obj, Throwable t)
    {
        log.error(reBuildString(obj), t);
    }

    public void error(Object obj)
    {
        log.error(reBuildString(obj));
    }

    public void fatal(Object obj, Throwable t)
    {
        log.fatal(reBuildString(obj), t);
    }

    public void fatal(Object obj)
    {
        log.fatal(reBuildString(obj));
    }

    public void info(Object obj, Throwable t)
    {
        log.info(reBuildString(obj), t);
    }

    public void info(Object obj)
    {
        log.info(reBuildString(obj));
    }

    public void warn(Object obj, Throwable t)
    {
        log.warn(reBuildString(obj), t);
    }

    public void warn(Object obj)
    {
        log.warn(reBuildString(obj));
    }

    public StackTracedLogger(Logger log)
    {
        this.log = log;
    }
}
