/*
 * Pairs a Contact with the inherited selection property, so a contact can be shown and ticked in a
 * selectable cell.
 */
package ao.it.mimo.desktop.bean;

import ao.it.mimo.api.domain.Contact;

import javafx.beans.property.SimpleBooleanProperty;

public class ContactoBean extends CelulaCheckBox {

    private Contact contacto;

    /**
     * Keeps the inherited property, unselected, and leaves the contact null until setContacto is
     * called.
     */
    public ContactoBean() {}

    public ContactoBean(Contact contacto) {
        selecionado = new SimpleBooleanProperty(false);
        this.contacto = contacto;
    }

    /**
     * seleccionado is unboxed into the property, so it must not be null.
     */
    public ContactoBean(Boolean seleccionado, Contact contacto) {
        this.selecionado = new SimpleBooleanProperty(seleccionado);
        this.contacto = contacto;
    }

    public Contact getContacto() {
        return contacto;
    }

    public void setContacto(Contact contacto) {
        this.contacto = contacto;
    }
}
