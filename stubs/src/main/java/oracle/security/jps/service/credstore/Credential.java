// Stand-in for the credential store's credential: the credential store library cannot be had
// here. It holds one generic value.
package oracle.security.jps.service.credstore;

public class Credential {

    final Object value;

    Credential(Object value) {
        this.value = value;
    }
}
