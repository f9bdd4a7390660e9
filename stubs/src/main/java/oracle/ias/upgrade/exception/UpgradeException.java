// Stand-in for the host program's upgrade exception: the host cannot be had here.
package oracle.ias.upgrade.exception;

public class UpgradeException extends Exception {

    public UpgradeException(String message) {
        super(message);
    }

    public UpgradeException(String message, Throwable cause) {
        super(message, cause);
    }
}
