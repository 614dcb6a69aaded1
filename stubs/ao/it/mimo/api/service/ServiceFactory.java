// SMS platform stand-in (not the real client library): a small in-process replacement of ao.it.mimo.api.
package ao.it.mimo.api.service;

/** Services bound to the account the token was given to; calls with an invalid or logged-out token fail. */
public class ServiceFactory {

    public static UserService createUserService(String token) {
        return new UserService(token);
    }

    public static CreditService createCreditService(String token) {
        return new CreditService(token);
    }

    public static MessageService createMessageService(String token) {
        return new MessageService(token);
    }

    public static ContactService createContactService(String token) {
        return new ContactService(token);
    }

    public static GroupService createGroupService(String token) {
        return new GroupService(token);
    }

    public static NoteService createNoteService(String token) {
        return new NoteService(token);
    }

    public static SenderIdService createSenderIdService(String token) {
        return new SenderIdService(token);
    }
}
