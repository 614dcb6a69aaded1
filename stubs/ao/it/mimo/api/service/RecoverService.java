// SMS platform stand-in (not the real client library): a small in-process replacement of ao.it.mimo.api.
package ao.it.mimo.api.service;

import ao.it.mimo.api.constants.Language;
import ao.it.mimo.api.exception.MimoException;

/** Password recovery: a 6-digit code goes to the account's phone by SMS. */
public class RecoverService {

    public void sendVerificationCode(String phone, Language language) throws MimoException {
        PlatformState.call(true, s -> {
            String p = PlatformState.phone(phone);
            if (p == null || !s.accounts.containsKey(p)) {
                throw new MimoException("user not found");
            }
            s.sendCode(p, language, true);
            return null;
        });
    }

    public void changePassword(String phone, Integer code, String newPassword) throws MimoException {
        PlatformState.call(true, s -> {
            String p = PlatformState.phone(phone);
            if (p == null || !s.accounts.containsKey(p)) {
                throw new MimoException("user not found");
            }
            s.useCode(p, code);
            s.accounts.get(p).user.setPassword(PlatformState.md5(newPassword));
            return null;
        });
    }
}
