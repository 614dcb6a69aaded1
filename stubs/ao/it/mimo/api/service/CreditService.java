// SMS platform stand-in (not the real client library): a small in-process replacement of ao.it.mimo.api.
package ao.it.mimo.api.service;

import ao.it.mimo.api.domain.Credit;
import ao.it.mimo.api.exception.MimoException;
import ao.it.mimo.api.pagination.Page;
import java.util.Date;

/** Credits of the logged-in account. Operations: RECHARGE, TRANSFER_SENT, TRANSFER_RECEIVED. */
public class CreditService {

    private final String token;

    CreditService(String token) {
        this.token = token;
    }

    /** Billing stand-in: refuses every code while unpaid (PlatformState.billingPaid). */
    public void recharge(String code) throws MimoException {
        PlatformState.call(true, s -> {
            PlatformState.Account account = s.account(token);
            if (!PlatformState.billingPaid || code == null || !code.matches("\\d{14}") || s.usedVouchers.contains(code)) {
                throw new MimoException("invalid voucher");
            }
            s.usedVouchers.add(code);
            account.credits += PlatformState.VOUCHER_AMOUNT;
            account.operations.add(0, new Credit(new Date(), "RECHARGE", String.valueOf(PlatformState.VOUCHER_AMOUNT),
                    account.phone(), account.phone(), String.valueOf(account.credits)));
            return null;
        });
    }

    /** The balance as digits. */
    public String getCredits() throws MimoException {
        return PlatformState.call(false, s -> String.valueOf(s.account(token).credits));
    }

    public Credit transfer(int amount, String phone) throws MimoException {
        return PlatformState.call(true, s -> {
            PlatformState.Account account = s.account(token);
            String p = PlatformState.phone(phone);
            PlatformState.Account to = p == null ? null : s.accounts.get(p);
            if (to == null) {
                throw new MimoException("user not found");
            }
            if (amount <= 0) {
                throw new MimoException("balance must be greater than 0");
            }
            if (amount > account.credits) {
                throw new MimoException("balance must be at least " + amount);
            }
            Date now = new Date();
            account.credits -= amount;
            to.credits += amount;
            to.operations.add(0, new Credit(now, "TRANSFER_RECEIVED", String.valueOf(amount), account.phone(), p, String.valueOf(to.credits)));
            Credit sent = new Credit(now, "TRANSFER_SENT", String.valueOf(amount), account.phone(), p, String.valueOf(account.credits));
            account.operations.add(0, sent);
            return sent;
        });
    }

    /** The account's credit operations, newest first. */
    public Page<Credit> findAll(Long size, Long page) throws MimoException {
        return PlatformState.call(false, s -> new Page<>(s.account(token).operations, size, page));
    }
}
