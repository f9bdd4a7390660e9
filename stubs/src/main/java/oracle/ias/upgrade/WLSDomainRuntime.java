// Stand-in for the host program's view of the application server domain: the host cannot be had
// here. The domain folder comes from the response file (DOMAIN_ROOT_DIR).
package oracle.ias.upgrade;

public class WLSDomainRuntime {

    private final String domainRootDir;

    WLSDomainRuntime(String domainRootDir) {
        this.domainRootDir = domainRootDir;
    }

    public String getDomainRootDir() {
        return domainRootDir;
    }
}
