// SMS platform stand-in (not the real client library): a small in-process replacement of ao.it.mimo.api.
package ao.it.mimo.api.service;

import ao.it.mimo.api.constants.Language;
import ao.it.mimo.api.domain.User;
import ao.it.mimo.api.exception.MimoException;

/** Registration: a 6-digit code goes to the phone by SMS, then the account is created with it. */
public class AccountService {

    public boolean existByPhone(String phone) throws MimoException {
        return PlatformState.call(false, s -> s.accounts.containsKey(PlatformState.phone(phone)));
    }

    public void sendOtpCode(String phone, Language language) throws MimoException {
        PlatformState.call(true, s -> {
            s.sendCode(PlatformState.validPhone(phone), language, false);
            return null;
        });
    }

    public void create(User user, Integer code) throws MimoException {
        PlatformState.call(true, s -> {
            String phone = PlatformState.validPhone(user.getPhone());
            if (s.accounts.containsKey(phone)) {
                throw new MimoException("user already exist");
            }
            s.useCode(phone, code);
            PlatformState.Account account = new PlatformState.Account();
            account.user = PlatformState.copy(user);
            account.user.setPhone(phone);
            account.user.setPassword(PlatformState.md5(user.getPassword()));
            account.senders.add(PlatformState.SHARED_SENDER);
            s.accounts.put(phone, account);
            return null;
        });
    }
}
