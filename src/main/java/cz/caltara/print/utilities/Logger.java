/*
 * Sends a message and throwable at SEVERE level to the java.util.logging logger named "Print".
 */
package cz.caltara.print.utilities;

import java.util.logging.Level;

public class Logger {
    public static void log(String message, Throwable exception) {
        java.util.logging.Logger.getLogger("Print").log(Level.SEVERE, message, exception);
    }
}
