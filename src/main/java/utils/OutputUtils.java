/*
 * Writes tagged log lines to standard error, formatted as "[tag]<tab>text".
 */
package utils;

public class OutputUtils {
    public static void printLog(String log, String description) {
        System.err.println("[" + log + "]\t" + description);
    }
}
