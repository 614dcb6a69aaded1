/*
 * Holds a JavaFX boolean property for a selection cell, starting unselected, with a getter, a
 * setter and the property itself so the state can be observed or bound.
 */
package ao.it.mimo.desktop.bean;

import javafx.beans.property.SimpleBooleanProperty;

public class CelulaCheckBox {

    protected SimpleBooleanProperty selecionado = new SimpleBooleanProperty(false);

    public boolean isSelecionado() {
        return selecionado.get();
    }

    public SimpleBooleanProperty selecionadoProperty() {
        return selecionado;
    }

    public void setSelecionado(Boolean selecionado) {
        this.selecionado.set(selecionado);
    }
}
