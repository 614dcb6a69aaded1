/*
 * Pairs a Note with the inherited selection property, starting unselected unless a state is
 * passed.
 */
package ao.it.mimo.desktop.bean;

import ao.it.mimo.api.domain.Note;

import javafx.beans.property.SimpleBooleanProperty;

public class NotaBean extends CelulaCheckBox {

    private Note nota;

    public NotaBean() {}

    public NotaBean(Note nota) {
        this.selecionado = new SimpleBooleanProperty(false);
        this.nota = nota;
    }

    public NotaBean(Boolean seleccionado, Note nota) {
        // seleccionado is unboxed into the property, so it must not be null.
        this.selecionado = new SimpleBooleanProperty(seleccionado);
        this.nota = nota;
    }

    public Note getNota() {
        return nota;
    }

    public void setNota(Note nota) {
        this.nota = nota;
    }
}
