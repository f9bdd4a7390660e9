// Stand-in for the credential store: the credential store library cannot be had here. The
// credentials are kept in a plain properties file, one line <map>/<key>=<value>; the file is read
// when the store is made and written by store().
package oracle.security.jps.service.credstore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import oracle.security.jps.JpsException;

public class CredentialStore {

    private final File file;
    private final Properties credentials = new Properties();

    public CredentialStore(File file) throws JpsException {
        this.file = file;
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                credentials.load(in);
            } catch (IOException e) {
                throw new JpsException("Cannot read the credential store [" + file + "]", e);
            }
        }
    }

    public boolean containsCredential(String mapName, String key) {
        return credentials.containsKey(mapName + "/" + key);
    }

    public void setCredential(String mapName, String key, Credential credential) {
        credentials.setProperty(mapName + "/" + key, String.valueOf(credential.value));
    }

    public void store() throws JpsException {
        try (OutputStream out = new FileOutputStream(file)) {
            credentials.store(out, "Credential store");
        } catch (IOException e) {
            throw new JpsException("Cannot write the credential store [" + file + "]", e);
        }
    }
}
