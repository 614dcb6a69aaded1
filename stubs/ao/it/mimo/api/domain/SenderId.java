// SMS platform stand-in (not the real client library): a small in-process replacement of ao.it.mimo.api.
package ao.it.mimo.api.domain;

import java.io.Serializable;

/** A sender id of the account (pattern: the default one), or a request for one (status "pending"/"approved"). */
public class SenderId implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sender;
    private Boolean pattern;
    private String status;

    public SenderId(String sender, Boolean pattern, String status) {
        this.sender = sender;
        this.pattern = pattern;
        this.status = status;
    }

    public String getSender() {
        return sender;
    }

    public Boolean getPattern() {
        return pattern;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
