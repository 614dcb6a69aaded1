// SMS platform stand-in (not the real client library): a small in-process replacement of ao.it.mimo.api.
package ao.it.mimo.api.domain;

import java.io.Serializable;
import java.util.Date;

/** One credit operation: balance is the amount moved, actualBalance the account's balance after it. */
public class Credit implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date recordDate;
    private String operation;
    private String balance;
    private String from;
    private String to;
    private String actualBalance;

    public Credit(Date recordDate, String operation, String balance, String from, String to, String actualBalance) {
        this.recordDate = recordDate;
        this.operation = operation;
        this.balance = balance;
        this.from = from;
        this.to = to;
        this.actualBalance = actualBalance;
    }

    public Date getRecordDate() {
        return recordDate;
    }

    public String getOperation() {
        return operation;
    }

    public String getBalance() {
        return balance;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getActualBalance() {
        return actualBalance;
    }
}
