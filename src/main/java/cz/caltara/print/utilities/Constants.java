/*
 * Holds the base URL of the receipts print server.
 */
package cz.caltara.print.utilities;

public class Constants {
    public static final String UCTENKY_SERVER = "https://print.receipts.example";
}
