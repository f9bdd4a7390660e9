// Stand-in for the host program's progress monitor: the host cannot be had here. It reports on
// standard output.
package oracle.ias.upgrade;

public class UpgradeProgress {

    public void processingConfigDoc(String name) {
        System.out.println("Processing " + name);
    }
}
