// Stand-in for the security platform's context: the credential store library cannot be had here.
// Its one service is the credential store.
package oracle.security.jps;

import oracle.security.jps.service.credstore.CredentialStore;

public class JpsContext {

    private final CredentialStore credentialStore;

    JpsContext(CredentialStore credentialStore) {
        this.credentialStore = credentialStore;
    }

    public Object getServiceInstance(Class<?> serviceType) throws JpsException {
        if (!serviceType.isInstance(credentialStore)) {
            throw new JpsException("No service of type " + serviceType.getName());
        }
        return credentialStore;
    }
}
