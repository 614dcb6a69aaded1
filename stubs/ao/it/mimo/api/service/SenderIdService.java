// SMS platform stand-in (not the real client library): a small in-process replacement of ao.it.mimo.api.
package ao.it.mimo.api.service;

import ao.it.mimo.api.domain.SenderId;
import ao.it.mimo.api.domain.SenderIdRequest;
import ao.it.mimo.api.exception.MimoException;
import ao.it.mimo.api.pagination.Page;
import java.util.ArrayList;
import java.util.List;

/**
 * The logged-in account's sender ids: the shared "MIMO" plus the approved requests. Approval is
 * the platform staff's work and is not rebuilt (see PlatformState.approveSenderIdRequest).
 */
public class SenderIdService {

    private final String token;

    SenderIdService(String token) {
        this.token = token;
    }

    /** The usable sender ids; pattern is true for the default one. */
    public Page<SenderId> findAll() throws MimoException {
        return PlatformState.call(false, s -> {
            PlatformState.Account account = s.account(token);
            List<SenderId> senders = new ArrayList<>();
            for (String sender : account.senders) {
                senders.add(new SenderId(sender, sender.equals(account.defaultSender), "approved"));
            }
            return new Page<>(senders);
        });
    }

    /** The requests, with status "pending" until approved. */
    public Page<SenderId> findAllRequested() throws MimoException {
        return PlatformState.call(false, s -> new Page<>(s.account(token).requests));
    }

    public void setDefault(String sender) throws MimoException {
        PlatformState.call(true, s -> {
            PlatformState.Account account = s.account(token);
            if (!account.senders.contains(sender)) {
                throw new MimoException("sender id not found");
            }
            account.defaultSender = sender;
            return null;
        });
    }

    public void request(SenderIdRequest request) throws MimoException {
        PlatformState.call(true, s -> s.account(token).requests.add(new SenderId(request.getSender(), false, "pending")));
    }

    /** Removes these sender ids and requests (the shared "MIMO" stays). */
    public void delete(List<?> senders) throws MimoException {
        PlatformState.call(true, s -> {
            PlatformState.Account account = s.account(token);
            for (Object o : senders) {
                String sender = String.valueOf(o);
                if (!sender.equals(PlatformState.SHARED_SENDER)) {
                    account.senders.remove(sender);
                }
                account.requests.removeIf(r -> r.getSender().equals(sender));
            }
            if (!account.senders.contains(account.defaultSender)) {
                account.defaultSender = PlatformState.SHARED_SENDER;
            }
            return null;
        });
    }
}
