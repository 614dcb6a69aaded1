/*
 * Controls a notification window: it sets the message text on a label and closes its own stage
 * when clicked.
 */
package ao.it.mimo.desktop.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.shape.Arc;
import javafx.stage.Stage;

public class NotificacaoController implements Initializable {

    private Stage stage;
    @FXML
    private AnchorPane root;
    @FXML
    private ImageView imagem;
    @FXML
    private Label mensagem;
    @FXML
    private Arc arco;
    @FXML
    private Label saida;
    
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        
    }

    @FXML
    void fechar(MouseEvent event) {
        // The stage must be passed in through setStage before the first click; otherwise this
        // throws a NullPointerException.
        stage.close();
    }
    public void setMensagem(String mensagem) {
        // Writes straight into the injected label, so it works only after the FXML has been
        // loaded.
        this.mensagem.setText(mensagem);
    }

    public Label getMensagem() {
        return mensagem;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

}
