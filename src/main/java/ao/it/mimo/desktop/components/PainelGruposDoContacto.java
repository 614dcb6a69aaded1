/*
 * Builds one chip for a group a contact belongs to, with the group name beside a delete icon. The
 * caller's gruposDoContacto set guards against duplicates: the chip is filled and the name added
 * only when the name is new. A click sends the contact's phone number and the group name to the
 * service, then detaches this pane and drops the name from the set.
 */
package ao.it.mimo.desktop.components;

import ao.it.mimo.api.service.GroupService;

import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

/**
 * A removable chip for one group of a contact. Clicking it asks the service to remove the contact
 * from the group, and then drops the group locally.
 */
public class PainelGruposDoContacto extends Pane {

    private Label labelText;
    private final String STYLE = "-fx-background-color: none; -fx-text-fill: #000000; -fx-font-size: 14; -fx-padding: 0;";
    private final String STYLE_X_EXITED = "-fx-padding: 0; -fx-text-fill: #2989FF; -fx-background-color: none; -fx-background-radius: 0;";
    /**
     * Side in pixels of the delete icon label, fixed by equal minimum, preferred and maximum width
     * and height.
     */
    private int close = 20;

    private GroupService groupService;
    
    public PainelGruposDoContacto(Set<String> gruposDoContacto, ResourceBundle resourceBundle, String value, String telefone, GroupService groupService) {
        this.groupService = groupService;

        Tooltip tooltip = new Tooltip(resourceBundle.getString(
                "TOOLTIP.EXCLUI_GRUPO"));

        labelText = new Label(value);
        labelText.setStyle(STYLE);

        Label label = new Label("", new ImageView(new Image(getClass().getClassLoader().getResource("ao/it/mimo/desktop/images/mimo_excluir.png").toExternalForm())));
        tooltip.setStyle("-fx-background-color: #E75C3A;");
        label.setTooltip(tooltip);
        label.setAlignment(Pos.CENTER);
        label.setMinWidth(close);
        label.setPrefWidth(close);
        label.setMaxWidth(close);
        label.setMinHeight(close);
        label.setPrefHeight(close);
        label.setMaxHeight(close);
        label.setStyle(STYLE_X_EXITED);

        label.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // The icon sits in the HBox inside this pane, so this chip is what gets detached;
                // its container must be a Pane.
                Pane pane = (Pane) label.getParent().getParent();
                Pane parent = (Pane) pane.getParent();
                // The set and the view are updated only after the service call succeeds, so a
                // failed call leaves the chip shown, as the contact is still in the group.
                try {
                    // Single-element lists ask for one contact, identified by telefone, to leave
                    // the one group named value.
                    groupService.deleteContactsFromGroups(Arrays.asList(telefone), Arrays.asList(value));
                    parent.getChildren().remove(pane);
                    pane.setVisible(false);
                    gruposDoContacto.remove(value);
                } catch (Exception e) {

                }
            }
        });

        HBox hBox = new HBox(labelText, label);
        hBox.setAlignment(Pos.CENTER);
        hBox.setSpacing(0.1);
        hBox.setStyle("-fx-border-color: #b1b0b0; -fx-border-size: 1; -fx-background-radius: 0; -fx-border-radius: 0;");

        this.setStyle("-fx-padding: 1; -fx-background-radius: 0; -fx-border-radius: 0;");
        // A name already in the set leaves this pane empty and the set unchanged.
        if(!gruposDoContacto.contains(value) ) {
            this.getChildren().add(hBox);
            gruposDoContacto.add(value);
        }
    }

    /**
     * Returns the group name shown, which is also this chip's entry in the set.
     */
    public String getValue(){
        return labelText.getText();
    }
}
