/*
 * Thin wrapper over java.util.logging that formats messages with String.format; the shared
 * instance logs under the name "search".
 */
package com.obrilor.search.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogHelper
{
    public static final LogHelper log = new LogHelper("search");
    private final Logger logger;

    public LogHelper(String name)
    {
        logger = Logger.getLogger(name);
    }

    public void info(String format, Object... args)
    {
        logger.info(String.format(format, args));
    }

    public void debug(String format, Object... args)
    {
        // Checks the level first, so the message is only formatted when FINE output is enabled.
        if (logger.isLoggable(Level.FINE))
            logger.fine(String.format(format, args));
    }

    public void error(Throwable e, String format, Object... args)
    {
        logger.log(Level.SEVERE, String.format(format, args), e);
    }
}
