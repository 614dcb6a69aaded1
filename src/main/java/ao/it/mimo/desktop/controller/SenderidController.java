/*
 * Drives the sender-id screen of the desktop client. One panel lists the account's sender ids,
 * with a radio button marking the default; another lists pending sender-id requests; a third takes
 * a new request. Nothing is fetched until setToken builds the SenderIdService from the token and
 * starts both loads, and setMensagensController should come first because each sender-id load
 * pushes the list into that controller's combo box. The sender-id load and the request submission
 * run their service calls inside one-shot Timelines on the FX thread, while the requests load
 * calls the service on a worker and posts the table update back with Platform.runLater. Switching
 * sub-menus hides every panel and empties the set of selected ids.
 */
package ao.it.mimo.desktop.controller;

import ao.it.mimo.api.domain.SenderId;
import ao.it.mimo.api.domain.SenderIdRequest;
import ao.it.mimo.api.exception.MimoException;
import ao.it.mimo.api.pagination.Page;
import ao.it.mimo.api.service.SenderIdService;
import ao.it.mimo.api.service.ServiceFactory;
import ao.it.mimo.desktop.bean.SenderIdBean;
import ao.it.mimo.desktop.util.NotificacaoUtil;

import com.jfoenix.controls.JFXRadioButton;
import com.jfoenix.controls.JFXTextField;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.Duration;

public class SenderidController implements Initializable {

    @FXML
    private AnchorPane root;

    @FXML
    private VBox subMenuNotasUmbella;

    @FXML
    private Label barraSubMenuNotas;

    @FXML
    private ToggleButton subMenuNotas;

    //paineis de notas
    @FXML
    private ImageView labelLoading;

    @FXML
    private AnchorPane painelNotas;

    @FXML
    private TableView<SenderIdBean> tabelaNotas;

    /**
     * Bound by name to the bean's selecionado property and hidden at startup by initialize.
     */
    @FXML
    private TableColumn<SenderIdBean, Boolean> colunaCheckBoxTabelaNotas;

    @FXML
    private TableColumn<SenderIdBean, String> colunaConteudoTabelaNotas;

    /**
     * Carries the whole bean so its cells can draw a radio button from the sender id's pattern
     * flag.
     */
    @FXML
    private TableColumn<SenderIdBean, SenderIdBean> colunaTituloTabelaNotas;

    //painel de notas

    //painel de adicionar nota
    @FXML
    private AnchorPane painelAdicionaNota;

    @FXML
    private Label labelTituloNota;

    @FXML
    private JFXTextField txtTituloAdicionaNota;

    @FXML
    private TextArea txtConteudoAdicionaNota;
    //painel de adicionar nota

    //bundles de idiomas
    ResourceBundle resourceBundle;
    ResourceBundle resourceBundleMensagemDeErro;
    ResourceBundle resourceBundleMensagemDeSucesso;

    //mensagem controller
    private MensagensController mensagensController;

    /**
     * Every radio button the title column creates joins this one group, so selecting one row's
     * button deselects the others.
     */
    private ToggleGroup toggleGroup = new ToggleGroup();

    /**
     * Sender strings picked for deletion; being a set, each string is sent at most once. It is
     * emptied after a successful delete and whenever a sub-menu panel is shown.
     */
    private Set<String> senderIdsSelecionados;

    /**
     * Kept only so inicializarInstanciasDeServicos can build the service from it.
     */
    private String token;

    //variaveas de serviço
    private SenderIdService senderIdService;

    /**
     * The account's sender ids, written by the sender-id load only. The requests load keeps its
     * page in a local.
     */
    private Page<SenderId> senderIds;

    //constantes
    private final int TEMPO_DE_PROCESSAMENTO = 500;
    /**
     * Delay in milliseconds before the sender-id load runs, after the loading state has been set.
     */
    private final int TEMPO_DE_PROCESSAMENTO_TABELA = 10;
    private String BACKGROUND_MENU_SELECIONADO_BRANCO = "-fx-background-color: #FFFFFF";
    /**
     * Applied by selecionarMenu to the first child of the chosen button's VBox.
     */
    private String BACKGROUND_MENU_SELECIONADO = "-fx-background-color: #5599DB";
    /**
     * Reset style for both sub-menu bars before a new one is highlighted.
     */
    private String BACKGROUND_MENU_NORMAL = "-fx-background-color: #F6F6F6";

    @FXML
    private TableView<SenderIdBean> tabelaRequisicoes;

    @FXML
    private TableColumn<SenderIdBean, String> colunaSenderTabelaRequisicoes;

    /**
     * Shows a pending or rejected image per row, chosen from the status.
     */
    @FXML
    private TableColumn<SenderIdBean, SenderIdBean> colunaEstadoTabelaRequisicoes;

    /**
     * Shows the localized pending or rejected text per row, by the same status rule as the image
     * column.
     */
    @FXML
    private TableColumn<SenderIdBean, SenderIdBean> colunaDecricaoDoEstadoTabelaRequisicoes;

    @FXML
    private AnchorPane painelRequisicoes;

    @FXML
    private VBox subMenuRequisicoesUmbella;

    @FXML
    private Label barraSubMenuRequisicoes;

    @FXML
    private ToggleButton subMenuRequisicoes;

    /**
     * Groups the two sub-menu toggle buttons so only one is selected at a time.
     */
    private ToggleGroup toggleGroupSubMenus;

    /**
     * Loaded once in initialize and shared by every state cell, each of which wraps it in its own
     * ImageView.
     */
    private Image imagemSenderIdPendente;
    private Image imagemSenderIdRejeitado;

    /**
     * Hidden in initialize together with the checkbox column.
     */
    @FXML
    private Button botaoExcluirSenderId;


    //notification util
    private NotificacaoUtil notificacaoUtil = new NotificacaoUtil(LayoutController.X, LayoutController.Y);

    /**
     * Compared with equalsIgnoreCase, so "pending" or "Pending" also match.
     */
    private static final String SENDER_ID_PENDENTE = "PENDING";
    private static final String SENDER_ID_REJEITADO = "refused";

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        this.resourceBundle = rb;
        // Both message bundles use the locale of the FXML bundle, so errors and successes follow
        // the screen's language.
        this.resourceBundleMensagemDeErro = ResourceBundle.getBundle("ao.it.mimo.desktop.bundles.mensagem_erro", rb.getLocale());
        this.resourceBundleMensagemDeSucesso = ResourceBundle.getBundle("ao.it.mimo.desktop.bundles.mensagem_sucesso", rb.getLocale());

        // Row selection for deletion starts hidden: neither the checkbox column nor the delete
        // button is shown.
        colunaCheckBoxTabelaNotas.setVisible(false);
        botaoExcluirSenderId.setVisible(false);

        painelAdicionaNota.setVisible(false);

        // Must exist before the selecionarMenu call below, because showing a panel clears this set
        // and a null set would throw NullPointerException.
        senderIdsSelecionados = new HashSet<>();

        // Read from the classpath through MensagensController's class loader.
        imagemSenderIdPendente = new Image(MensagensController.class.getClassLoader().getResourceAsStream("ao/it/mimo/desktop/images/mimo_senderid_pendente.png"));
        imagemSenderIdRejeitado = new Image(MensagensController.class.getClassLoader().getResourceAsStream("ao/it/mimo/desktop/images/mimo_senderid_reprovado.png"));

        toggleGroupSubMenus = new ToggleGroup();
        // The sender-id list panel starts selected; the tables are structured here but stay empty
        // until setToken starts the loads.
        toggleGroupSubMenus.getToggles().addAll(subMenuNotas, subMenuRequisicoes);
        toggleGroupSubMenus.selectToggle(subMenuNotas);

        // Resets both bars, highlights the notes sub-menu and shows only the list panel.
        selecionarMenu(subMenuNotas);
        estruturarTabelaNotas();
        estruturarTabelaRequisicoes();

        // Both tables show the same localized text while they have no rows, including after a
        // failed sender-id load.
        tabelaNotas.setPlaceholder(new Label(this.resourceBundleMensagemDeErro.getString("TABELA.VAZIA")));
        tabelaRequisicoes.setPlaceholder(new Label(this.resourceBundleMensagemDeErro.getString("TABELA.VAZIA")));

    }

    @FXML
    private void excluirNotas(ActionEvent event) {
        try {
            // With nothing selected, an error is shown and the service is not called.
            if (senderIdsSelecionados.isEmpty()) {
                notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("SENDERID.SELECCIONE"));
                return;
            }

            // The set is copied into an array and wrapped as a list, in HashSet iteration order.
            senderIdService.delete(Arrays.asList(senderIdsSelecionados.toArray()));
            notificacaoUtil.mostarMensagemDeSucesso(resourceBundleMensagemDeSucesso.getString("SENDERID.EXCLUIDOS"));
            // The set is emptied only after a successful delete, then the list is reloaded. On
            // MimoException the selection stays for another try.
            senderIdsSelecionados.clear();
            carregarSenderIds();
        } catch (MimoException ex) {
            notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("SENDERID.ERRO_EXCLUSAO"));
        }
    }

    @FXML
    private void seleccionarNota(MouseEvent event) {
    }

    @FXML
    private void ocultarPainelAdicionaNota(ActionEvent event) {
        // Only hides the panel; the typed sender and reason stay and reappear when it is opened
        // again.
        painelAdicionaNota.setVisible(false);
    }

    @FXML
    private void mostrarPainelDeRequisicao(ActionEvent event) {
        try {
            // toFront makes the request panel draw above the list panel it overlaps.
            painelAdicionaNota.toFront();
            painelAdicionaNota.setVisible(true);
        } catch (Exception e) {

        }
    }

    //carregar sender ids atraves de uma Thread
    private void carregarSenderIds() {

        // The worker only posts the load below to the FX thread, which shows the loading image and
        // plays the Timeline. The result is always null and nothing reads it.
        Service<String> service = new Service<String>() {
            @Override
            protected Task<String> createTask() {

                return new Task<String>() {

                    @Override
                    protected String call() throws Exception {
                        try {
                            Platform.runLater(() -> carregarSenderIds(0l, 0l));
                        } catch (Exception e) {
                        }
                        return null;
                    }

                };

            }

        };

        service.start();
    }

    /**
     * Disables the notes panel and shows the loading image, then, once the 10 ms KeyFrame fires,
     * fetches with findAll. It wraps each SenderId in a SenderIdBean, replaces the table's items
     * and hands the raw list to the message screen's combo box.
     */
    private void carregarSenderIds(Long size, Long page) {
        mostrarPainelDeProcesso(true, painelNotas);
        Timeline timeline = new Timeline(new KeyFrame(Duration.millis(TEMPO_DE_PROCESSAMENTO_TABELA), new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                try {

                    // Runs on the FX thread inside the timeline handler, so the panel stays
                    // disabled until findAll returns or throws.
                    senderIds = senderIdService.findAll();

                    List<SenderIdBean> senderIdsBean = new ArrayList<>();

                    senderIds.getContent().forEach(senderId -> {
                        senderIdsBean.add(new SenderIdBean(senderId));
                    });

                    //populando a observable list
                    ObservableList<SenderIdBean> observableListSenderIds = FXCollections.observableArrayList(senderIdsBean);

                    // Items are set before the combo-box call; if that call throws, the catch
                    // below replaces these rows with an empty list.
                    tabelaNotas.setItems(observableListSenderIds);

                    // Throws NullPointerException if setMensagensController has not run yet, which
                    // empties the table through the catch.
                    mensagensController.adicionarSenderIdNaComboBox(senderIds.getContent());

                } catch (Exception ex) {

                    // Any failure leaves an empty table and shows no message; the field keeps its
                    // earlier page if findAll itself threw.
                    ObservableList<SenderIdBean> observableListSenderIds = FXCollections.observableArrayList(new ArrayList<>());
                    tabelaNotas.setItems(observableListSenderIds);

                }

                // Runs on success and failure alike. refresh is needed because the sender cells'
                // observable values never fire change events.
                mostrarPainelDeProcesso(false, painelNotas);
                tabelaNotas.refresh();

            }
        }));
        // A single cycle makes the handler run exactly once per load.
        timeline.setCycleCount(1);
        timeline.play();
    }

    //carregar as requisições de senderid
    private void carregarSenderIdsRequisitados() {

        // Unlike the sender-id load, this one fetches on the worker thread and shows no loading
        // image.
        Service<String> service = new Service<String>() {
            @Override
            protected Task<String> createTask() {

                return new Task<String>() {

                    @Override
                    protected String call() throws Exception {
                        try {

                            // Returns the account's requests; only their content list is read
                            // here.
                            Page<SenderId> requisitados = senderIdService.findAllRequested();

                            List<SenderIdBean> senderIdsBean = new ArrayList<>();

                            requisitados.getContent().forEach(senderId -> {
                                // Only pending requests are listed; status is compared
                                // case-insensitively. A null status throws, and the catch shows
                                // the error and leaves the previous rows in place.
                                if (senderId.getStatus().equalsIgnoreCase(SENDER_ID_PENDENTE)) {
                                    senderIdsBean.add(new SenderIdBean(senderId));
                                }
                            });

                            //populando a observable list
                            ObservableList<SenderIdBean> observableListSenderIds = FXCollections.observableArrayList(senderIdsBean);

                            // The table is set on the FX thread, since this runs in the worker.
                            Platform.runLater(() -> tabelaRequisicoes.setItems(observableListSenderIds));

                        } catch (Exception e) {
                            // The exception's own message is shown, posted to the FX thread like
                            // the table update.
                            Platform.runLater(() -> notificacaoUtil.mostarMensagemDeErro(e.getMessage()));
                        }

                        return null;
                    }

                };

            }

        };

        service.start();
    }

    /**
     * The one loading image is shared by every panel; true shows it and disables the given panel,
     * false undoes both.
     */
    private void mostrarPainelDeProcesso(boolean value, Pane painel) {
        labelLoading.setVisible(value);
        painel.setDisable(value);
    }

    /**
     * Public entry point: storing the token creates the service and starts both loads, so each
     * later call rebuilds the service and reloads.
     */
    public void setToken(String token) {
        this.token = token;
        inicializarInstanciasDeServicos();
    }

    private void inicializarInstanciasDeServicos() {
        // The sender-id field stays null until this runs, so the delete, request and default
        // actions need setToken first.
        this.senderIdService = ServiceFactory.createSenderIdService(token);
        carregarSenderIds();
        carregarSenderIdsRequisitados();
    }

    public void setMensagensController(MensagensController mensagensController) {
        this.mensagensController = mensagensController;
    }

    /**
     * The button's parent must be a VBox, or the cast throws ClassCastException. After both bars
     * are reset, that VBox's first child gets the selected colour.
     */
    private void selecionarMenu(ToggleButton toggleButton) {
        adicionarCorPadraoDaBarraDeMenu();
        VBox parent = (VBox) toggleButton.getParent();
        parent.getChildren().get(0).setStyle(BACKGROUND_MENU_SELECIONADO);
        mostarPainelDoMenuSelecionado(toggleButton);

    }

    private void mostarPainelDoMenuSelecionado(ToggleButton toggleButton) {

        painelRequisicoes.setVisible(false);
        painelNotas.setVisible(false);
        painelAdicionaNota.setVisible(false);

        // Switching panels drops any pending delete selection.
        senderIdsSelecionados.clear();

        // Chooses by fx:id; an id matching neither case leaves all three panels hidden.
        switch (toggleButton.getId()) {

            case "subMenuNotas":
                painelNotas.toFront();
                painelNotas.setVisible(true);
                break;
            case "subMenuRequisicoes":
                painelRequisicoes.toFront();
                painelRequisicoes.setVisible(true);
                break;
        }
    }

    private void adicionarCorPadraoDaBarraDeMenu() {

        // Both bars go back to the normal colour so only the newly chosen one stands out.
        barraSubMenuNotas.setStyle(BACKGROUND_MENU_NORMAL);
        barraSubMenuRequisicoes.setStyle(BACKGROUND_MENU_NORMAL);

    }

    private void estruturarTabelaNotas() {
        // CheckBoxTableCell renders the bean's selecionado value as a checkbox in each row.
        this.colunaCheckBoxTabelaNotas.setCellFactory(CheckBoxTableCell.forTableColumn(colunaCheckBoxTabelaNotas));
        this.colunaCheckBoxTabelaNotas.setCellValueFactory(new PropertyValueFactory<SenderIdBean, Boolean>("selecionado"));

        this.colunaConteudoTabelaNotas.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<SenderIdBean, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<SenderIdBean, String> features) {
                // The sender is read from the bean each time the cell asks. No change events are
                // fired, so new text shows only after setItems or refresh.
                return new ObservableValueBase<String>() {
                    @Override
                    public String getValue() {
                        return features.getValue().getSenderId().getSender();
                    }
                };
            }
        });

        this.colunaTituloTabelaNotas.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<SenderIdBean, SenderIdBean>, ObservableValue<SenderIdBean>>() {
            @Override
            public ObservableValue<SenderIdBean> call(TableColumn.CellDataFeatures<SenderIdBean, SenderIdBean> features) {
                // The whole bean is passed as the cell value so updateItem can read its sender id.
                return new ReadOnlyObjectWrapper(features.getValue());
            }
        });
        this.colunaTituloTabelaNotas.setCellFactory(new Callback<TableColumn<SenderIdBean, SenderIdBean>, TableCell<SenderIdBean, SenderIdBean>>() {

            @Override
            public TableCell<SenderIdBean, SenderIdBean> call(TableColumn<SenderIdBean, SenderIdBean> param) {
                return new TableCell<SenderIdBean, SenderIdBean>() {

                    @Override
                    protected void updateItem(SenderIdBean senderIdBean, boolean empty) {
                        // A new radio button is built on every update and checked from getPattern.
                        // A row whose pattern is true shows checked, one with false shows
                        // unchecked.
                        JFXRadioButton radioButton = new JFXRadioButton();

                        super.updateItem(senderIdBean, empty);

                        // Empty rows get a null bean and lose their graphic.
                        if (senderIdBean != null) {
                            radioButton.setPrefWidth(40);
                            radioButton.setSelected(senderIdBean.getSenderId().getPattern());

                            setGraphic(radioButton);
                            setAlignment(Pos.CENTER);

                            // Joining the shared group keeps at most one default checked on
                            // screen.
                            toggleGroup.getToggles().add(radioButton);

                            radioButton.setOnAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(ActionEvent event) {
                                    try {
                                        // Acts only when the button becomes selected. Then it sets
                                        // the new default on the server and reloads the list,
                                        // which also pushes it to the message combo box.
                                        if (radioButton.isSelected()) {
                                            senderIdService.setDefault(senderIdBean.getSenderId().getSender());
                                            carregarSenderIds();
                                        }

                                    } catch (MimoException e) {
                                        // The server default is unchanged: the error is shown and
                                        // the reload puts the button back on it.
                                        notificacaoUtil.mostarMensagemDeErro(e.getMessage());
                                        carregarSenderIds();
                                    }

                                }
                            });
                        } else {
                            setGraphic(null);
                        }
                    }

                };
            }
        });

    }

    private void estruturarTabelaRequisicoes() {

        // Same per-row sender lookup as the sender-id table, with the same refresh rule.
        this.colunaSenderTabelaRequisicoes.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<SenderIdBean, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<SenderIdBean, String> features) {
                return new ObservableValueBase<String>() {
                    @Override
                    public String getValue() {
                        return features.getValue().getSenderId().getSender();
                    }
                };
            }
        });

        this.colunaEstadoTabelaRequisicoes.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<SenderIdBean, SenderIdBean>, ObservableValue<SenderIdBean>>() {
            @Override
            public ObservableValue<SenderIdBean> call(TableColumn.CellDataFeatures<SenderIdBean, SenderIdBean> features) {
                return new ReadOnlyObjectWrapper(features.getValue());
            }
        });

        this.colunaEstadoTabelaRequisicoes.setCellFactory(new Callback<TableColumn<SenderIdBean, SenderIdBean>, TableCell<SenderIdBean, SenderIdBean>>() {

            @Override
            public TableCell<SenderIdBean, SenderIdBean> call(TableColumn<SenderIdBean, SenderIdBean> param) {
                return new TableCell<SenderIdBean, SenderIdBean>() {
                    // One label per cell is reused; only its graphic is swapped on each update.
                    final Label labelEstado = new Label();

                    @Override
                    protected void updateItem(SenderIdBean senderIdBean, boolean empty) {

                        super.updateItem(senderIdBean, empty);

                        if (senderIdBean != null) {
                            labelEstado.setAlignment(Pos.CENTER);

                            // "PENDING" in any case gives the pending image; any other status,
                            // such as "refused", gives the rejected one. A null status throws.
                            if (senderIdBean.getSenderId().getStatus().equalsIgnoreCase(SENDER_ID_PENDENTE)) {
                                labelEstado.setGraphic(new ImageView(imagemSenderIdPendente));
                            } else {
                                labelEstado.setGraphic(new ImageView(imagemSenderIdRejeitado));
                            }

                            setGraphic(labelEstado);
                            setAlignment(Pos.CENTER);

                        } else {
                            setGraphic(null);
                        }
                    }

                };
            }
        });

        this.colunaDecricaoDoEstadoTabelaRequisicoes.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<SenderIdBean, SenderIdBean>, ObservableValue<SenderIdBean>>() {
            @Override
            public ObservableValue<SenderIdBean> call(TableColumn.CellDataFeatures<SenderIdBean, SenderIdBean> features) {
                return new ReadOnlyObjectWrapper(features.getValue());
            }
        });

        this.colunaDecricaoDoEstadoTabelaRequisicoes.setCellFactory(new Callback<TableColumn<SenderIdBean, SenderIdBean>, TableCell<SenderIdBean, SenderIdBean>>() {

            @Override
            public TableCell<SenderIdBean, SenderIdBean> call(TableColumn<SenderIdBean, SenderIdBean> param) {
                return new TableCell<SenderIdBean, SenderIdBean>() {

                    @Override
                    protected void updateItem(SenderIdBean senderIdBean, boolean empty) {

                        super.updateItem(senderIdBean, empty);

                        if (senderIdBean != null) {
                            // Text comes from the screen's own bundle, by the same status rule as
                            // the image column.
                            if (senderIdBean.getSenderId().getStatus().equalsIgnoreCase(SENDER_ID_PENDENTE)) {
                                setText(resourceBundle.getString("SENDERID.ESTADO_PENDENTE"));
                            } else {
                                setText(resourceBundle.getString("SENDERID.ESTADO_REPROVADO"));
                            }
                            setAlignment(Pos.CENTER);

                        } else {
                            setText(null);
                        }
                    }

                };
            }
        });

    }

    @FXML
    private void mostarMenu(ActionEvent event) {
        // The handler must be wired only to toggle buttons, since the event source is cast.
        ToggleButton toggleButton = (ToggleButton) event.getSource();
        selecionarMenu(toggleButton);
        // Re-selecting keeps the clicked button on when a second click on a selected toggle would
        // have turned it off.
        toggleButton.setSelected(Boolean.TRUE);
    }

    @FXML
    private void requisitarSenderId(ActionEvent event) {
        // Disables the request panel and shows the loading image; the work runs once the 500 ms
        // KeyFrame fires.
        mostrarPainelDeProcesso(true, painelAdicionaNota);
        Timeline timeline = new Timeline(new KeyFrame(Duration.millis(TEMPO_DE_PROCESSAMENTO), new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {

                    // Both inputs are trimmed, so "  MIMO " becomes "MIMO" and a sender of only
                    // spaces becomes "" and fails the check below.
                    String sender = txtTituloAdicionaNota.getText().trim();
                    String motivoDaRequisicao = txtConteudoAdicionaNota.getText().trim();

                    // Each early return turns the loading state off itself, because the shared
                    // call at the end of the handler is skipped.
                    if (sender.isEmpty()) {
                        notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("SENDERID.SENDER_VAZIO"));
                        mostrarPainelDeProcesso(false, painelAdicionaNota);
                        return;
                    }

                    if (motivoDaRequisicao.isEmpty()) {
                        mostrarPainelDeProcesso(false, painelAdicionaNota);
                        notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("SENDERID.MOTIVO_VAZIO"));
                        return;
                    }

                    // The request carries the trimmed sender and reason; the order of checks means
                    // a missing sender is reported before a missing reason.
                    SenderIdRequest senderId = new SenderIdRequest(sender, motivoDaRequisicao);

                    senderIdService.request(senderId);

                    notificacaoUtil.mostarMensagemDeSucesso(resourceBundleMensagemDeSucesso.getString("SENDERID.REQUISITADO"));

                    // Fields are cleared, the requests list reloaded and the panel hidden only
                    // after a successful request. On error the typed text stays for another try.
                    limparPainelDeRequisicaoDeSenderId();

                    carregarSenderIdsRequisitados();

                    painelAdicionaNota.setVisible(false);

                } catch (MimoException ex) {
                    // A fixed localized message is shown rather than the exception's text.
                    notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("SENDERID.ERRO_REQUISITAR"));
                }

                // Reached after success or MimoException, so the panel is re-enabled in both
                // cases.
                mostrarPainelDeProcesso(false, painelAdicionaNota);

            }
        }));
        timeline.setCycleCount(1);
        timeline.play();
    }

    /**
     * Public so other code can empty the sender and reason fields, as done after a successful
     * request.
     */
    public void limparPainelDeRequisicaoDeSenderId() {
        txtTituloAdicionaNota.setText("");
        txtConteudoAdicionaNota.setText("");
    }

}
