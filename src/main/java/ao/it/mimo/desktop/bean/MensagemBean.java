/*
 * Wraps a platform Message for a check-box list cell, starting unticked through the inherited
 * selecionado property.
 */
package ao.it.mimo.desktop.bean;

import ao.it.mimo.api.domain.Message;

import javafx.beans.property.SimpleBooleanProperty;

public class MensagemBean extends CelulaCheckBox {

    private Message message;

    public MensagemBean(Message message) {
        this.selecionado = new SimpleBooleanProperty(false);
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }
}
