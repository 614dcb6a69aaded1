/*
 * JavaFX controller for a credits screen with three sub-panels chosen by toggle buttons: recharge
 * by code, transfer of credits to a phone number, and a paged history table. setToken builds the
 * credit and message services from the token and loads the first history page, and
 * setLayoutController supplies the layout that receives each new balance. Service calls run on the
 * JavaFX thread inside one-shot Timelines, with mostrarPainelDeProcesso turning the loading state
 * on before the call and off after it. Messages from MimoException are matched as text and mapped
 * to bundle keys. A separate transparent modal stage shows five instruction images that are paged
 * with previous and next.
 */
package ao.it.mimo.desktop.controller;

import ao.it.mimo.api.domain.Credit;
import ao.it.mimo.api.exception.MimoException;
import ao.it.mimo.api.pagination.Page;
import ao.it.mimo.api.service.CreditService;
import ao.it.mimo.api.service.MessageService;
import ao.it.mimo.api.service.ServiceFactory;
import ao.it.mimo.desktop.util.NotificacaoUtil;
import ao.it.mimo.desktop.util.TelaArrastavel;
import ao.it.mimo.desktop.validator.NumeroValidator;
import ao.it.mimo.desktop.validator.TelefoneValidator;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXTextField;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;
import javafx.util.Duration;

/**
 * FXML Controller class
 */
public class CreditosController implements Initializable {

    /**
     * Inline CSS applied to the bar of the selected sub-menu. BACKGROUND_MENU_NORMAL resets all
     * three bars before the selected one is recoloured.
     */
    private String BACKGROUND_MENU_SELECIONADO = "-fx-background-color: #5599DB";
    private String BACKGROUND_MENU_NORMAL = "-fx-background-color: #F6F6F6";

    @FXML
    private AnchorPane root;
    @FXML
    private VBox subMenuNotasUmbella;
    private ToggleButton subMenuNotas;
    @FXML
    private VBox subMenuRequisicoesUmbella;
    @FXML
    private VBox subMenuRequisicoesUmbella1;
    @FXML
    private ImageView labelLoading;
    @FXML
    private AnchorPane painelAdicionaNota;
    @FXML
    private Label labelTituloNota;
    /**
     * Five instruction images, in step order. They are indexed by indice, which runs from 0 to
     * size() - 1.
     */
    private List<Image> imagensDeCarregamento;
    @FXML
    private ImageView imagemViewInstrucoesDeCarregamento;
    ResourceBundle resourceBundle;
    ResourceBundle resourceBundleMensagemDeErro;
    ResourceBundle resourceBundleMensagemDeSucesso;
    @FXML
    private AnchorPane painelCarregamentos;
    @FXML
    private JFXTextField txtCarregamentosCodigo;
    @FXML
    private JFXButton botaoCarregamentosProcessa;
    @FXML
    private JFXButton botaoCarregamentosProcessa1;
    @FXML
    private AnchorPane painelTransferencia;
    private ToggleGroup toggleGroupSubMenus;
    @FXML
    private ToggleButton subMenuCarregamentos;
    @FXML
    private ToggleButton subMenuTransferencias;
    @FXML
    private ToggleButton subMenuHistorico;

    @FXML
    private Label barraSubMenuCarregamentos;
    @FXML
    private Label barraSubMenuTransferencias;
    @FXML
    private Label barraSubMenuHistorico;
    @FXML
    private AnchorPane painelHistorico;
    @FXML
    private Label botaoPrevious;
    @FXML
    private Label botaoNext;
    private String token;
    private CreditService creditService;
    private MessageService messageService;
    private LayoutController layoutController;
    @FXML
    private JFXTextField txtTransferenciaUtilizador;
    @FXML
    private JFXTextField txtTransferenciaQuantidade;
    @FXML
    private JFXCheckBox comboTransferenciaNoficacao;
    @FXML
    private TableView<Credit> tabelaHistorico;
    @FXML
    private TableColumn<Credit, String> colunaTabelaHistoricoData;
    @FXML
    private TableColumn<Credit, String> colunaTabelaHistoricoOperacao;
    @FXML
    private TableColumn<Credit, Long> colunaTabelaHistoricoQuantidade;
    @FXML
    private TableColumn<Credit, String> colunaTabelaHistoricoBeneficiario;
    /**
     * Last page returned by creditService.findAll. The previous, next and last buttons take their
     * size, page and totalPages from it.
     */
    private Page<Credit> historico;
    private SimpleDateFormat simpleDateFormat;
    
    @FXML
    private Label labelPaginacaoHistorico;
    @FXML
    private FlowPane painelBotaoPaginacaoNotas;
    @FXML
    private Button botaoPrimeiraPaginaHistorico;
    @FXML
    private Button botaoPaginaAnteriorHistorico;
    @FXML
    private Button botaoProximaPaginaHistorico;
    @FXML
    private Button botaoUltimaPaginaHistorico;
    /**
     * The position values are read from LayoutController's statics once, when this controller is
     * constructed.
     */
    private NotificacaoUtil notificacaoUtil = new NotificacaoUtil(LayoutController.X, LayoutController.Y);
    @FXML
    private VBox painelCarregamentosUI;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The error and success bundles are loaded with the same locale as the FXML bundle, so all
        // three give text in one language.
        resourceBundle = rb;
        resourceBundleMensagemDeErro = ResourceBundle.getBundle("ao.it.mimo.desktop.bundles.mensagem_erro", rb.getLocale());
        resourceBundleMensagemDeSucesso = ResourceBundle.getBundle("ao.it.mimo.desktop.bundles.mensagem_sucesso", rb.getLocale());
        simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        imagensDeCarregamento = Arrays.asList(
                new Image(CreditosController.class.getClassLoader().getResourceAsStream("ao/it/mimo/desktop/images/passo1-100.jpg")),
                new Image(CreditosController.class.getClassLoader().getResourceAsStream("ao/it/mimo/desktop/images/passo2-100.jpg")),
                new Image(CreditosController.class.getClassLoader().getResourceAsStream("ao/it/mimo/desktop/images/passo3-100.jpg")),
                new Image(CreditosController.class.getClassLoader().getResourceAsStream("ao/it/mimo/desktop/images/passo4-100.jpg")),
                new Image(CreditosController.class.getClassLoader().getResourceAsStream("ao/it/mimo/desktop/images/pass05-100.jpg"))
        );

        // At start the panel that holds the instructions is in front and visible.
        // criarStagePainelCarregamentoPeloMulticaixa then moves it into its own stage.
        labelLoading.setVisible(false);
        painelAdicionaNota.toFront();
        painelAdicionaNota.setVisible(true);
        painelCarregamentos.setVisible(false);
        painelTransferencia.setVisible(false);
        painelHistorico.setVisible(false);

        botaoPrevious.setDisable(true);

        // The columns are configured before any load, so rows from the first findAll are rendered
        // with the formatted date and the translated operation.
        estruturarTabelaHistorico();

        toggleGroupSubMenus = new ToggleGroup();
        // Grouping the three sub-menu buttons makes selecting one deselect the others.
        toggleGroupSubMenus.getToggles().addAll(subMenuCarregamentos, subMenuTransferencias, subMenuHistorico);

        toggleGroupSubMenus.selectToggle(subMenuCarregamentos);
        selecionarMenu(subMenuCarregamentos);
        // This must run after the table and menu setup. Adding painelAdicionaNota to a new HBox
        // removes it from its place in this scene's graph.
        criarStagePainelCarregamentoPeloMulticaixa();
        
        tabelaHistorico.setPlaceholder(new Label(resourceBundleMensagemDeErro.getString("TABELA.VAZIA")));
    }

    /**
     * Configura a tabela do historico
     */
    private void estruturarTabelaHistorico() {

        // These four PropertyValueFactory calls bind columns to Credit getters. The date and
        // operation columns are replaced just below, so only the quantity and beneficiary columns
        // keep them.
        colunaTabelaHistoricoData.setCellValueFactory(new PropertyValueFactory("recordDate"));
        colunaTabelaHistoricoOperacao.setCellValueFactory(new PropertyValueFactory("operation"));
        colunaTabelaHistoricoQuantidade.setCellValueFactory(new PropertyValueFactory("balance"));
        colunaTabelaHistoricoBeneficiario.setCellValueFactory(new PropertyValueFactory("to"));

        colunaTabelaHistoricoData.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Credit, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<Credit, String> features) {
                // getValue formats the record date again on each call, using the shared dd-MM-yyyy
                // HH:mm formatter.
                return new ObservableValueBase<String>() {
                    @Override
                    public String getValue() {
                        return simpleDateFormat.format(features.getValue().getRecordDate());
                    }
                };
            }
        });

        colunaTabelaHistoricoOperacao.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Credit, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<Credit, String> features) {
                // The operation name is appended to "COLUNA_OPERACAO." to form the key. An
                // operation value of "X" reads the key "COLUNA_OPERACAO.X", and a key absent from
                // the bundle makes ResourceBundle throw MissingResourceException.
                return new ReadOnlyObjectWrapper<>(resourceBundle.getString("COLUNA_OPERACAO." + features.getValue().getOperation()));
            }
        });
    }

    /**
     * Carrega uma pagina do historico de creditos
     *
     * @param size
     * @param page
     */
    private void carregarHistorico(Long size, Long page) {
        // The history panel is disabled and the loading image is shown until the handler below
        // ends, on both the success path and the catch path.
        mostrarPainelDeProcesso(true, painelHistorico);

        // The one-shot KeyFrame runs its handler on the JavaFX application thread
        // TEMPO_DE_PROCESSAMENTO_TABELA ms after play, so findAll and the table updates happen on
        // that thread after the loading state has been set.
        Timeline timeline = new Timeline(new KeyFrame(
                Duration.millis(TEMPO_DE_PROCESSAMENTO_TABELA),
                new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    historico = creditService.findAll(size, page);

                    List<Credit> content = historico.getContent();
                    ObservableList<Credit> observableListCreditos = FXCollections.observableArrayList(content);
                    tabelaHistorico.setItems(observableListCreditos);

                    // Pages are zero-based. First and previous are disabled on the first page, and
                    // next and last are disabled on the last page.
                    botaoPrimeiraPaginaHistorico.setDisable(historico.getPagination().isFirst());
                    botaoPaginaAnteriorHistorico.setDisable(historico.getPagination().isFirst());
                    botaoProximaPaginaHistorico.setDisable(historico.getPagination().isLast());
                    botaoUltimaPaginaHistorico.setDisable(historico.getPagination().isLast());
                    // Three placeholders in the bundle text are replaced in order: "0." with the
                    // page count, " 0" with the one-based page, and "_0" with the element count.
                    // For example, totalPages 5 and page 2 give "5." and " 3".
                    labelPaginacaoHistorico.setText(resourceBundle.getString("LABEL.INFO_PAGINACAO")
                            .replace("0.", historico.getPagination().getTotalPages() + ".")
                            .replace(" 0", " " + (historico.getPagination().getPage().intValue() + 1))
                            .replace("_0", " " + historico.getPagination().getNumberOfElements())
                    );
                } catch (Exception ex) {
                    // On any failure the error is shown, the table is emptied, and only the
                    // element-count placeholder is set to "0".
                    notificacaoUtil.mostarMensagemDeErro(ex.getMessage());
                    tabelaHistorico.getItems().clear();
                    labelPaginacaoHistorico.setText(resourceBundle.getString("LABEL.INFO_PAGINACAO").replace("_0", "0"));
                }
                mostrarPainelDeProcesso(false, painelHistorico);
            }
        }
        ));
        timeline.setCycleCount(1);
        timeline.play();
    }
    
    @FXML
    private void carregarPrimeiraPaginaHistorico(ActionEvent event) {
        // The first page is always requested with size 20 and index 0, which is the same request
        // used when the history sub-menu opens.
        carregarHistorico(20L, 0L);
    }
    
    @FXML
    private void carregarPaginaAnteriorHistorico(ActionEvent event) {
        // This requires historico from an earlier load. It stays null until the first findAll
        // succeeds.
        carregarHistorico(historico.getPagination().getSize().longValue(), historico.getPagination().getPage().longValue() - 1);
    }
    
    @FXML
    private void carregarProximaPaginaHistorico(ActionEvent event) {
        // Moves one page forward, keeping the size of the page last loaded.
        carregarHistorico(historico.getPagination().getSize().longValue(), historico.getPagination().getPage().longValue() + 1);
    }
    
    @FXML
    private void carregarUltimaPaginaHistorico(ActionEvent event) {
        // With totalPages 5, the last page requested is index 4.
        carregarHistorico(historico.getPagination().getSize().longValue(), historico.getPagination().getTotalPages().longValue() - 1);
    }

    @FXML
    private void mostarMenu(ActionEvent event) {
        // The sender is cast to ToggleButton, so this handler only fits the sub-menu buttons.
        ToggleButton toggleButton = (ToggleButton) event.getSource();
        selecionarMenu(toggleButton);
        // In a ToggleGroup a click on the already selected button deselects it. Setting it
        // selected again keeps one sub-menu selected.
        toggleButton.setSelected(true);
    }

    /**
     * Index of the instruction image now shown. The previous and next handlers and the hide
     * handler keep it in step with the two buttons' disabled state.
     */
    int indice = 0;

    @FXML
    private void mostarAntigaDeInstrucoesDeCarregamentos(MouseEvent event) {
        // The index is decremented before use. Previous is disabled at 0, so from index 1 it shows
        // image 0 and then disables previous.
        imagemViewInstrucoesDeCarregamento.setImage(imagensDeCarregamento.get(--indice));
        botaoNext.setDisable(false);

        if (indice == 0) {
            botaoPrevious.setDisable(true);
            return;
        }
    }

    @FXML
    private void mostarProximaInstrucoesDeCarregamentos(MouseEvent event) {
        // The index is incremented before use. At index 3 it shows image 4, which is size() - 1
        // for five images, and then disables next.
        imagemViewInstrucoesDeCarregamento.setImage(imagensDeCarregamento.get(++indice));
        botaoPrevious.setDisable(false);

        if (indice == imagensDeCarregamento.size() - 1) {
            botaoNext.setDisable(true);
            return;
        }
    }

    @FXML
    private void procesarRecarga(ActionEvent event) {
        try {            
            // Spaces are removed before validation, so "1234 5678" is checked and sent as
            // "12345678".
            String creditos = txtCarregamentosCodigo.getText().replace(" ", "").trim();
            
            if (!NumeroValidator.isCodigoDeRecarga(creditos)) {
                notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CREDITO.CODIGO_DE_RECARGA_INVALIDO"));
                // Only the validation failure turns the loading state off here, and this method
                // never turns it on.
                mostrarPainelDeProcesso(false, painelCarregamentos);
                return;
            }
            
            creditService.recharge(creditos);             
            // After a recharge the balance is read back from the service and pushed to the layout,
            // and then the code field is cleared.
            layoutController.actualizarCreditos(creditService.getCredits());
            txtCarregamentosCodigo.setText("");
            notificacaoUtil.mostarMensagemDeSucesso(resourceBundleMensagemDeSucesso.getString("CREDITO.CARREGAMENTO"));
        } catch (MimoException ex) {
            // The message is lower-cased first, so each check below ignores case. "invalid
            // voucher" and "voucher is required" must match the whole message, and the others need
            // only appear in it.
            String message = ex.getMessage().toLowerCase();   
            if (message.equals("invalid voucher")) {
                notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CREDITO.CODIGO_DE_RECARGA_INVALIDO"));
            } else if (message.equalsIgnoreCase("voucher is required")) {
                notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CREDITO.CODIGO_DE_RECARGA_OBRIGATORIO"));
            } else if (message.contains("was already used")) {
                notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CREDITO.CODIGO_DE_RECARGA_USADO"));
            } else if (message.contains("is expired")) {
                notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CREDITO.CODIGO_DE_RECARGA_EXPIRADO"));
            } else if (message.contains("resource not found") || message.contains("voucher not found")) {
                notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CREDITO.CODIGO_DE_RECARGA_INVALIDO"));
            } else {
               notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CREDITO.ERRO_GERAL")); 
            }
        }
    }

    /**
     * Resets all three bars, then gives the selected colour to the first child of the button's
     * VBox parent. The button's parent must be a VBox or the cast throws.
     */
    private void selecionarMenu(ToggleButton toggleButton) {
        adicionarCorPadraoDaBarraDeMenu();

        VBox parent = (VBox) toggleButton.getParent();
        parent.getChildren().get(0).setStyle(BACKGROUND_MENU_SELECIONADO);

        mostarPainelDoMenuSelecionado(toggleButton);
    }

    /**
     * Actualiza a cor de todas barras atribuindo a cor de background negativa
     */
    private void adicionarCorPadraoDaBarraDeMenu() {
        barraSubMenuCarregamentos.setStyle(BACKGROUND_MENU_NORMAL);
        barraSubMenuTransferencias.setStyle(BACKGROUND_MENU_NORMAL);
        barraSubMenuHistorico.setStyle(BACKGROUND_MENU_NORMAL);
    }

    /**
     * Mostra o painel seleccionado pelo usuario
     * @param toggleButton 
     */
    private void mostarPainelDoMenuSelecionado(ToggleButton toggleButton) {
        // All three panels are hidden first, so exactly one is visible after a match. An id
        // matching no case leaves all three hidden.
        painelCarregamentos.setVisible(false);
        painelTransferencia.setVisible(false);
        painelHistorico.setVisible(false);

        switch (toggleButton.getId()) {
            case "subMenuCarregamentos":
                painelCarregamentos.toFront();
                painelCarregamentos.setVisible(true);
                break;
            case "subMenuTransferencias":
                painelTransferencia.toFront();
                painelTransferencia.setVisible(true);
                break;
            case "subMenuHistorico":
                painelHistorico.toFront();
                painelHistorico.setVisible(true);
                // History is reloaded from the first page each time this sub-menu is shown.
                carregarHistoricoDeRecargas();
                break;
        }
    }

    @FXML
    private void mostrarPainelDeInstrucoes(MouseEvent event) {
    }

    @FXML
    private void ocultarPainelDeInstrucaoDeCarregamentoPeloMulticaixa(ActionEvent event) {
        // Resets the instruction viewer to image 0 with previous disabled, so the next opening
        // starts at step one.
        indice = 0;
        botaoPrevious.setDisable(true);
        botaoNext.setDisable(false);
        stagePainelCarregamentoPeloMulticaixa.hide();
        imagemViewInstrucoesDeCarregamento.setImage(imagensDeCarregamento.get(indice));
    }

    public void setToken(String token) {
        this.token = token;
        // The services depend on the token, so this must be called before any recharge, transfer
        // or history action. Until then creditService and messageService are null.
        inicializarInstanciasDeServicos();
    }

    /**
     * Cria as instancias dos servicos
     */
    private void inicializarInstanciasDeServicos() {
        creditService = ServiceFactory.createCreditService(token);        
        messageService = ServiceFactory.createMessageService(token);
        carregarHistoricoDeRecargas();
    }

    /**
     * Carrega o historico de recargas
     */
    private void carregarHistoricoDeRecargas() {
        // The background Task only posts carregarHistorico back to the JavaFX thread with
        // Platform.runLater, so findAll itself runs on that thread. The empty catch drops any
        // exception thrown while the page load is set up.
        Task<String> task = new Task<String>() {
            @Override
            protected String call() throws Exception {
                Platform.runLater(() -> {
                    try {
                        carregarHistorico(20L, 0L);
                    } catch (Exception ex) {
                    }
                });
                return null;
            }
        };
        new Thread(task).start();
    }

    /**
     * Atraso em milissegundos antes de processar as accoes
     */
    int TEMPO_DE_PROCESSAMENTO_TABELA = 100;
    @FXML
    private void transferirCreditos(ActionEvent event) {
        mostrarPainelDeProcesso(true, painelTransferencia);

        Timeline timeline = new Timeline(new KeyFrame(
                Duration.millis(TEMPO_DE_PROCESSAMENTO_TABELA),
                new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    
                    // The recipient must pass TelefoneValidator, and the quantity must pass
                    // NumeroValidator before Integer.parseInt is called.
                    String utilizador = txtTransferenciaUtilizador.getText().trim();
                    String quantidade = txtTransferenciaQuantidade.getText().trim();
                    
                    if (!TelefoneValidator.isTelefone(utilizador)) {
                        notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CREDITO.TELEFONE"));
                        // Each validation failure turns the loading state off itself before
                        // returning, because the return skips the call at the end of the handler.
                        mostrarPainelDeProcesso(false, painelTransferencia);
                        return;
                    }
                    
                    if (!NumeroValidator.isNumero(quantidade)) {
                        notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CREDITO.QUANTIDADE"));
                        mostrarPainelDeProcesso(false, painelTransferencia);
                        return;
                    }

                    Credit creditoActual = creditService.transfer(Integer.parseInt(quantidade), utilizador);
                    // The layout's balance is taken from the actualBalance in the transfer result,
                    // with no second service call.
                    layoutController.actualizarCreditos(creditoActual.getActualBalance());
                    
                    // In the success text "XX" becomes the amount transferred and "YY" the
                    // recipient.
                    notificacaoUtil.mostarMensagemDeSucesso(resourceBundleMensagemDeSucesso.getString("CREDITO.TRANSFERENCIA")
                            .replace("XX", creditoActual.getBalance())
                            .replace("YY", creditoActual.getTo())
                    );
                    
                      if (comboTransferenciaNoficacao.isSelected()) {
                          // When the checkbox is ticked, the recipient receives a message in which
                          // "XX" is the amount and "YY" the sender, as returned by the transfer.
                          messageService.send(resourceBundleMensagemDeSucesso.getString("CREDITO.MENSAGEM_NOTIFICACAO").replace("XX", creditoActual.getBalance())
                                  .replace("YY",  creditoActual.getFrom()) , creditoActual.getTo());
                      }
                    
                    // The form is cleared and the history reloaded only after a transfer succeeds,
                    // so on any error the user's input stays in place.
                    limparPainelDeTransferencia();
                    carregarHistoricoDeRecargas();
                } catch (MimoException ex) {
                    // Each check lower-cases the message, so the Portuguese unavailable-service
                    // text and the English texts match whatever their case.
                    if (ex.getMessage().toLowerCase().contains("serviço não está disponível")) {
                        notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CREDITO.SERVICO_INDISPONIVEL"));
                    } else if (ex.getMessage().toLowerCase().contains("user not found")) {
                        // In both of these messages "XX" is replaced with the phone number typed,
                        // read again from the field.
                        notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro
                                .getString("CREDITO.UTILIZADOR_INEXISTENTE").replace("XX", txtTransferenciaUtilizador.getText().trim())
                        );
                   }  else if (ex.getMessage().toLowerCase().contains("balance must be")) {
                        notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro
                                .getString("CREDITO.INVALIDO").replace("XX", txtTransferenciaUtilizador.getText().trim())
                        );
                    } else {
                        notificacaoUtil.mostarMensagemDeErro(ex.getMessage());
                    }
                } catch (NumberFormatException ex) {
                    // Digits too many for an int pass the check above but not the parse.
                    notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CREDITO.QUANTIDADE"));
                } catch (RuntimeException ex) {
                    // Any other runtime error shows its raw message.
                    notificacaoUtil.mostarMensagemDeErro(ex.getMessage());
                }

                // This is reached after success, a MimoException or any other error, but not
                // after the validation returns above.
                mostrarPainelDeProcesso(false, painelTransferencia);

            }
        }
        ));
        timeline.setCycleCount(1);
        timeline.play();
    }

    /**
     * Shows or hides the shared loading image and disables or enables the given panel. Each true
     * call is paired with a false call on the same panel.
     */
    private void mostrarPainelDeProcesso(boolean value, Pane painel) {
        labelLoading.setVisible(value);
        painel.setDisable(value);
    }

    private void limparPainelDeCarregamento() {
        txtCarregamentosCodigo.setText("");
    }

    private void limparPainelDeTransferencia() {
        txtTransferenciaUtilizador.setText("");
        txtTransferenciaQuantidade.setText("");
        comboTransferenciaNoficacao.selectedProperty().setValue(Boolean.FALSE);
    }

    public void setLayoutController(LayoutController layoutController) {
        this.layoutController = layoutController;        
        // The recharge controls stay enabled only while the user's credit value passes
        // NumeroValidator.isNumero, and this is checked once, when the layout is set.
        if  (NumeroValidator.isNumero(layoutController.getUtilizador().getCredits())) {
            painelCarregamentosUI.setDisable(false);
        } else {
             painelCarregamentosUI.setDisable(true);
        }
       
    }

    private Stage stagePainelCarregamentoPeloMulticaixa;
    @FXML
    private void mostrarPainelDeInstrucoesDeCarregamentosPorMultiCaixa(MouseEvent event) {
        // screenX - sceneX gives the scene origin on screen, and half the stage size is added to
        // that. A click at screenX 900 and sceneX 300 with a 420-wide stage puts X at 600 + 210 =
        // 810.
        stagePainelCarregamentoPeloMulticaixa.setX(event.getScreenX() - event.getSceneX() + stagePainelCarregamentoPeloMulticaixa.getWidth() / 2);
        stagePainelCarregamentoPeloMulticaixa.setY(event.getScreenY() - event.getSceneY() + stagePainelCarregamentoPeloMulticaixa.getHeight() / 2);
        stagePainelCarregamentoPeloMulticaixa.show();
    }

    /**
     * Cria uma stage modal com o painel de instrucoes de carregamento
     */
    private void criarStagePainelCarregamentoPeloMulticaixa() {
        try {
            // The clone of an anonymous Cloneable builds and returns the HBox. Only clone's
            // checked exception is caught below, and in that case the stage field stays null.
            Parent parent = (Parent) new Cloneable() {
                @Override
                protected Object clone() throws CloneNotSupportedException {
                    // Min, max and preferred sizes are all set to 412 by 341, fixing the box at
                    // that size. applyCss and layout are called before the box has a scene.
                    HBox parent = new HBox(painelAdicionaNota);
                    parent.setMaxWidth(412);
                    parent.setMaxHeight(341);
                    parent.setMinWidth(412);
                    parent.setMinHeight(341);
                    parent.setPrefWidth(412);
                    parent.setPrefHeight(341);
                    parent.setAlignment(Pos.CENTER);
                    parent.applyCss();
                    parent.layout();
                    new TelaArrastavel().addDraggableNode(parent);
                    return parent;
                }
            }.clone();

            DropShadow dropShadow = new DropShadow();
            dropShadow.setRadius(5.0);
            dropShadow.setOffsetX(3.0);
            dropShadow.setOffsetY(3.0);
            dropShadow.setColor(Color.color(0.4, 0.5, 0.5));

            Scene scene = new Scene(parent, Color.TRANSPARENT);
            // The stylesheets of this screen's root are copied, so the moved panel keeps the CSS
            // it had in the main scene.
            scene.getStylesheets().addAll(root.getStylesheets());
            parent.setEffect(dropShadow);

            // A transparent stage with a transparent scene fill leaves only the box and its shadow
            // visible. The stage is 8 px wider and 9 px taller than the box.
            stagePainelCarregamentoPeloMulticaixa = new Stage(StageStyle.TRANSPARENT);
            stagePainelCarregamentoPeloMulticaixa.setScene(scene);
            // Application-modal, so other windows of the application take no input while the
            // instructions are shown.
            stagePainelCarregamentoPeloMulticaixa.initModality(Modality.APPLICATION_MODAL);
            stagePainelCarregamentoPeloMulticaixa.setWidth(420);
            stagePainelCarregamentoPeloMulticaixa.setHeight(350);
        } catch (CloneNotSupportedException ex) {
           
        }
    }

    /**
     * Aceita apenas digitos no codigo de recarga, ate 14 caracteres
     * 
     * @param event
     */
    @FXML
    private void validarToken(KeyEvent event) {
        // A typed key is consumed, and so never reaches the field, if it is not one digit or if
        // the trimmed text already has 14 characters. With 14 digits in the field, a 15th digit is
        // blocked.
        if (!event.getCharacter().matches("\\d") || (txtCarregamentosCodigo.getText().trim().length() == 14)) {
            event.consume();
        }
    }


}
