// SMS platform stand-in (not the real client library): a small in-process replacement of ao.it.mimo.api.
package ao.it.mimo.api.service;

import ao.it.mimo.api.domain.Contact;
import ao.it.mimo.api.domain.Group;
import ao.it.mimo.api.exception.MimoException;
import ao.it.mimo.api.pagination.Page;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The logged-in account's groups of contacts; names match ignoring case. */
public class GroupService {

    private final String token;

    GroupService(String token) {
        this.token = token;
    }

    public Page<Group> findAll(boolean withTotals) throws MimoException {
        return findAll(0L, 0L, null, withTotals);
    }

    public Page<Group> findAll(Long size, Long page, boolean withTotals) throws MimoException {
        return findAll(size, page, null, withTotals);
    }

    /** Groups whose name contains the filter. */
    public Page<Group> findAll(Long size, Long page, String filter, boolean withTotals) throws MimoException {
        return PlatformState.call(false, s -> {
            PlatformState.Account account = s.account(token);
            String f = filter == null ? "" : filter.trim().toLowerCase();
            List<Group> found = new ArrayList<>();
            for (PlatformState.GroupEntry g : account.groups) {
                if (g.name.toLowerCase().contains(f)) {
                    found.add(account.view(g, false));
                }
            }
            return new Page<>(found, size, page);
        });
    }

    /** The group with its contacts; '+' stands for a space in the name. */
    public Group findOne(String name) throws MimoException {
        return PlatformState.call(false, s -> {
            PlatformState.Account account = s.account(token);
            PlatformState.GroupEntry g = account.group(name == null ? null : name.replace('+', ' '));
            if (g == null) {
                throw new MimoException("group not found");
            }
            return account.view(g, true);
        });
    }

    /** Creates the group and the contacts it carries. */
    public void add(Group group) throws MimoException {
        PlatformState.call(true, s -> {
            PlatformState.Account account = s.account(token);
            String name = checkName(account, group, null);
            PlatformState.GroupEntry g = new PlatformState.GroupEntry();
            g.id = s.nextId();
            g.name = name;
            account.groups.add(g);
            setMembers(s, account, g, group.getContacts());
            return null;
        });
    }

    /** Renames the group with the same id and replaces its members. */
    public void edit(Group group) throws MimoException {
        PlatformState.call(true, s -> {
            PlatformState.Account account = s.account(token);
            PlatformState.GroupEntry g = null;
            for (PlatformState.GroupEntry e : account.groups) {
                if (group.getId() != null && e.id == group.getId()) {
                    g = e;
                }
            }
            if (g == null) {
                throw new MimoException("group not found");
            }
            g.name = checkName(account, group, g);
            g.contactIds.clear();
            setMembers(s, account, g, group.getContacts());
            return null;
        });
    }

    public void delete(List<String> names) throws MimoException {
        PlatformState.call(true, s -> {
            PlatformState.Account account = s.account(token);
            for (String name : names) {
                account.groups.remove(account.group(name));
            }
            return null;
        });
    }

    public void addContactsToGoups(List<String> phones, List<String> names) throws MimoException {
        PlatformState.call(true, s -> {
            PlatformState.Account account = s.account(token);
            for (PlatformState.GroupEntry g : groups(account, names)) {
                for (String phone : phones) {
                    Contact c = account.contact(phone);
                    if (c != null && !g.contactIds.contains(c.getId())) {
                        g.contactIds.add(c.getId());
                    }
                }
            }
            return null;
        });
    }

    /** Adds the contacts of an Excel file (name, country code, phone) and puts them in the groups. */
    public void addContactsToGoups(File file, List<String> names) throws MimoException {
        PlatformState.call(true, s -> {
            PlatformState.Account account = s.account(token);
            List<PlatformState.GroupEntry> groups = groups(account, names);
            List<Contact> rows = PlatformState.excel(file);
            for (PlatformState.GroupEntry g : groups) {
                setMembers(s, account, g, rows);
            }
            return null;
        });
    }

    public void deleteContactsFromGroups(List<String> phones, List<String> names) throws MimoException {
        PlatformState.call(true, s -> {
            PlatformState.Account account = s.account(token);
            for (String name : names) {
                PlatformState.GroupEntry g = account.group(name);
                for (String phone : phones) {
                    Contact c = account.contact(phone);
                    if (g != null && c != null) {
                        g.contactIds.remove(c.getId());
                    }
                }
            }
            return null;
        });
    }

    private static String checkName(PlatformState.Account account, Group group, PlatformState.GroupEntry self) throws MimoException {
        String name = group.getName() == null ? "" : group.getName().trim();
        if (name.isEmpty()) {
            throw new MimoException("name is required");
        }
        PlatformState.GroupEntry other = account.group(name);
        if (other != null && other != self) {
            throw new MimoException("group already exist");
        }
        return name;
    }

    private static List<PlatformState.GroupEntry> groups(PlatformState.Account account, List<String> names) throws MimoException {
        List<PlatformState.GroupEntry> groups = new ArrayList<>();
        for (String name : names) {
            PlatformState.GroupEntry g = account.group(name);
            if (g == null) {
                throw new MimoException("group not found");
            }
            groups.add(g);
        }
        return groups;
    }

    /** Adds the contacts (created when missing; invalid phones skipped) to the group. */
    private static void setMembers(PlatformState s, PlatformState.Account account, PlatformState.GroupEntry g, List<Contact> contacts) {
        if (contacts == null) {
            return;
        }
        for (Contact contact : contacts) {
            Contact c = account.contactFor(s, contact.getName(), contact.getPhone());
            if (c != null && !g.contactIds.contains(c.getId())) {
                g.contactIds.add(c.getId());
            }
        }
    }
}
