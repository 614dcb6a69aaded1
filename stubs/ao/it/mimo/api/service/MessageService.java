// SMS platform stand-in (not the real client library): a small in-process replacement of ao.it.mimo.api.
package ao.it.mimo.api.service;

import ao.it.mimo.api.domain.Contact;
import ao.it.mimo.api.domain.Message;
import ao.it.mimo.api.domain.Recipient;
import ao.it.mimo.api.exception.MimoException;
import ao.it.mimo.api.pagination.Page;
import ao.it.mimo.desktop.validator.MensagemValidator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * SMS of the logged-in account. Sending costs one credit per recipient per SMS part; delivering
 * prints the SMS on standard output. A scheduled message stays "Pendente" until its time.
 */
public class MessageService {

    private final String token;

    MessageService(String token) {
        this.token = token;
    }

    public void send(String sender, String text, Set<String> phones, Set<String> groups, Date when) throws MimoException {
        submit(sender, text, phones, groups, when);
    }

    public void send(String sender, String text, Set<String> phones, Set<String> groups) throws MimoException {
        submit(sender, text, phones, groups, null);
    }

    public void send(String sender, String text, Set<String> phones, Date when) throws MimoException {
        submit(sender, text, phones, null, when);
    }

    public void send(String sender, String text, Set<String> phones) throws MimoException {
        submit(sender, text, phones, null, null);
    }

    public void send(String sender, String text, Set<String> groups, boolean isGroups, Date when) throws MimoException {
        submit(sender, text, null, groups, when);
    }

    public void send(String sender, String text, Set<String> groups, boolean isGroups) throws MimoException {
        submit(sender, text, null, groups, null);
    }

    /** From the account's default sender id. */
    public void send(String text, String phone) throws MimoException {
        submit(null, text, Collections.singleton(phone), null, null);
    }

    private void submit(String sender, String text, Set<String> phones, Set<String> groups, Date when) throws MimoException {
        PlatformState.call(true, s -> {
            PlatformState.Account account = s.account(token);
            boolean binary = MensagemValidator.isBinary(text);
            int max = binary ? 670 : 1530;
            if (text.length() > max) {
                throw new MimoException("Message not sent. Exceeded the maximum allowed " + max + " characters");
            }
            if (when != null && when.before(new Date())) {
                throw new MimoException("invalid schedule");
            }
            String from = sender == null || sender.trim().isEmpty() ? account.defaultSender : sender;
            if (!account.senders.contains(from)) {
                throw new MimoException("invalid sender id");
            }
            Set<String> to = new LinkedHashSet<>();
            if (phones != null) {
                for (String phone : phones) {
                    if (PlatformState.phone(phone) != null) {
                        to.add(PlatformState.phone(phone));
                    }
                }
            }
            if (groups != null) {
                for (String name : groups) {
                    PlatformState.GroupEntry g = account.group(name);
                    for (Contact c : account.contacts) {
                        if (g != null && g.contactIds.contains(c.getId())) {
                            to.add("244" + c.getPhone());
                        }
                    }
                }
            }
            if (to.isEmpty()) {
                throw new MimoException("no recipients");
            }
            int n = text.length();
            int parts = binary ? (n <= 70 ? 1 : (n + 66) / 67) : (n <= 160 ? 1 : (n + 152) / 153);
            long cost = (long) parts * to.size();
            if (cost > account.credits) {
                throw new MimoException("insufficient balance");
            }
            account.credits -= cost;
            List<Recipient> recipients = new ArrayList<>();
            for (String phone : to) {
                recipients.add(new Recipient(phone, when == null ? PlatformState.DELIVERED : PlatformState.PENDING));
                if (when == null) {
                    PlatformState.sms(phone, from, text);
                }
            }
            account.messages.add(0, new Message(s.nextId(), from, text, new Date(), when, recipients));
            return null;
        });
    }

    public Page<Message> findAll(Long size, Long page) throws MimoException {
        return findAll(size, page, null);
    }

    /** Newest first; the filter is matched in the text, the sender and the recipients' phones. */
    public Page<Message> findAll(Long size, Long page, String filter) throws MimoException {
        return PlatformState.call(false, s -> {
            String f = filter == null ? "" : filter.trim().toLowerCase();
            List<Message> found = new ArrayList<>();
            for (Message m : s.account(token).messages) {
                boolean match = m.getText().toLowerCase().contains(f) || m.getSender().toLowerCase().contains(f);
                for (Recipient r : m.getRecipients()) {
                    match |= r.getPhone().contains(f);
                }
                if (match) {
                    found.add(m);
                }
            }
            return new Page<>(found, size, page);
        });
    }

    /** The message with its recipients and their statuses. */
    public Message findOne(Integer id) throws MimoException {
        return PlatformState.call(false, s -> {
            for (Message m : s.account(token).messages) {
                if (m.getId().equals(id)) {
                    return m;
                }
            }
            throw new MimoException("message not found");
        });
    }

    public void delete(List<Integer> ids) throws MimoException {
        PlatformState.call(true, s -> s.account(token).messages.removeIf(m -> ids.contains(m.getId())));
    }
}
