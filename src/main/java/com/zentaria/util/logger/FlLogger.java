/*
 * Sends info messages, and severe messages with their cause, to one java.util.logging logger named
 * com.zentaria.
 */
package com.zentaria.util.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the library's messages through java.util.logging.
 */
public class FlLogger {

    /**
     * Both methods share this logger, so handlers and levels set on com.zentaria apply to every
     * message.
     */
    private static final Logger logger = Logger.getLogger("com.zentaria");

    private FlLogger() {   }

    public static void info(final String message) {
        logger.info(message);
    }

    public static void error(final String message, final Throwable cause) {
        logger.log(Level.SEVERE, message, cause);
    }
}
