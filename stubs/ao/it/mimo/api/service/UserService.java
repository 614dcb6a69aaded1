// SMS platform stand-in (not the real client library): a small in-process replacement of ao.it.mimo.api.
package ao.it.mimo.api.service;

import ao.it.mimo.api.domain.User;
import ao.it.mimo.api.exception.MimoException;
import java.util.Date;

/** The logged-in account's data. */
public class UserService {

    private final String token;

    UserService(String token) {
        this.token = token;
    }

    /** A fresh copy each time, with the credits. */
    public User getUser() throws MimoException {
        return PlatformState.call(false, s -> {
            PlatformState.Account account = s.account(token);
            User user = PlatformState.copy(account.user);
            user.setCredits(String.valueOf(account.credits));
            return user;
        });
    }

    public void updateName(String name) throws MimoException {
        PlatformState.call(true, s -> {
            s.account(token).user.setName(name);
            return null;
        });
    }

    public void updateBirthday(Date birthday) throws MimoException {
        PlatformState.call(true, s -> {
            s.account(token).user.setBirthday(birthday);
            return null;
        });
    }

    public void updateGender(String gender) throws MimoException {
        PlatformState.call(true, s -> {
            s.account(token).user.setGender(gender);
            return null;
        });
    }

    public void updateProvince(String province) throws MimoException {
        PlatformState.call(true, s -> {
            s.account(token).user.setProvince(province);
            return null;
        });
    }

    public void updateCity(String city) throws MimoException {
        PlatformState.call(true, s -> {
            s.account(token).user.setCity(city);
            return null;
        });
    }

    public void changePassword(String newPassword) throws MimoException {
        PlatformState.call(true, s -> {
            s.account(token).user.setPassword(PlatformState.md5(newPassword));
            return null;
        });
    }
}
