// Stand-in for the host program's logging: the host cannot be had here. It hands out one
// java.util.logging logger; the start sends it to the log file that the response file names.
package oracle.ias.upgrade;

import java.util.logging.Logger;

public class LoggingManager {

    private static final Logger LOGGER = Logger.getLogger("oracle.ias.upgrade");

    public static Logger getLogger() {
        return LOGGER;
    }
}
