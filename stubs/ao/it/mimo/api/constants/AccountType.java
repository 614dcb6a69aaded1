// SMS platform stand-in (not the real client library): a small in-process replacement of ao.it.mimo.api.
package ao.it.mimo.api.constants;

public enum AccountType {
    INDIVIDUAL, COMPANY
}
