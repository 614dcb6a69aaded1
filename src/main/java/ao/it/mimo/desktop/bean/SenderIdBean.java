/*
 * Pairs a SenderId with the inherited selection property for use in a selectable cell.
 */
package ao.it.mimo.desktop.bean;

import ao.it.mimo.api.domain.SenderId;

import javafx.beans.property.SimpleBooleanProperty;

public class SenderIdBean extends CelulaCheckBox {

    private SenderId senderId;

    /**
     * Keeps the inherited property, unselected, and leaves senderId null until it is set.
     */
    public SenderIdBean() {}

    public SenderIdBean(SenderId senderId) {
        this.selecionado = new SimpleBooleanProperty(false);
        this.senderId = senderId;
    }

    /**
     * Takes a primitive boolean, so a null selection state cannot reach this constructor.
     */
    public SenderIdBean(boolean seleccionado, SenderId senderId) {
        this.selecionado = new SimpleBooleanProperty(seleccionado);
        this.senderId = senderId;
    }

    public SenderId getSenderId() {
        return senderId;
    }

    public void setSenderId(SenderId senderId) {
        this.senderId = senderId;
    }
}
