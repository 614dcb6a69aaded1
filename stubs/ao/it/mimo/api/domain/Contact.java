// SMS platform stand-in (not the real client library): a small in-process replacement of ao.it.mimo.api.
package ao.it.mimo.api.domain;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/** A contact of the account; phone holds the nine local digits, countryCode "244". Equal by phone. */
public class Contact implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    private String countryCode;
    private String phone;
    private List<String> groups;

    public Contact() {
    }

    public Contact(String name, String countryCode, String phone, List<String> groups) {
        this.name = name;
        this.countryCode = countryCode;
        this.phone = phone;
        this.groups = groups;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /** The names of the groups the contact belongs to. */
    public List<String> getGroups() {
        return groups;
    }

    public void setGroups(List<String> groups) {
        this.groups = groups;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Contact && Objects.equals(phone, ((Contact) o).phone);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(phone);
    }

    @Override
    public String toString() {
        return name + " [" + phone + "]";
    }
}
