/*
 * Shows a picker of notes fetched through NoteService and copies the chosen note's content into
 * the message window. setToken must run before adicionarCampanhasNaLista, because the service is
 * created there. setMensagensController must run before OK is pressed. Releasing the mouse on the
 * list stores the selected note and enables OK. OK writes the content through MensagensController,
 * disables itself again and closes the window.
 */
package ao.it.mimo.desktop.controller;

import ao.it.mimo.api.domain.Note;
import ao.it.mimo.api.exception.MimoException;
import ao.it.mimo.api.service.NoteService;
import ao.it.mimo.api.service.ServiceFactory;

import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Callback;

public class CampanhasController implements Initializable {

    @FXML
    private AnchorPane root;

    @FXML
    private ListView<Note> listaDeCampanhas;

    private Note nota;

    private MensagensController mensagensController;

    @FXML
    private JFXButton botaoOk;

    NoteService noteService;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // OK stays disabled until the mouse is released on the list.
        botaoOk.setDisable(true);
        estruturarLista();
    }

    private void estruturarLista() {
        // Each update builds fresh labels. Empty or null cells clear both text and graphic, so a
        // reused cell does not keep showing an old note.
        listaDeCampanhas.setCellFactory(new Callback<ListView<Note>, ListCell<Note>>() {
            @Override
            public ListCell<Note> call(ListView<Note> param) {
                ListCell<Note> celula = new ListCell<Note>() {
                    @Override
                    public void updateItem(Note item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null && !empty) {

                            Label titulo = new Label(item.getTitle());
                            Label conteudo = new Label(item.getContent());
                            conteudo.setWrapText(true);
                            // A fixed width of 580 gives the wrapped content a limit to break its
                            // lines at.
                            conteudo.setPrefWidth(580);
                            conteudo.setMaxWidth(580);
                            conteudo.setMinWidth(580);
                            VBox vBox = new VBox(titulo, conteudo);
                            setGraphic(vBox);

                        } else {
                            setText(null);
                            setGraphic(null);
                        }
                    }
                };
                return celula;
            }
        });

        listaDeCampanhas.setOnMouseReleased(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                try {
                    // The selection can be null when the release lands on an empty area. OK is
                    // still enabled in that case, which is why adicionarCampanha checks nota.
                    nota = listaDeCampanhas.getSelectionModel().getSelectedItem();
                    botaoOk.setDisable(false);
                } catch (Exception e) {

                }
            }
        });
    }

    @FXML
    private void adicionarCampanha(ActionEvent event) {
        if (nota != null) {
            mensagensController.setTxtEnviarSmsConteudo(nota.getContent());
            botaoOk.setDisable(true);
            ((Stage) root.getScene().getWindow()).close();
        }
    }

    public void setMensagensController(MensagensController mensagensController) {
        this.mensagensController = mensagensController;
    }

    @FXML
    private void fecharJanela(ActionEvent event) {
        botaoOk.setDisable(true);
        ((Stage) root.getScene().getWindow()).close();
    }

    /**
     * Clears the list and refills it from findAll. On a MimoException the list is left empty. If
     * setToken was never called, noteService is null and the resulting exception is not caught
     * here.
     */
    public void adicionarCampanhasNaLista() {
        try {
            listaDeCampanhas.getItems().clear();
            noteService.findAll().getContent().forEach((nota) -> {
                listaDeCampanhas.getItems().add(nota);
            });
        } catch (MimoException ex) {
            listaDeCampanhas.getItems().clear();
        }
    }

    public void setToken(String token) {
        noteService = ServiceFactory.createNoteService(token);
    }

}
