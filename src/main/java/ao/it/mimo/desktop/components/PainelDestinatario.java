/*
 * Builds one removable recipient chip: a text label showing value[0] beside a delete icon, both in
 * an HBox held by this pane. The caller owns the shared state: totalContactos collects shown
 * texts, gruposOuTelefones collects keys from value[1], and two labels show the count and the
 * clear-all control. The constructor adds the chip and registers both entries only for a new key,
 * then refreshes the count. Clicking the icon undoes that, detaches this pane from its container
 * and refreshes the count again.
 */
package ao.it.mimo.desktop.components;

import java.util.Collection;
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

public class PainelDestinatario extends Pane {

    private Label labelText;

    private final String STYLE = "-fx-background-color: none; -fx-text-fill: #000000; -fx-font-size: 14; -fx-padding: 0";
    private final String STYLE_X_ENTERED = "-fx-padding: 0 0 0 3; -fx-text-fill: #ffffff; -fx-background-color: #b1b0b0; -fx-background-radius: 0; ";
    private final String STYLE_X_EXITED = "-fx-padding: 0 0 0 ; -fx-text-fill: #2989FF; -fx-background-color: none; -fx-background-radius: 0;";

    /**
     * Side in pixels used for the delete icon label's minimum and preferred width and its minimum,
     * preferred and maximum height.
     */
    private int close = 20;

    /**
     * Key of this chip in gruposOuTelefones, set from value[1] and left null when only one value
     * is passed.
     */
    String valor;

    public PainelDestinatario(Collection<String> totalContactos, Set<String> gruposOuTelefones, Label labelQuantidadeDeDestinatarios, Label botaoExcluiTodosDestinatarios, ResourceBundle resourceBundle, String... value) {

        Tooltip tooltip = null;
        // value[0] is always read below, so at least one value is required; a second one supplies
        // the key and the tooltip text.
        if(value.length > 1){
            tooltip = new Tooltip(resourceBundle.getString(
                    "TOOLTIP.EXCLUI_DESTINATARIO")
                    + " ["+(valor = value[1])+"]");
        }

        labelText = new Label(value[0]);
        labelText.setStyle(STYLE);

        Label label = new Label("", new ImageView(new Image(getClass().getClassLoader().getResource("ao/it/mimo/desktop/images/mimo_excluir.png").toExternalForm())));
        // the tooltip only exists when a second value was given
        if (tooltip != null) {
            tooltip.setStyle("-fx-background-color: #E75C3A;");
        }
        label.setTooltip(tooltip);
        label.setAlignment(Pos.CENTER);
        label.setMinWidth(close);
        label.setPrefWidth(close);
        label.setMinHeight(close);
        label.setPrefHeight(close);
        label.setMaxHeight(close);
        label.setStyle(STYLE_X_EXITED);
        label.setOnMouseExited(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                label.setStyle(STYLE_X_EXITED);
            }
        });
        label.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // The icon sits in the HBox, whose parent is this pane, so the chip itself is
                // removed; its container must be a Pane for the cast.
                Pane pane = (Pane) label.getParent().getParent();
                Pane parent = (Pane) pane.getParent();
                parent.getChildren().remove(pane);
                pane.setVisible(false);

                // Collection.remove drops one matching text, so two chips with the same text each
                // account for their own entry.
                totalContactos.remove(labelText.getText());
                gruposOuTelefones.remove(valor);

                actualizarQuantidadeDeDestinatarios(totalContactos, labelQuantidadeDeDestinatarios, botaoExcluiTodosDestinatarios, resourceBundle);
            }
        });

        HBox hBox = new HBox(labelText, label);
        hBox.setAlignment(Pos.CENTER);
        hBox.setSpacing(0.1);
        hBox.setStyle("-fx-border-color: #b1b0b0; -fx-border-size: 1; -fx-background-radius: 0; -fx-border-radius: 0;");

        this.setStyle("-fx-padding: 1; -fx-background-radius: 0; -fx-border-radius: 0;");
        // A key already in the set leaves this pane empty and changes neither collection, so the
        // same recipient is counted once.
        if(!gruposOuTelefones.contains(valor) ) {
            this.getChildren().add(hBox);
            totalContactos.add(value[0]);
            gruposOuTelefones.add(valor);
            actualizarQuantidadeDeDestinatarios(totalContactos, labelQuantidadeDeDestinatarios, botaoExcluiTodosDestinatarios, resourceBundle);
        }
    }

    /**
     * Picks the bundle key from the size: 0 and 1 use the singular text, 2 or more the plural,
     * e.g. size 3 gives "3 " then the plural text; at size 0 both labels are hidden.
     */
    public void actualizarQuantidadeDeDestinatarios(Collection<String> totalContactos, Label labelQuantidadeDeDestinatarios,
                                                    Label botaoExcluiTodosDestinatarios, ResourceBundle resourceBundle){
        if (totalContactos.size() < 1) {
            labelQuantidadeDeDestinatarios.setText(0 + " "
                    + resourceBundle.getString("LABEL.QUANTIDADE_DESTINATARIO"));
        }
        else {
            if (totalContactos.size() < 2 ) {
                labelQuantidadeDeDestinatarios.setText(totalContactos.size() + " "
                        + resourceBundle.getString("LABEL.QUANTIDADE_DESTINATARIO"));
            } else
                labelQuantidadeDeDestinatarios.setText(totalContactos.size() + " "
                        + resourceBundle.getString("LABEL.QUANTIDADE_DESTINATARIOS"));
        }
        labelQuantidadeDeDestinatarios.setVisible(totalContactos.size() != 0);
        botaoExcluiTodosDestinatarios.setVisible(totalContactos.size() != 0);
    }

    /**
     * Returns the shown text, not the key.
     */
    public String getValue(){
        return labelText.getText();
    }
}
