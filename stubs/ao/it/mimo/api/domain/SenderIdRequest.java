// SMS platform stand-in (not the real client library): a small in-process replacement of ao.it.mimo.api.
package ao.it.mimo.api.domain;

import java.io.Serializable;

public class SenderIdRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sender;
    private String reason;

    public SenderIdRequest(String sender, String reason) {
        this.sender = sender;
        this.reason = reason;
    }

    public String getSender() {
        return sender;
    }

    public String getReason() {
        return reason;
    }
}
