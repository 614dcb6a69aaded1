// SMS platform stand-in (not the real client library): a small in-process replacement of ao.it.mimo.api.
package ao.it.mimo.api.service;

import ao.it.mimo.api.domain.Contact;
import ao.it.mimo.api.exception.MimoException;
import ao.it.mimo.api.pagination.Page;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The logged-in account's contacts (phone: nine digits, country code 244). */
public class ContactService {

    private final String token;

    ContactService(String token) {
        this.token = token;
    }

    public Page<Contact> findAll() throws MimoException {
        return findAll(0L, 0L, null);
    }

    /** Size 0 means all contacts. */
    public Page<Contact> findAll(Long size, Long page) throws MimoException {
        return findAll(size, page, null);
    }

    /** Contacts whose name or phone contains the filter. */
    public Page<Contact> findAll(Long size, Long page, String filter) throws MimoException {
        return PlatformState.call(false, s -> {
            PlatformState.Account account = s.account(token);
            String f = filter == null ? "" : filter.trim().toLowerCase();
            List<Contact> found = new ArrayList<>();
            for (Contact c : account.contacts) {
                if (String.valueOf(c.getName()).toLowerCase().contains(f) || (c.getCountryCode() + c.getPhone()).contains(f)) {
                    found.add(account.view(c));
                }
            }
            return new Page<>(found, size, page);
        });
    }

    public void add(Contact contact) throws MimoException {
        PlatformState.call(true, s -> {
            PlatformState.Account account = s.account(token);
            String phone = PlatformState.validPhone(contact.getPhone());
            if (account.contact(phone) != null) {
                throw new MimoException("contact already exist");
            }
            account.contactFor(s, contact.getName(), phone);
            return null;
        });
    }

    /** Changes the name and phone of the contact with the same id. */
    public void update(Contact contact) throws MimoException {
        PlatformState.call(true, s -> {
            PlatformState.Account account = s.account(token);
            String phone = PlatformState.validPhone(contact.getPhone());
            Contact stored = null;
            for (Contact c : account.contacts) {
                if (c.getId().equals(contact.getId())) {
                    stored = c;
                }
            }
            if (stored == null) {
                throw new MimoException("contact not found");
            }
            Contact other = account.contact(phone);
            if (other != null && other != stored) {
                throw new MimoException("contact already exist");
            }
            stored.setName(contact.getName());
            stored.setPhone(phone.substring(3));
            return null;
        });
    }

    public void delete(List<String> phones) throws MimoException {
        PlatformState.call(true, s -> {
            PlatformState.Account account = s.account(token);
            for (String phone : phones) {
                Contact c = account.contact(phone);
                if (c != null) {
                    account.contacts.remove(c);
                    account.groups.forEach(g -> g.contactIds.remove(c.getId()));
                }
            }
            return null;
        });
    }

    /** Adds the contacts of an Excel file (name, country code, phone); rows with an invalid phone are skipped. */
    public void addByExcelFile(File file) throws MimoException {
        PlatformState.call(true, s -> {
            PlatformState.Account account = s.account(token);
            for (Contact row : PlatformState.excel(file)) {
                account.contactFor(s, row.getName(), row.getPhone());
            }
            return null;
        });
    }
}
