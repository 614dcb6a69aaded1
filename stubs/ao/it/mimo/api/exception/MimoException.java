// SMS platform stand-in (not the real client library): a small in-process replacement of ao.it.mimo.api.
package ao.it.mimo.api.exception;

public class MimoException extends Exception {

    public MimoException(String message) {
        super(message == null ? "error" : message);
    }
}
