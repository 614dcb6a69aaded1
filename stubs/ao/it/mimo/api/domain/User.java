// SMS platform stand-in (not the real client library): a small in-process replacement of ao.it.mimo.api.
package ao.it.mimo.api.domain;

import ao.it.mimo.api.constants.AccountType;
import java.io.Serializable;
import java.util.Date;

public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String country;
    private String countryCode;
    private String phone;
    private String password;
    private String mail;
    private String type;
    private Date birthday;
    private String gender;
    private String province;
    private String city;
    private String credits;

    public User(String name, String country, String countryCode, String phone, String password, String mail, AccountType type) {
        this.name = name;
        this.country = country;
        this.countryCode = countryCode;
        this.phone = phone;
        this.password = password;
        this.mail = mail;
        this.type = type == null ? AccountType.INDIVIDUAL.name().toLowerCase() : type.name().toLowerCase();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /** The login name: the phone. */
    public String getUsername() {
        return phone;
    }

    /** As stored by the platform: the MD5 hex (BigInteger form) of the password. */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getMail() {
        return mail;
    }

    /** "individual" or "company". */
    public String getType() {
        return type;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday == null ? null : new Date(birthday.getTime());
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /** The credit balance as digits. */
    public String getCredits() {
        return credits;
    }

    public void setCredits(String credits) {
        this.credits = credits;
    }
}
