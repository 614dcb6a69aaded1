// SMS platform stand-in (not the real client library): a small in-process replacement of ao.it.mimo.api.
package ao.it.mimo.api.service;

import ao.it.mimo.api.constants.Language;
import ao.it.mimo.api.domain.Contact;
import ao.it.mimo.api.domain.Credit;
import ao.it.mimo.api.domain.Group;
import ao.it.mimo.api.domain.Message;
import ao.it.mimo.api.domain.Note;
import ao.it.mimo.api.domain.Recipient;
import ao.it.mimo.api.domain.SenderId;
import ao.it.mimo.api.domain.User;
import ao.it.mimo.api.exception.MimoException;
import ao.it.mimo.desktop.file.ExcelUtil;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The platform stand-in's state: every account with its data, the login tokens, the codes sent by
 * SMS and the used vouchers. One instance for all services, loaded from the data file (system
 * property mimo.platform.file, default mimo-platform.dat in the working directory) at first use
 * and saved after each change. Every service call runs through {@link #call} under one lock.
 */
public class PlatformState implements Serializable {

    private static final long serialVersionUID = 1L;

    static final String SHARED_SENDER = "MIMO";
    static final String DELIVERED = "Mensagem entregue ao destinatário";
    static final String PENDING = "Pendente";
    static final long VOUCHER_AMOUNT = 1000;

    /** Billing seam: vouchers are refused while unpaid. Only test code sets it. */
    static boolean billingPaid = false;

    private static PlatformState instance;
    private static final SecureRandom RANDOM = new SecureRandom();

    final Map<String, Account> accounts = new HashMap<>();
    /** token -> account phone */
    final Map<String, String> tokens = new HashMap<>();
    /** phone -> last OTP/recovery code sent to it */
    final Map<String, Integer> codes = new HashMap<>();
    final Set<String> usedVouchers = new HashSet<>();
    private int lastId;

    static class Account implements Serializable {

        private static final long serialVersionUID = 1L;
        User user;
        long credits;
        final List<Contact> contacts = new ArrayList<>();
        final List<GroupEntry> groups = new ArrayList<>();
        final List<Note> notes = new ArrayList<>();
        /** newest first */
        final List<Message> messages = new ArrayList<>();
        /** usable sender ids */
        final List<String> senders = new ArrayList<>();
        String defaultSender = SHARED_SENDER;
        final List<SenderId> requests = new ArrayList<>();
        /** credit operations, newest first */
        final List<Credit> operations = new ArrayList<>();

        String phone() {
            return user.getPhone();
        }

        /** The contact with this phone (any accepted form), or null. */
        Contact contact(String anyPhone) {
            String p = PlatformState.phone(anyPhone);
            for (Contact c : contacts) {
                if (("244" + c.getPhone()).equals(p)) {
                    return c;
                }
            }
            return null;
        }

        /** The contact with this phone, created with the name if missing; null for an invalid phone. */
        Contact contactFor(PlatformState state, String name, String anyPhone) {
            String p = PlatformState.phone(anyPhone);
            if (p == null) {
                return null;
            }
            Contact c = contact(p);
            if (c == null) {
                c = new Contact(name, "244", p.substring(3), null);
                c.setId(state.nextId());
                contacts.add(c);
            }
            return c;
        }

        /** The group with this name, ignoring case, or null. */
        GroupEntry group(String name) {
            for (GroupEntry g : groups) {
                if (g.name.equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return g;
                }
            }
            return null;
        }

        /** The contact as the services give it: with the names of its groups. */
        Contact view(Contact c) {
            Contact view = new Contact(c.getName(), c.getCountryCode(), c.getPhone(), new ArrayList<>());
            view.setId(c.getId());
            for (GroupEntry g : groups) {
                if (g.contactIds.contains(c.getId())) {
                    view.getGroups().add(g.name);
                }
            }
            return view;
        }

        Group view(GroupEntry g, boolean withContacts) {
            Group group = new Group(g.name);
            group.setId(g.id);
            group.setTotalContacts(g.contactIds.size());
            if (withContacts) {
                group.setContacts(new ArrayList<>());
                for (Contact c : contacts) {
                    if (g.contactIds.contains(c.getId())) {
                        group.addContact(view(c));
                    }
                }
            }
            return group;
        }
    }

    /** The rows of an Excel file (name, country code, phone), read as the desktop's ExcelUtil reads them. */
    static List<Contact> excel(File file) throws MimoException {
        List<Contact> rows;
        try {
            rows = new ExcelUtil().carregarContactos(file);
        } catch (RuntimeException e) {
            rows = null;
        }
        if (rows == null) {
            throw new MimoException("invalid file");
        }
        return rows;
    }

    static class GroupEntry implements Serializable {

        private static final long serialVersionUID = 1L;
        int id;
        String name;
        final List<Integer> contactIds = new ArrayList<>();
    }

    interface Action<T> {

        T apply(PlatformState state) throws MimoException;
    }

    /** Runs one service call on the state; saves it when the call changed it; returns a copy of the result. */
    static synchronized <T> T call(boolean change, Action<T> action) throws MimoException {
        PlatformState state = get();
        if (state.deliverDue()) {
            state.save();
        }
        T result = action.apply(state);
        if (change) {
            state.save();
        }
        return copy(result);
    }

    private static PlatformState get() {
        if (instance == null) {
            File file = file();
            if (file.exists()) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                    instance = (PlatformState) in.readObject();
                } catch (IOException | ClassNotFoundException | ClassCastException e) {
                    System.err.println("mimo platform: cannot read " + file + ", starting empty: " + e);
                }
            }
            if (instance == null) {
                instance = new PlatformState();
            }
        }
        return instance;
    }

    private static File file() {
        return new File(System.getProperty("mimo.platform.file", "mimo-platform.dat"));
    }

    private void save() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file()))) {
            out.writeObject(this);
        } catch (IOException e) {
            System.err.println("mimo platform: cannot save " + file() + ": " + e);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T copy(T object) {
        if (object == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(object);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (T) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    int nextId() {
        return ++lastId;
    }

    /** "244" + nine digits for 9XXXXXXXX, 244..., +244... and 00244...; null for anything else. */
    static String phone(String any) {
        if (any == null) {
            return null;
        }
        String p = any.trim();
        if (p.startsWith("+")) {
            p = p.substring(1);
        } else if (p.startsWith("00")) {
            p = p.substring(2);
        }
        if (p.matches("9\\d{8}")) {
            return "244" + p;
        }
        return p.matches("2449\\d{8}") ? p : null;
    }

    static String validPhone(String any) throws MimoException {
        String p = phone(any);
        if (p == null) {
            throw new MimoException("invalid phone number");
        }
        return p;
    }

    /** The account the token was given to; fails for an unknown or logged-out token. */
    Account account(String token) throws MimoException {
        String phone = token == null ? null : tokens.get(token);
        if (phone == null || !accounts.containsKey(phone)) {
            throw new MimoException("invalid token");
        }
        return accounts.get(phone);
    }

    static String md5(String password) {
        try {
            return new BigInteger(1, MessageDigest.getInstance("MD5").digest(password.getBytes())).toString(16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static void sms(String phone, String sender, String text) {
        System.out.println("SMS to " + phone + " from " + sender + ": " + text);
    }

    /** Sends a new 6-digit code to the phone by SMS and keeps it until it is used. */
    void sendCode(String phone, Language language, boolean recovery) {
        int code = 100000 + RANDOM.nextInt(900000);
        codes.put(phone, code);
        String text;
        if (language == Language.EN) {
            text = recovery ? "Your MIMO password recovery code is " : "Your MIMO confirmation code is ";
        } else if (language == Language.FR) {
            text = recovery ? "Votre code de récupération du mot de passe MIMO est " : "Votre code de confirmation MIMO est ";
        } else {
            text = recovery ? "O seu código de recuperação da password MIMO é " : "O seu código de confirmação MIMO é ";
        }
        sms(phone, SHARED_SENDER, text + code);
    }

    void useCode(String phone, Integer code) throws MimoException {
        if (code == null || !code.equals(codes.get(phone))) {
            throw new MimoException("Invalid code");
        }
        codes.remove(phone);
    }

    /** Delivers the scheduled messages whose time has come; true if any was. */
    private boolean deliverDue() {
        boolean delivered = false;
        Date now = new Date();
        for (Account account : accounts.values()) {
            for (Message message : account.messages) {
                if (message.getSchedule() != null && !message.getSchedule().after(now)) {
                    for (Recipient recipient : message.getRecipients()) {
                        if (PENDING.equals(recipient.getStatus())) {
                            recipient.setStatus(DELIVERED);
                            sms(recipient.getPhone(), message.getSender(), message.getText());
                            delivered = true;
                        }
                    }
                }
            }
        }
        return delivered;
    }

    /** Approval seam (platform staff's work, not rebuilt): the account's pending request becomes a usable sender id. */
    static synchronized void approveSenderIdRequest(String phone, String sender) {
        PlatformState state = get();
        Account account = state.accounts.get(phone(phone));
        if (account == null) {
            throw new IllegalArgumentException("user not found");
        }
        for (SenderId request : account.requests) {
            if (request.getSender().equals(sender) && "pending".equals(request.getStatus())) {
                request.setStatus("approved");
                account.senders.add(sender);
                state.save();
                return;
            }
        }
        throw new IllegalArgumentException("no pending request for " + sender);
    }
}
