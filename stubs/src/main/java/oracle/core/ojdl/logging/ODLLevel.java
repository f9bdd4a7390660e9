// Stand-in for the host's logging levels: the real library cannot be had here.
package oracle.core.ojdl.logging;

import java.util.logging.Level;

public class ODLLevel extends Level {

    public static final ODLLevel INCIDENT_ERROR = new ODLLevel("INCIDENT_ERROR", 1100);
    public static final ODLLevel ERROR = new ODLLevel("ERROR", 1000);
    public static final ODLLevel WARNING = new ODLLevel("WARNING", 900);
    public static final ODLLevel INFO = new ODLLevel("INFO", 800);
    public static final ODLLevel TRACE = new ODLLevel("TRACE", 400);

    protected ODLLevel(String name, int value) {
        super(name, value);
    }
}
