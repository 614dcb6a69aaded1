/*
 * Pairs a Group with the inherited selection property, so each group can be shown and ticked in a
 * selectable cell.
 */
package ao.it.mimo.desktop.bean;

import ao.it.mimo.api.domain.Group;

import javafx.beans.property.SimpleBooleanProperty;

public class GrupoBean extends CelulaCheckBox {

    private Group grupo;
    

    public GrupoBean() {
        this.selecionado = new SimpleBooleanProperty(false);
    }

    public GrupoBean(Group grupo) {
        this.selecionado = new SimpleBooleanProperty(false);
        this.grupo = grupo;
    }

    public GrupoBean(Boolean seleccionado, Group grupo) {
        // Boolean.TRUE.equals maps null to false, so null or FALSE gives an unselected group and
        // only TRUE a selected one.
        this.selecionado = new SimpleBooleanProperty(Boolean.TRUE.equals(seleccionado));
        this.grupo = grupo;
    }

    public Group getGrupo() {
        return grupo;
    }

    public void setGrupo(Group grupo) {
        this.grupo = grupo;
    }
}
