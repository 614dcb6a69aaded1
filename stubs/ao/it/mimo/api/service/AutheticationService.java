// SMS platform stand-in (not the real client library): a small in-process replacement of ao.it.mimo.api.
package ao.it.mimo.api.service;

import ao.it.mimo.api.exception.MimoException;
import java.util.UUID;

public class AutheticationService {

    /** Returns a new token for the account. */
    public String login(String phone, String password) throws MimoException {
        return PlatformState.call(true, s -> {
            String p = PlatformState.phone(phone);
            PlatformState.Account account = p == null ? null : s.accounts.get(p);
            if (account == null || password == null || !PlatformState.md5(password).equals(account.user.getPassword())) {
                throw new MimoException("invalid phone or password");
            }
            String token = UUID.randomUUID().toString();
            s.tokens.put(token, p);
            return token;
        });
    }

    public void logout(String token) throws MimoException {
        PlatformState.call(true, s -> s.tokens.remove(token));
    }
}
