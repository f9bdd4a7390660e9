// Stand-in for the credential store's credential factory: the credential store library cannot be
// had here.
package oracle.security.jps.service.credstore;

public class CredentialFactory {

    public static Credential newGenericCredential(Object value) {
        return new Credential(value);
    }
}
