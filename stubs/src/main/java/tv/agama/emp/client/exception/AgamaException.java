/*
 * Stand-in for the analytics (QoE) client library's checked exception, which no registry serves: raised
 * when the client cannot be set up from its configuration.
 */
package tv.agama.emp.client.exception;

public class AgamaException extends Exception {

    public AgamaException(String message) {
        super(message);
    }
}
