// SMS platform stand-in (not the real client library): a small in-process replacement of ao.it.mimo.api.
package ao.it.mimo.api.domain;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Message implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String sender;
    private String text;
    private Date recordDate;
    private Date schedule;
    private List<Recipient> recipients;

    public Message(Integer id, String sender, String text, Date recordDate, Date schedule, List<Recipient> recipients) {
        this.id = id;
        this.sender = sender;
        this.text = text;
        this.recordDate = recordDate;
        this.schedule = schedule;
        this.recipients = recipients;
    }

    public Integer getId() {
        return id;
    }

    public String getSender() {
        return sender;
    }

    public String getText() {
        return text;
    }

    public Date getRecordDate() {
        return recordDate;
    }

    /** When a scheduled message is due; null when it was sent at once. */
    public Date getSchedule() {
        return schedule;
    }

    public List<Recipient> getRecipients() {
        return recipients;
    }
}
