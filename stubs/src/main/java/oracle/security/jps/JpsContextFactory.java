// Stand-in for the security platform's context factory: the credential store library cannot be had
// here. The context is built from the configuration file named by the system property
// oracle.security.jps.config; its credential store is the file credentials.properties in the
// folder of that configuration file.
package oracle.security.jps;

import java.io.File;

import oracle.security.jps.service.credstore.CredentialStore;

public class JpsContextFactory {

    private static final String STORE_FILE_NAME = "credentials.properties";

    public static JpsContextFactory getContextFactory() throws JpsException {
        return new JpsContextFactory();
    }

    public JpsContext getContext() throws JpsException {
        String configPath = System.getProperty("oracle.security.jps.config");
        if (configPath == null || !new File(configPath).isFile()) {
            throw new JpsException("The JPS configuration file [" + configPath + "] does not exist");
        }
        File configFolder = new File(configPath).getAbsoluteFile().getParentFile();
        return new JpsContext(new CredentialStore(new File(configFolder, STORE_FILE_NAME)));
    }
}
