/*
 * Drives a JavaFX screen with three sub-menus: composing and sending SMS text to phone numbers and
 * groups, now or at a scheduled time; browsing sent messages page by page with a per-message
 * details window; and keeping reusable notes. initialize builds the tables, popups, detail stages
 * and two sub-windows. setToken must follow it, since it creates every service from the token and
 * starts the first table loads. Table loads, deletes and note saves run on the FX thread from
 * one-shot Timelines. File import and the sender list run on worker threads that post control
 * updates back with Platform.runLater, and carregarGrupos fills grupos on a Service worker.
 * Recipients live in shared collections plus a running count capped at 10000.
 */
package ao.it.mimo.desktop.controller;

import ao.it.mimo.api.domain.Group;
import ao.it.mimo.api.domain.Message;
import ao.it.mimo.api.domain.Note;
import ao.it.mimo.api.domain.Recipient;
import ao.it.mimo.api.domain.SenderId;
import ao.it.mimo.api.exception.MimoException;
import ao.it.mimo.api.pagination.Page;
import ao.it.mimo.api.service.ContactService;
import ao.it.mimo.api.service.CreditService;
import ao.it.mimo.api.service.GroupService;
import ao.it.mimo.api.service.MessageService;
import ao.it.mimo.api.service.NoteService;
import ao.it.mimo.api.service.SenderIdService;
import ao.it.mimo.api.service.ServiceFactory;
import ao.it.mimo.desktop.bean.MensagemBean;
import ao.it.mimo.desktop.bean.NotaBean;
import ao.it.mimo.desktop.components.PainelDestinatario;
import ao.it.mimo.desktop.constantes.MensagemField;
import ao.it.mimo.desktop.constantes.UriResource;
import ao.it.mimo.desktop.file.ExcelUtil;
import ao.it.mimo.desktop.util.CabecalhoDefaultCheckBox;
import ao.it.mimo.desktop.util.NotificacaoUtil;
import ao.it.mimo.desktop.util.TelaArrastavel;
import ao.it.mimo.desktop.validator.MensagemValidator;
import ao.it.mimo.desktop.validator.NumeroValidator;
import ao.it.mimo.desktop.validator.TelefoneValidator;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDatePicker;
import com.jfoenix.controls.JFXPopup;
import com.jfoenix.controls.JFXTextField;
import com.jfoenix.controls.JFXTimePicker;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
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
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;
import javafx.util.Duration;
import javafx.util.StringConverter;

import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;

/**
 * Loaded from FXML with a ResourceBundle, because initialize reads that bundle's locale to load
 * the error and success bundles; no server call can work until setToken has built the services.
 */
public class MensagensController implements Initializable {

    /**
     * Inline styles for the colored bar beside each sub-menu: adicionarCorPadraoDaBarraDeMenu
     * applies the normal one to all three bars, then selecionarMenu applies the selected one to
     * the active bar.
     */
    private String BACKGROUND_MENU_SELECIONADO = "-fx-background-color: #5599DB";
    private String BACKGROUND_MENU_NORMAL = "-fx-background-color: #F6F6F6";

    @FXML
    private ToggleButton subMenuEnviarMensagem;
    @FXML
    private ToggleButton subMenuMensagensEnviadas;
    @FXML
    private ToggleButton subMenuNotas;

    @FXML
    private Label barraSubMenuEnviarMensagen;
    @FXML
    private Label barraSubMenuMensagensEnviadas;
    @FXML
    private Label barraSubMenuNotas;

    @FXML
    private VBox subMenuEnviarMensagemUmbella;
    @FXML
    private VBox subMenuMensagensEnviadasUmbella;
    @FXML
    private VBox subMenuNotasUmbella;

    private TableView<?> tabelaGrupos;
    private TableView<?> tabelaContactos;

    /**
     * Modal window for picking contacts and groups, built once in initialize by
     * carregarJanelaContactoGrupo and shown by abrirPainelAdicionaContactoOuGrupo.
     */
    private Stage stageContactoGrupo;
    private ContactoGrupoController contactoGrupoController;

    @FXML
    private AnchorPane root;
    @FXML
    private AnchorPane painelMensagensEnviadas;
    @FXML
    private AnchorPane painelEnviarMensagens;

    /**
     * All created together in inicializarInstanciasDeServicos from the token; every server call in
     * this class goes through one of these, so none may run before setToken.
     */
    private MessageService messageService;
    private NoteService noteService;
    private ContactService contactService;
    private GroupService groupService;
    private CreditService creditService;

    /**
     * Token the services were built with; getToken hands it out again.
     */
    private String token;

    @FXML
    private TableView<MensagemBean> tabelaMensagens;
    @FXML
    private TableColumn<MensagemBean, Boolean> colunaCheckBoxTabelaMensagens;
    @FXML
    private TableColumn<MensagemBean, MensagemBean> colunaConteudoTabelaMensagens;
    @FXML
    private TableColumn<MensagemBean, MensagemBean> colunaDetalhesTabelaMensagens;

    @FXML
    private ImageView labelLoading;

    private Image imagemVerDetalhes;
    private Image imagemSucesso;
    private Image imagemErro;
    private Image imagemPendente;

    /**
     * The FXML bundle plus the error and success bundles, looked up in the same locale.
     */
    ResourceBundle resourceBundle;
    ResourceBundle resourceBundleMensagemDeErro;
    ResourceBundle resourceBundleMensagemDeSucesso;

    /**
     * Checked rows of the two tables; emptied on menu switch, after deletes and when rows reload.
     */
    private Set<MensagemBean> mensagensSelecionadas;
    private Set<NotaBean> notasSelecionadas;
    /**
     * Passed to every PainelDestinatario, which keeps its entries; enviarSMS only checks it for
     * emptiness, and adicionarDestinatario looks up raw input text in it to skip duplicates.
     */
    private List<String> listaDeDestinatarios;
    /**
     * Numbers to send to, handed to PainelDestinatario for phone entries; enviarSMS() sends them
     * in one call or in batches.
     */
    private Set<String> listaDeDestinatariosTelefone;
    /**
     * Group names to send to, handed to PainelDestinatario for group entries and sent by name.
     */
    private Set<String> listaDeDestinatariosGrupos;
    /**
     * Five M letters give the full month name in the default locale; used for the date line in the
     * sent-messages table, with a literal pipe padded by three spaces before the time.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMMM yyyy   '|'   HH:mm:ss");

    @FXML
    private JFXTextField txtPesquisaMensagens;

    @FXML
    private Button botaoPrimeiraPagina;
    @FXML
    private Button botaoPaginaAnterior;
    @FXML
    private Button botaoProximaPagina;
    @FXML
    private Button botaoUltimaPagina;
    @FXML
    private Label labelPaginacaoMensagem;

    @FXML
    private Label senderIdDetalhesMensagens;
    @FXML
    private Label dataHoraDetalhesMensagens;
    @FXML
    private TableView<Recipient> tabelaDetalhesMensagens;
    @FXML
    private TableColumn<Recipient, Recipient> colunaConteudoDetalhesMensagens;
    @FXML
    private TableColumn<Recipient, String> colunaEstadoDetalhesMensagens;
    @FXML
    private TextArea labelConteudoDetalhesMensagens;

    @FXML
    private AnchorPane painelDetalhesMensagens;

    ToggleGroup toggleGroupSubMenus;

    @FXML
    private AnchorPane painelNotas;

    @FXML
    private JFXTextField txtPesquisaNota;

    @FXML
    private TableView<NotaBean> tabelaNotas;
    @FXML
    private TableColumn<NotaBean, Boolean> colunaCheckBoxTabelaNotas;
    @FXML
    private TableColumn<NotaBean, String> colunaTituloTabelaNotas;
    @FXML
    private TableColumn<NotaBean, String> colunaConteudoTabelaNotas;
    @FXML
    private TableColumn<NotaBean, NotaBean> colunaDetalhesNota;

    @FXML
    private Label labelPaginacaoNotas;

    @FXML
    private Button botaoPrimeiraPaginaNotas;
    @FXML
    private Button botaoPaginaAnteriorNotas;
    @FXML
    private Button botaoProximaPaginaNotas;
    @FXML
    private Button botaoUltimaPaginaNotas;

    @FXML
    private AnchorPane painelAdicionaNota;
    @FXML
    private JFXTextField txtTituloAdicionaNota;
    @FXML
    private TextArea txtConteudoAdicionaNota;

    @FXML
    private Label labelTituloNota;

    @FXML
    private JFXButton botaoCriaNota;
    @FXML
    private JFXButton botaoEditaNota;
    @FXML
    private JFXButton botaoAlteraNota;

    /**
     * Null while a note is being created, otherwise the Note opened from the table; salvarNota
     * picks add or update from it.
     */
    private Note notaSelecionada;

    @FXML
    private Button botaoExcluiNota;
    private Button botaoReenviaNota;

    @FXML
    private FlowPane painelBotaoPaginacaoNotas;

    @FXML
    private Button botaoExcluiMensagens;
    @FXML
    private Button botaoReenviaMensagem;

    @FXML
    private FlowPane painelBotaoPaginacaoMensagens;

    @FXML
    private JFXComboBox<String> comboEnviarSmsSenderId;
    @FXML
    private JFXTextField txtEnviarSmsDestinatario;
    @FXML
    private TextArea txtEnviarSmsConteudo;

    @FXML
    private Label labelEnviarSmsParte;
    @FXML
    private Label labelEnviarSmsCaracteresRestantes;

    @FXML
    private FlowPane painelDestinatariosAdicionados;

    /**
     * Reads a chosen spreadsheet into a list of recipient strings for carregaFicheirorExcel.
     */
    private ExcelUtil excelUtil = new ExcelUtil();
    private LayoutController layoutController;
    SenderIdService senderIdService;
    /**
     * Sender preselected in the combo; adicionarSenderIdNaComboBox overwrites it with a sender
     * whose getPattern() is true.
     */
    String defaultSenderId = "MIMO";
    /**
     * Both window stages are rebuilt on every open by their criarStage methods, each wrapping an
     * FXML panel that is moved out of this screen.
     */
    private Stage stagePainelDetalhesDaMensagem;
    private Stage stagePainelNota;

    @FXML
    private Label labelNotaParte;

    @FXML
    private Label labelNotaCaracteresRestantes;

    @FXML
    private Label labelQuantidadeDeDestinatarios;

    private JFXPopup popupTabelaMensagem;
    private JFXPopup popupTabelaNotas;
    private JFXPopup popupTxtConteudoEnviarMensagem;

    /**
     * Last page fetched by carregarMensagens and carregarNotas; the previous, next and last page
     * handlers read size, index and total pages from them, so one load must have succeeded first.
     */
    private Page<Message> mensagens;
    private Page<Note> notas;

    List<MensagemBean> mensagemBeans;
    /**
     * Header check boxes are recreated on every successful table load, each given the new table,
     * the shared selection set and the delete button; the popups' select-all ticks them.
     */
    CabecalhoDefaultCheckBox<MensagemBean> cabecalhoCheckBoxMensagem;
    CabecalhoDefaultCheckBox<NotaBean> cabecalhoCheckBoxCampanha;

    /**
     * Popup entries; validarBotoesDoPopupDaTabelaMensagem copies the toolbar buttons' enabled
     * state into them each time the popup opens.
     */
    private JFXButton reenviaMensagemSelecionada;
    private JFXButton excluiTodasMensagens;
    private Button selecionaTodasMensagens;

    private JFXButton enviaCampanha;
    private JFXButton editaCampanhas;
    private JFXButton excluiTodasCampanhas;
    private JFXButton selecionaTodasCampanhas;

    @FXML
    private JFXCheckBox botaoEnviarSmsAgendamento;
    @FXML
    private JFXDatePicker txtEnviarSmsData;
    @FXML
    private JFXTimePicker txtEnviarSmsHora;

    /**
     * Keeps hours and minutes only; both the time picker's converter and the initial value set in
     * initialize go through it.
     */
    private DateTimeFormatter formatadorDeHora = DateTimeFormatter.ofPattern("HH:mm", new Locale("pt", "AO"));
    /**
     * Used for the date and time in the message details window: day, month and year joined by
     * hyphens, then 24-hour time with seconds.
     */
    private SimpleDateFormat formatadorDeDataHora = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    private Image imagemEdit;
    private Image imagemResend;
    private Image imagemSelectAll;
    private Image imagemDeleteAll;
    private Image imagemTootipDestinatariosExcel;

    @FXML
    private Label botaoExcluiTodosDestinatarios;

    /**
     * Notifications are placed at LayoutController.X and LayoutController.Y, read when this field
     * is initialized.
     */
    private NotificacaoUtil notificacaoUtil = new NotificacaoUtil(LayoutController.X, LayoutController.Y);

    @FXML
    private Label labelDetalhesMsgMimoId;

    @FXML
    private JFXButton btnImportaDestinatarioExcel;
    @FXML
    private Tooltip tooltipBtnImportaDestinatarioExcel;

    /**
     * Groups matched by name in adicionarDestinatario when typed text is not a phone number;
     * filled by carregarGrupos or setGrupos.
     */
    private List<Group> grupos;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The error and success bundles follow the FXML bundle's locale, so notifications use the
        // screen's language.
        this.resourceBundle = rb;
        this.resourceBundleMensagemDeErro = ResourceBundle.getBundle("ao.it.mimo.desktop.bundles.mensagem_erro", rb.getLocale());
        this.resourceBundleMensagemDeSucesso = ResourceBundle.getBundle("ao.it.mimo.desktop.bundles.mensagem_sucesso", rb.getLocale());

        // Appends a colon to whatever text the FXML bundle gave this label.
        this.labelDetalhesMsgMimoId.setText(this.labelDetalhesMsgMimoId.getText() + ":");

        // These collections must exist before selecionarMenu below, because showing a panel clears
        // both selection sets.
        this.mensagensSelecionadas = new HashSet<>();
        this.notasSelecionadas = new HashSet<>();
        this.listaDeDestinatarios = new ArrayList<>();
        this.listaDeDestinatariosTelefone = new HashSet<>();
        this.listaDeDestinatariosGrupos = new HashSet<>();
        // The count label and the clear-all control stay hidden until a recipient entry is added.
        this.labelQuantidadeDeDestinatarios.setVisible(false);
        this.labelLoading.setVisible(false);
        this.painelDetalhesMensagens.setVisible(true);
        this.botaoExcluiTodosDestinatarios.setVisible(false);

        //so permite agendar para hoje e os seis dias seguintes
        Callback<DatePicker, DateCell> dayCellFactory = new Callback<DatePicker, DateCell>() {
            @Override
            public DateCell call(final DatePicker datePicker) {
                return new DateCell() {
                    @Override
                    public void updateItem(LocalDate item, boolean empty) {
                        super.updateItem(item, empty);
                        // Both bounds are recomputed from the clock on each cell update, so the
                        // enabled window follows the current day whenever the cells are refreshed.
                        final LocalDate agora = LocalDate.now();
                        final LocalDate ultimoDia = LocalDate.now().plusDays(6);

                        // A day stays enabled when it lies from today to today + 6, whole dates
                        // compared, so the window may cross a month or year end.
                        if (item.isBefore(agora) || item.isAfter(ultimoDia)) {
                            setDisable(true);
                            return;
                        }
                        setDisable(false);
                    }
                };
            }
        };
        this.txtEnviarSmsData.setDayCellFactory(dayCellFactory);
        this.txtEnviarSmsData.setVisible(false);

        this.txtEnviarSmsHora.setVisible(false);
        // Formatting now as HH:mm and parsing it back drops seconds and fractions: a clock at
        // 14:07:33.5 gives 14:07.
        this.txtEnviarSmsHora.setValue(LocalTime.parse(formatadorDeHora.format(LocalTime.now()), formatadorDeHora));
        // A 24-hour picker matches the HH:mm converter set just below.
        this.txtEnviarSmsHora._24HourViewProperty().setValue(true);
        this.txtEnviarSmsHora.converterProperty().setValue(new StringConverter<LocalTime>() {
            @Override
            public String toString(LocalTime object) {
                if (object != null) {
                    return formatadorDeHora.format(object);
                }
                return null;
            }

            @Override
            public LocalTime fromString(String string) {
                // Null or empty text yields no time, which enviarSMS reports as a missing hour
                // when scheduling is on; text not in two-digit HH:mm form makes LocalTime.parse
                // throw.
                if (string == null || string.isEmpty()) {
                    return null;
                }
                return LocalTime.parse(string, formatadorDeHora);
            }
        });

        // The notes panel starts behind the others and hidden; selecionarMenu below then shows
        // only the send panel.
        this.painelNotas.toBack();
        this.painelNotas.setVisible(false);
        // Defaults the schedule date to today, the first day the cell factory allows.
        this.txtEnviarSmsData.setValue(LocalDate.now());

        // The three sub-menu buttons form one group, so only one is selected at a time.
        toggleGroupSubMenus = new ToggleGroup();
        toggleGroupSubMenus.getToggles().addAll(subMenuEnviarMensagem, subMenuMensagensEnviadas, subMenuNotas);
        toggleGroupSubMenus.selectToggle(subMenuEnviarMensagem);

        selecionarMenu(subMenuEnviarMensagem);

        // Icons are loaded before the popups and tables below are built, since those read these
        // images.
        imagemVerDetalhes = new Image(MensagensController.class.getClassLoader().getResourceAsStream("ao/it/mimo/desktop/images/mimo_pesquisar.png"));
        imagemSucesso = new Image(MensagensController.class.getClassLoader().getResourceAsStream("ao/it/mimo/desktop/images/mimo_sucesso.png"));
        imagemErro = new Image(MensagensController.class.getClassLoader().getResourceAsStream("ao/it/mimo/desktop/images/mimo_erro.png"));
        imagemPendente = new Image(MensagensController.class.getClassLoader().getResourceAsStream("ao/it/mimo/desktop/images/mimo_pendente.png"));
        imagemSelectAll = new Image(MensagensController.class.getClassLoader().getResourceAsStream("ao/it/mimo/desktop/images/Checkmark_14px_1.png"));
        imagemDeleteAll = new Image(MensagensController.class.getClassLoader().getResourceAsStream("ao/it/mimo/desktop/images/Delete_14px_1.png"));
        imagemResend = new Image(MensagensController.class.getClassLoader().getResourceAsStream("ao/it/mimo/desktop/images/Forward Arrow_14px_1.png"));
        imagemEdit = new Image(MensagensController.class.getClassLoader().getResourceAsStream("ao/it/mimo/desktop/images/Edit_14px.png"));
        imagemTootipDestinatariosExcel = new Image(MensagensController.class.getClassLoader().getResourceAsStream("ao/it/mimo/desktop/images/excel-importa-destinatarios.png"));

        // A 300 by 300 picture becomes the graphic of the import button's tooltip.
        ImageView imageViewTootipDestinatariosExcel = new ImageView(imagemTootipDestinatariosExcel);
        imageViewTootipDestinatariosExcel.setFitWidth(300);
        imageViewTootipDestinatariosExcel.setFitHeight(300);

        this.tooltipBtnImportaDestinatarioExcel.setGraphic(imageViewTootipDestinatariosExcel);
        this.tooltipBtnImportaDestinatarioExcel.setStyle("-fx-font-size: 18px");

        // The two window builders move their FXML panels out of this scene, and the two sub-window
        // loaders must run before setToken passes the token to their controllers.
        criarPopupDaCaixaDeTextoEnviarMensagem();
        criarPopupTabelaMensagem();
        criarPopupTabelaCampanha();
        criarStagePaineDetalhesDaMensagem();
        criarStagePaineAdicionaNota();
        estruturarTabelaMensagem();
        estruturarTabelaDetalhesMensagem();
        estruturarTabelaNotas();
        criarStageCampanha();
        carregarJanelaContactoGrupo();

        // Empty tables show the localized TABELA.VAZIA text.
        tabelaMensagens.setPlaceholder(new Label(this.resourceBundleMensagemDeErro.getString("TABELA.VAZIA")));
        tabelaNotas.setPlaceholder(new Label(this.resourceBundleMensagemDeErro.getString("TABELA.VAZIA")));

        // Shows and selects the "MIMO" fallback if no sender ids have been set yet.
        if (this.comboEnviarSmsSenderId.getItems().isEmpty()) {
            this.comboEnviarSmsSenderId.getItems().add(this.defaultSenderId);
            this.comboEnviarSmsSenderId.setValue(this.defaultSenderId);
        }
    }

    /**
     * Builds the sender list on a background thread and posts the combo update to the FX thread.
     * Each entry with getPattern() true overwrites defaultSenderId, so the last flagged one wins;
     * with none flagged, the previous default is selected even if it is not in the list. Any
     * exception while reading the list leaves the combo with the single literal fallback sender.
     */
    public void adicionarSenderIdNaComboBox(List<SenderId> content) {
        Task task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                try {
                    List<String> senderIds = new ArrayList<>();
                    content.forEach(sender -> {
                        senderIds.add(sender.getSender());
                        if (sender.getPattern()) {
                            defaultSenderId = sender.getSender();
                        }
                    });
                    Platform.runLater(() -> {
                        ObservableList observableList = FXCollections.observableArrayList(senderIds);
                        comboEnviarSmsSenderId.setItems(observableList);
                        comboEnviarSmsSenderId.setValue(defaultSenderId);
                    });
                } catch (Exception ex) {
                    Platform.runLater(() -> {
                        String defaultSender = "MIMO";
                        ObservableList observableList = FXCollections.observableArrayList(Arrays.asList(defaultSender));
                        comboEnviarSmsSenderId.setItems(observableList);
                        comboEnviarSmsSenderId.setValue(defaultSender);
                    });
                }
                return null;
            }
        };

        new Thread(task).start();
    }

    /**
     * Binds the check column to each bean's selecionado property and feeds the other two columns
     * the whole bean, so a cell can read the message and wire its own button.
     */
    private void estruturarTabelaMensagem() {

        this.colunaCheckBoxTabelaMensagens.setCellValueFactory(new PropertyValueFactory<MensagemBean, Boolean>("selecionado"));
        this.colunaCheckBoxTabelaMensagens.setCellFactory(CheckBoxTableCell.forTableColumn(this.colunaCheckBoxTabelaMensagens));

        colunaConteudoTabelaMensagens.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<MensagemBean, MensagemBean>, ObservableValue<MensagemBean>>() {
            @Override
            public ObservableValue<MensagemBean> call(TableColumn.CellDataFeatures<MensagemBean, MensagemBean> features) {
                return new ReadOnlyObjectWrapper<MensagemBean>(features.getValue());
            }
        });

        colunaConteudoTabelaMensagens.setCellFactory(new Callback<TableColumn<MensagemBean, MensagemBean>, TableCell<MensagemBean, MensagemBean>>() {
            @Override
            public TableCell<MensagemBean, MensagemBean> call(TableColumn<MensagemBean, MensagemBean> param) {

                TableCell<MensagemBean, MensagemBean> cell = new TableCell<MensagemBean, MensagemBean>() {
                    @Override
                    protected void updateItem(MensagemBean messageBean, boolean empty) {
                        super.updateItem(messageBean, empty);
                        // Empty cells and cells past the data get no graphic, so recycled cells do
                        // not keep an old message.
                        if ((messageBean == null) || empty) {
                            setGraphic(null);
                        } else {
                            // If building the row throws, the trace is printed and setGraphic is
                            // not reached, so the cell keeps its previous graphic.
                            try {
                                Tooltip tooltip = new Tooltip(messageBean.getMessage().getText());
                                Label labelConteudo = new Label(messageBean.getMessage().getText());
                                labelConteudo.setWrapText(true);
                                labelConteudo.setStyle("-fx-font-size: 13");

                                Label labelSenderId = new Label(messageBean.getMessage().getSender());
                                labelSenderId.setStyle("-fx-font-weight: bold; -fx-font-size: 12");

                                Label labelDataHora = new Label(simpleDateFormat.format(messageBean.getMessage().getRecordDate()));
                                labelDataHora.setStyle("-fx-font-size: 11");

                                // Text, sender and record date are stacked two pixels apart in a
                                // fixed 50-pixel box, so long texts are clipped; the tooltip
                                // carries the full text.
                                VBox vbox = new VBox(2, labelConteudo, labelSenderId, labelDataHora);
                                vbox.setMaxHeight(50);
                                vbox.setMinHeight(50);
                                vbox.setPrefHeight(50);
                                vbox.setAlignment(Pos.CENTER_LEFT);

                                setGraphic(vbox);
                                setTooltip(tooltip);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                return cell;
            }
        });
        colunaDetalhesTabelaMensagens.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<MensagemBean, MensagemBean>, ObservableValue<MensagemBean>>() {
            @Override
            public ObservableValue<MensagemBean> call(TableColumn.CellDataFeatures<MensagemBean, MensagemBean> features) {
                return new ReadOnlyObjectWrapper<MensagemBean>(features.getValue());
            }
        });

        colunaDetalhesTabelaMensagens.setCellFactory(new Callback<TableColumn<MensagemBean, MensagemBean>, TableCell<MensagemBean, MensagemBean>>() {
            @Override
            public TableCell<MensagemBean, MensagemBean> call(TableColumn<MensagemBean, MensagemBean> param) {
                return new TableCell<MensagemBean, MensagemBean>() {

                    // One button and image per cell instance; cells are reused across rows, so
                    // updateItem sets the style, image and handler again each time.
                    final ImageView buttonGraphic = new ImageView();
                    final Button button = new Button("OK");

                    {
                        button.setGraphic(buttonGraphic);
                        button.setMinSize(20, 20);
                        button.setPrefSize(20, 20);
                        button.setMaxSize(20, 20);
                        button.setCursor(Cursor.HAND);
                    }

                    @Override
                    protected void updateItem(MensagemBean messageBean, boolean empty) {
                        super.updateItem(messageBean, empty);

                        if (messageBean != null) {
                            button.setStyle("-fx-background-radius: 50; -fx-border-radius: 50; -fx-background-color: transparent; -fx-padding: 0;");
                            buttonGraphic.setImage(imagemVerDetalhes);
                            button.setAlignment(Pos.CENTER);
                            setGraphic(button);
                            setAlignment(Pos.CENTER);
                            // Replacing the handler on every update makes a recycled cell open the
                            // details of the row it now shows.
                            button.setOnMouseReleased(new EventHandler<MouseEvent>() {
                                @Override
                                public void handle(MouseEvent event) {
                                    mostrarDetalhesDaMensagem(event, messageBean);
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

    /**
     * Detail rows show each recipient's phone with a status icon on its right, and the state
     * column shows the raw status text.
     */
    private void estruturarTabelaDetalhesMensagem() {
        colunaConteudoDetalhesMensagens.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Recipient, Recipient>, ObservableValue<Recipient>>() {
            @Override
            public ObservableValue<Recipient> call(TableColumn.CellDataFeatures<Recipient, Recipient> features) {
                return new ReadOnlyObjectWrapper<Recipient>(features.getValue());
            }
        });

        colunaConteudoDetalhesMensagens.setCellFactory(new Callback<TableColumn<Recipient, Recipient>, TableCell<Recipient, Recipient>>() {
            @Override
            public TableCell<Recipient, Recipient> call(TableColumn<Recipient, Recipient> param) {
                return new TableCell<Recipient, Recipient>() {
                    final Label button = new Label();
                    final ImageView buttonGraphic = new ImageView();

                    {
                        button.setGraphic(buttonGraphic);
                    }

                    @Override
                    protected void updateItem(Recipient recipient, boolean empty) {
                        super.updateItem(recipient, empty);
                        if (recipient != null) {
                            button.setText(recipient.getPhone());
                            button.setAlignment(Pos.CENTER);
                            button.setContentDisplay(ContentDisplay.RIGHT);
                            setGraphic(button);
                            setAlignment(Pos.CENTER);

                            // The icon comes from the lowercased status: text containing the
                            // delivered phrase gets the success icon, text containing pendente
                            // gets the pending one, and any other text the error one. A status of
                            // "Pendente" lowercases to "pendente" and shows the pending icon.
                            if (recipient.getStatus().toLowerCase().contains("mensagem entregue ao destin")) {
                                buttonGraphic.setImage(imagemSucesso);
                            } else if (recipient.getStatus().toLowerCase().contains("pendente")) {
                                buttonGraphic.setImage(imagemPendente);
                            } else {
                                buttonGraphic.setImage(imagemErro);
                            }
                        } else {
                            setGraphic(null);
                        }
                    }
                };
            }
        });
        colunaEstadoDetalhesMensagens.setCellValueFactory(new PropertyValueFactory<Recipient, String>("status"));
    }

    /**
     * Notes rows get a check column bound to selecionado, title and content read from the wrapped
     * Note, and a button that opens the note.
     */
    private void estruturarTabelaNotas() {
        colunaCheckBoxTabelaNotas.setCellFactory(CheckBoxTableCell.forTableColumn(colunaCheckBoxTabelaNotas));
        colunaCheckBoxTabelaNotas.setCellValueFactory(new PropertyValueFactory<NotaBean, Boolean>("selecionado"));

        colunaTituloTabelaNotas.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<NotaBean, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<NotaBean, String> features) {
                // ObservableValueBase here never fires change events; the value is read from the
                // Note whenever the cell asks, so a changed Note shows new text only when its row
                // is redrawn.
                return new ObservableValueBase<String>() {
                    @Override
                    public String getValue() {
                        return features.getValue().getNota().getTitle();
                    }
                };
            }
        });

        colunaConteudoTabelaNotas.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<NotaBean, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<NotaBean, String> features) {
                return new ObservableValueBase<String>() {
                    @Override
                    public String getValue() {
                        return features.getValue().getNota().getContent();
                    }
                };
            }
        });

        colunaDetalhesNota.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<NotaBean, NotaBean>, ObservableValue<NotaBean>>() {
            @Override
            public ObservableValue<NotaBean> call(TableColumn.CellDataFeatures<NotaBean, NotaBean> features) {
                return new ReadOnlyObjectWrapper<NotaBean>(features.getValue());
            }
        });

        colunaDetalhesNota.setCellFactory(new Callback<TableColumn<NotaBean, NotaBean>, TableCell<NotaBean, NotaBean>>() {
            @Override
            public TableCell<NotaBean, NotaBean> call(TableColumn<NotaBean, NotaBean> param) {
                return new TableCell<NotaBean, NotaBean>() {

                    // Same reuse pattern as the messages table: one button per cell, with the
                    // handler replaced on each update.
                    final ImageView buttonGraphic = new ImageView();
                    final Button button = new Button();

                    {
                        button.setGraphic(buttonGraphic);
                        button.setMinSize(20, 20);
                        button.setPrefSize(20, 20);
                        button.setMaxSize(20, 20);
                    }

                    @Override
                    protected void updateItem(NotaBean notaBean, boolean empty) {
                        super.updateItem(notaBean, empty);
                        if (notaBean != null) {
                            button.setStyle("-fx-background-radius: 50; -fx-border-radius: 50; -fx-background-color: transparent; -fx-padding: 0;");
                            buttonGraphic.setImage(imagemVerDetalhes);
                            button.setAlignment(Pos.CENTER);
                            setGraphic(button);
                            setAlignment(Pos.CENTER);
                            button.setOnMouseReleased(new EventHandler<MouseEvent>() {
                                @Override
                                public void handle(MouseEvent event) {
                                    mostrarNotaSelecionada(event, notaBean.getNota());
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

    /**
     * Reselecting the clicked button keeps one sub-menu selected, because clicking an already
     * selected toggle in a ToggleGroup unselects it.
     */
    @FXML
    private void mostarMenu(ActionEvent event) {
        ToggleButton toggleButton = (ToggleButton) event.getSource();
        selecionarMenu(toggleButton);
        toggleButton.setSelected(true);
    }

    /**
     * Expects the toggle to sit in a VBox whose first child is its colored bar: every bar is
     * reset, that child gets the selected style, and the matching panel is shown.
     */
    private void selecionarMenu(ToggleButton toggleButton) {

        adicionarCorPadraoDaBarraDeMenu();

        VBox parent = (VBox) toggleButton.getParent();
        parent.getChildren().get(0).setStyle(BACKGROUND_MENU_SELECIONADO);

        mostarPainelDoMenuSelecionado(toggleButton);
    }

    private void adicionarCorPadraoDaBarraDeMenu() {
        barraSubMenuEnviarMensagen.setStyle(BACKGROUND_MENU_NORMAL);
        barraSubMenuNotas.setStyle(BACKGROUND_MENU_NORMAL);
        barraSubMenuMensagensEnviadas.setStyle(BACKGROUND_MENU_NORMAL);
    }

    private void mostrarTabelaContactos(ActionEvent event) {
        ToggleButton toggleButton = (ToggleButton) event.getSource();
        toggleButton.setSelected(true);

        tabelaContactos.toFront();
    }

    private void mostrarTabelaGrupos(ActionEvent event) {
        ToggleButton toggleButton = (ToggleButton) event.getSource();
        toggleButton.setSelected(true);

        tabelaGrupos.toFront();
    }

    /**
     * Opens the modal contacts and groups window built by carregarJanelaContactoGrupo.
     */
    @FXML
    private void abrirPainelAdicionaContactoOuGrupo(ActionEvent event) {
        stageContactoGrupo.show();
    }

    private void adicionarContactosOuGruposNaListaDeDestinatario(ActionEvent event) {
        stageContactoGrupo.show();
    }

    /**
     * Must follow initialize: it builds every service from the token, passes the token to the
     * notes and contacts sub-controllers, and starts the first loads of both tables. Groups are
     * not loaded here.
     */
    public void setToken(String token) {
        this.token = token;
        inicializarInstanciasDeServicos();
    }

    private void inicializarInstanciasDeServicos() {
        this.messageService = ServiceFactory.createMessageService(token);
        this.contactService = ServiceFactory.createContactService(token);
        this.creditService = ServiceFactory.createCreditService(token);
        this.groupService = ServiceFactory.createGroupService(token);
        this.noteService = ServiceFactory.createNoteService(token);
        this.senderIdService = ServiceFactory.createSenderIdService(token);

        // Both sub-controllers are set only if initialize managed to load their FXML.
        this.campanhasController.setToken(token);

        this.carregarMensagens();
        this.carregarNotas();

        this.contactoGrupoController.setToken(token);
    }

    /**
     * Fetches groups on a JavaFX Service worker thread and stores them in grupos; any failure
     * stores an empty list, so typed group names then match nothing. The task's value is always
     * null.
     */
    void carregarGrupos() {
        Service<String> service = new Service<String>() {
            @Override
            protected Task<String> createTask() {
                return new Task<String>() {
                    @Override
                    protected String call() throws Exception {
                        try {
                            grupos = groupService.findAll(true).getContent();
                        } catch (Exception e) {
                            grupos = new ArrayList<>();
                        }
                        return null;
                    }
                };
            }
        };

        service.start();
    }

    /**
     * Loads the contacts and groups window as a transparent, application-modal stage using the
     * UriResource.MENSAGEM bundle, and links its controller back here; a failure is swallowed and
     * leaves contactoGrupoController unset.
     */
    private void carregarJanelaContactoGrupo() {
        try {
            stageContactoGrupo = new Stage();

            fxmlLoaderContactoGrupo = new FXMLLoader(this.getClass().getResource("/ao/it/mimo/desktop/fxml/contactogrupo.fxml"), ResourceBundle.getBundle(UriResource.MENSAGEM, this.resourceBundle.getLocale()));
            Parent root = fxmlLoaderContactoGrupo.load();
            Scene scene = new Scene(root, Color.TRANSPARENT);

            stageContactoGrupo.setScene(scene);
            stageContactoGrupo.initStyle(StageStyle.TRANSPARENT);
            stageContactoGrupo.initModality(Modality.APPLICATION_MODAL);

            this.contactoGrupoController = fxmlLoaderContactoGrupo.getController();
            this.contactoGrupoController.setMensagemController(this);

            // Makes the undecorated window movable by dragging its root.
            new TelaArrastavel().addDraggableNode(root);

        } catch (Exception e) {
        }
    }

    /**
     * Reads the recipients on a background thread and posts each one to the FX thread, because
     * adicionarDestinatario touches controls. The panel is re-enabled by a post after them, so only
     * once every queued add has run. A cancelled dialog returns null and nothing happens.
     */
    @FXML
    private void carregaFicheirorExcel(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Excel", "*.xls", "*.xlsx");
        fileChooser.getExtensionFilters().add(extFilter);
        File excel = fileChooser.showOpenDialog(root.getScene().getWindow());

        if (excel != null) {
            // Disables the send panel and shows the loading image until the final post re-enables
            // it.
            mostrarPainelDeProcesso(true, painelEnviarMensagens);

            Task<Void> task = new Task<Void>() {
                @Override
                protected Void call() throws Exception {
                    try {
                        List<String> conteudoDoFicheiro = excelUtil.lerFicheiro(excel);
                        // Timestamps before and after the read go to standard output.
                        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()));
                        if (conteudoDoFicheiro != null) {
                            conteudoDoFicheiro.forEach(destinatario -> {
                                // This count is read on the background thread while the adds run
                                // later on the FX thread; adicionarDestinatario repeats the check
                                // when each post runs, so the cap holds there.
                                if (totalDeDestinatarios < 10000) {
                                    Platform.runLater(() -> {
                                        adicionarDestinatario(destinatario);
                                    });
                                    try {
                                        // A 3 ms pause between posts spaces them out on the FX
                                        // queue: 1000 rows take at least 3 seconds to queue.
                                        Thread.sleep(3);
                                    } catch (InterruptedException e) {
                                    }
                                } else {
                                    // Clears the thread's interrupt flag; the row itself is not
                                    // posted.
                                    Thread.interrupted();
                                }

                            });
                        }
                        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Platform.runLater(() -> mostrarPainelDeProcesso(false, painelEnviarMensagens));
                    return null;
                }
            };
            new Thread(task).start();
        }
    }
    /**
     * Reused buffer holding the current text plus the typed character for the length check.
     */
    private StringBuilder stringBuilder = new StringBuilder();
    /**
     * Null means send now. It is cleared at the start of every send and set only when scheduling.
     */
    Date dataHoraDeAgendamento;

    /**
     * Key handler for the message text area; the counters go to the send panel's labels.
     */
    @FXML
    void calcularMensagem(KeyEvent event) {
        calcularTamanhoDaMensagem(event, this.labelEnviarSmsCaracteresRestantes, this.labelEnviarSmsParte);
    }

    /**
     * The limit check uses the area's text with the key's text appended, so a key that would push
     * the trimmed text past the maximum is consumed. Otherwise the counters are refreshed from the
     * area's text as it stands when the event arrives. Which maximum applies depends on
     * MensagemValidator.isBinary.
     */
    private void calcularTamanhoDaMensagem(KeyEvent event, Label labelCaracteresRestantes, Label labelParte) {
        stringBuilder.delete(0, stringBuilder.length());
        String texto = ((TextArea) event.getSource()).getText();
        stringBuilder.append(texto);
        stringBuilder.append(event.getText());

        Integer totalCaracteres = MensagemValidator.isBinary(texto) ? MensagemField.TAMANHO_MAXIMO_DA_MENSAGEM_COM_CARACTERE_ESPECIAL - texto.length() : MensagemField.TAMANHO_MAXIMO_DA_MENSAGEM_SEM_CARACTERE_ESPECIAL - texto.length();

        if (!atingiuTamanhoMaximo(stringBuilder.toString().trim())) {
            actualizarContadorDeMensagem(labelCaracteresRestantes, labelParte, texto, totalCaracteres);
        } else {
            event.consume();
        }
    }

    /**
     * Shows remaining characters against the maximum for the text's kind and the part count from
     * getTotalDeMensagem; empty text shows the plain maximum and TAMANHO_DA_MENSAGEM_VAZIA. The
     * totalCaracteres argument is overwritten by a fresh computation.
     */
    private void actualizarContadorDeMensagem(Label labelEnviarSmsCaracteresRestantes, Label labelEnviarSmsParte, String texto, Integer totalCaracteres) {
        totalCaracteres = MensagemValidator.isBinary(texto) ? MensagemField.TAMANHO_MAXIMO_DA_MENSAGEM_COM_CARACTERE_ESPECIAL - texto.length() : MensagemField.TAMANHO_MAXIMO_DA_MENSAGEM_SEM_CARACTERE_ESPECIAL - texto.length();

        labelEnviarSmsCaracteresRestantes.setText(texto.isEmpty() ? String.valueOf(MensagemField.TAMANHO_MAXIMO_DA_MENSAGEM_SEM_CARACTERE_ESPECIAL) : totalCaracteres.toString());
        labelEnviarSmsParte.setText(texto.isEmpty() ? String.valueOf(MensagemField.TAMANHO_DA_MENSAGEM_VAZIA) : String.valueOf(getTotalDeMensagem(texto)));
    }

    /**
     * True once the text is longer than the maximum for its kind; text of exactly the maximum
     * length passes, since the remaining count is then zero.
     */
    private boolean atingiuTamanhoMaximo(String texto) {
        Integer totalCaracteres = MensagemValidator.isBinary(texto) ? MensagemField.TAMANHO_MAXIMO_DA_MENSAGEM_COM_CARACTERE_ESPECIAL - texto.length() : MensagemField.TAMANHO_MAXIMO_DA_MENSAGEM_SEM_CARACTERE_ESPECIAL - texto.length();
        return totalCaracteres < 0;
    }

    /**
     * Hides all five panels, including the details and note panels, and empties both selection
     * sets before showing the one that matches the button's fx:id; an unknown id leaves every
     * panel hidden.
     */
    private void mostarPainelDoMenuSelecionado(ToggleButton toggleButton) {
        this.painelMensagensEnviadas.setVisible(false);
        this.painelEnviarMensagens.setVisible(false);
        this.painelNotas.setVisible(false);
        this.painelAdicionaNota.setVisible(false);
        this.painelDetalhesMensagens.setVisible(false);

        mensagensSelecionadas.clear();
        notasSelecionadas.clear();

        switch (toggleButton.getId()) {
            case "subMenuEnviarMensagem":
                this.painelEnviarMensagens.toFront();
                this.painelEnviarMensagens.setVisible(true);
                break;
            case "subMenuMensagensEnviadas":
                this.painelMensagensEnviadas.toFront();
                this.painelMensagensEnviadas.setVisible(true);
                break;
            case "subMenuNotas":
                this.painelNotas.toFront();
                this.painelNotas.setVisible(true);
                break;
            default:
                break;
        }
    }

    /**
     * Counts message parts. For text that MensagemValidator.isBinary accepts, up to 70 characters
     * is one part and longer text is split in 67s, rounded up: 140 gives 140/67 = 2 with remainder
     * 6, so 3 parts. Otherwise up to 160 is one part and longer text uses 153s: 161 gives 2 parts,
     * and 306 gives exactly 2.
     */
    private int getTotalDeMensagem(String texto) {
        if (MensagemValidator.isBinary(texto)) {
            return texto.length() <= 70 ? 1
                    : texto.length() / 67 + (texto.length() % 67 == 0 ? 0 : 1);
        } else {
            return texto.length() <= 160 ? 1
                    : texto.length() / 153 + (texto.length() % 153 == 0 ? 0 : 1);
        }
    }

    /**
     * Validates in this order: at least one recipient, non-empty text, then, only with scheduling
     * on, a date and a time. The schedule is built from the picked date and time in the system
     * default time zone. After a send the panel is cleared, the credits are refreshed and the sent
     * table is reloaded. Known server messages map to localized errors; any other MimoException
     * shows its raw message.
     */
    @FXML
    private void enviarSMS(ActionEvent event) {
        try {
            if (this.listaDeDestinatarios.isEmpty()) {
                this.notificacaoUtil.mostarMensagemDeErro(this.resourceBundleMensagemDeErro.getString("MENSAGENS.DESTINATARIO"));
                return;
            }
            if (this.txtEnviarSmsConteudo.getText().isEmpty()) {
                this.notificacaoUtil.mostarMensagemDeErro(this.resourceBundleMensagemDeErro.getString("MENSAGENS.CONTEUDO"));
                return;
            }
            this.dataHoraDeAgendamento = null;
            if (this.botaoEnviarSmsAgendamento.isSelected()) {
                if (this.txtEnviarSmsData.getValue() == null) {
                    this.notificacaoUtil.mostarMensagemDeErro(this.resourceBundleMensagemDeErro.getString("MENSAGENS.DATA"));
                    return;
                } else if (this.txtEnviarSmsHora.getValue() == null) {
                    this.notificacaoUtil.mostarMensagemDeErro(this.resourceBundleMensagemDeErro.getString("MENSAGENS.HORA"));
                    return;
                }

                LocalDate data = this.txtEnviarSmsData.getValue();
                LocalTime hora = this.txtEnviarSmsHora.getValue();
                LocalDateTime localDateTime = LocalDateTime.of(data, hora);
                this.dataHoraDeAgendamento = Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
            }
            this.enviarSMS();
            this.limparPainelEnviarMensagens();

            // The choice reads dataHoraDeAgendamento, not the check box, because
            // limparPainelEnviarMensagens has just unchecked it.
            this.notificacaoUtil.mostarMensagemDeSucesso(this.dataHoraDeAgendamento == null
                    ? this.resourceBundleMensagemDeSucesso.getString("MENSAGENS.ENVIADA")
                    : this.resourceBundleMensagemDeSucesso.getString("MENSAGENS.AGENDADA"));

            dataHoraDeAgendamento = null;
            // Credits are fetched after the send; a non-numeric answer shows the localized
            // POS_PAGO text instead.
            String creditos = this.creditService.getCredits();
            this.layoutController.actualizarCreditos(NumeroValidator.isNumero(creditos) ? creditos : this.resourceBundle.getString("POS_PAGO"));
            this.labelQuantidadeDeDestinatarios.setVisible(false);
            this.carregarMensagens();
        } catch (MimoException ex) {
            ex.printStackTrace();
            // The first two server messages are compared ignoring case, and the size-limit one by
            // its prefix.
            if (ex.getMessage().equalsIgnoreCase("no recipients")) {
                this.notificacaoUtil.mostarMensagemDeErro(this.resourceBundleMensagemDeErro.getString("MENSAGENS.ENVIADA_SEM_DESTINATARIO"));
                return;
            } else if (ex.getMessage().equalsIgnoreCase("invalid schedule")) {
                this.notificacaoUtil.mostarMensagemDeErro(this.resourceBundleMensagemDeErro.getString("MENSAGENS.AGENDAMENTO_FALHA"));
                return;
            } else if (ex.getMessage().startsWith("Message not sent. Exceeded the maximum allowed")) {
                this.notificacaoUtil.mostarMensagemDeErro(this.resourceBundleMensagemDeErro.getString("MENSAGENS.TAMANHO_EXCEDIDO"));
                return;
            }
            this.notificacaoUtil.mostarMensagemDeErro(ex.getMessage());
        }
    }

    /**
     * Chooses the send call from which recipient sets are filled: both sets go in one call, phones
     * alone go in one call or in batches above 5000, and groups alone go in a call with a true
     * flag. Each branch uses the schedule overload only when the check box is on. With both sets
     * empty nothing is sent.
     */
    private void enviarSMS() throws MimoException {

        if (!listaDeDestinatariosGrupos.isEmpty() && !listaDeDestinatariosTelefone.isEmpty()) {
            if (this.botaoEnviarSmsAgendamento.isSelected()) {
                this.messageService.send(this.comboEnviarSmsSenderId.getValue(), this.txtEnviarSmsConteudo.getText(), this.listaDeDestinatariosTelefone, this.listaDeDestinatariosGrupos, dataHoraDeAgendamento);
            } else {
                this.messageService.send(this.comboEnviarSmsSenderId.getValue(), this.txtEnviarSmsConteudo.getText(), this.listaDeDestinatariosTelefone, this.listaDeDestinatariosGrupos);
            }
        } else if (!this.listaDeDestinatariosTelefone.isEmpty()) {
            //listas grandes sao enviadas em lotes de 1000 destinatarios
            if (this.listaDeDestinatariosTelefone.size() > 5000) {
                // Batches are cut as the set is iterated: 12345 numbers give twelve calls of 1000
                // inside the loop and one of 345 after it. Exactly 5000 numbers skip batching and
                // go in one call. HashSet order decides which numbers share a batch.
                destinatariosAux = new HashSet<>();
                for (String destinatario : this.listaDeDestinatariosTelefone) {
                    this.destinatariosAux.add(destinatario);
                    if (this.destinatariosAux.size() >= 1000) {
                        if (this.botaoEnviarSmsAgendamento.isSelected()) {
                            this.messageService.send(this.comboEnviarSmsSenderId.getValue(), this.txtEnviarSmsConteudo.getText(), this.destinatariosAux, dataHoraDeAgendamento);
                        } else {
                            this.messageService.send(this.comboEnviarSmsSenderId.getValue(), this.txtEnviarSmsConteudo.getText(), this.destinatariosAux);
                        }
                        // Emptying the buffer after each send keeps it at 1000 at most; if a call
                        // throws, the earlier batches have already gone out.
                        destinatariosAux.clear();
                    }
                }

                // Sends the remainder of fewer than 1000 numbers, if any.
                if (!this.destinatariosAux.isEmpty()) {
                    if (this.botaoEnviarSmsAgendamento.isSelected()) {
                        this.messageService.send(this.comboEnviarSmsSenderId.getValue(), this.txtEnviarSmsConteudo.getText(), this.destinatariosAux, dataHoraDeAgendamento);
                    } else {
                        this.messageService.send(this.comboEnviarSmsSenderId.getValue(), this.txtEnviarSmsConteudo.getText(), this.destinatariosAux);
                    }
                    this.destinatariosAux.clear();
                }
            } else {
                if (this.botaoEnviarSmsAgendamento.isSelected()) {
                    this.messageService.send(this.comboEnviarSmsSenderId.getValue(), this.txtEnviarSmsConteudo.getText(), this.listaDeDestinatariosTelefone, dataHoraDeAgendamento);
                } else {
                    this.messageService.send(this.comboEnviarSmsSenderId.getValue(), this.txtEnviarSmsConteudo.getText(), this.listaDeDestinatariosTelefone);
                }
            }
        } else if (!this.listaDeDestinatariosGrupos.isEmpty()) {
            if (this.botaoEnviarSmsAgendamento.isSelected()) {
                this.messageService.send(this.comboEnviarSmsSenderId.getValue(), this.txtEnviarSmsConteudo.getText(), this.listaDeDestinatariosGrupos, true, dataHoraDeAgendamento);
            } else {
                this.messageService.send(this.comboEnviarSmsSenderId.getValue(), this.txtEnviarSmsConteudo.getText(), this.listaDeDestinatariosGrupos, true);
            }
        }
    }

    /**
     * First page of 7 rows, filtered by the search field's current text.
     */
    private void carregarMensagens() {
        carregarMensagens(7L, 0L, this.txtPesquisaMensagens.getText());
    }

    /**
     * Shows the loading state, then runs the fetch from a one-shot Timeline
     * TEMPO_DE_PROCESSAMENTO_TABELA ms later on the FX thread, so the calling handler returns
     * first; the service call itself still blocks the FX thread while it runs.
     */
    private void carregarMensagens(Long size, Long page, String filtro) {
        mostrarPainelDeProcesso(true, painelMensagensEnviadas);

        Timeline timeline = new Timeline(new KeyFrame(Duration.millis(TEMPO_DE_PROCESSAMENTO_TABELA), new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    // Blank or spaces-only filter text uses the unfiltered query.
                    if (filtro.trim().isEmpty()) {
                        mensagens = messageService.findAll(size, page);
                    } else {
                        mensagens = messageService.findAll(size, page, filtro);
                    }
                    mensagemBeans = new ArrayList<>();
                    // Selections are dropped on every reload because the new beans replace the old
                    // rows.
                    mensagensSelecionadas.clear();
                    mensagens.getContent().forEach(mensagem -> mensagemBeans.add(new MensagemBean(mensagem)));
                    ObservableList<MensagemBean> observableListMensagens = FXCollections.observableArrayList(mensagemBeans);
                    tabelaMensagens.setItems(observableListMensagens);

                    // The header check box is rebuilt for the new rows, and the reference is kept
                    // for the popup and row clicks.
                    colunaCheckBoxTabelaMensagens.setGraphic(cabecalhoCheckBoxMensagem = new CabecalhoDefaultCheckBox<MensagemBean>(tabelaMensagens, mensagensSelecionadas, botaoExcluiMensagens));

                    // First and previous share the isFirst flag; next and last share isLast.
                    botaoPrimeiraPagina.setDisable(mensagens.getPagination().isFirst());
                    botaoPaginaAnterior.setDisable(mensagens.getPagination().isFirst());
                    botaoProximaPagina.setDisable(mensagens.getPagination().isLast());
                    botaoUltimaPagina.setDisable(mensagens.getPagination().isLast());

                    // The bundle text carries three markers replaced in this order, each replace
                    // covering every occurrence: "0." gets the total pages, " 0" the zero-based
                    // page index plus one, and "_0" the element count. With 4 pages, index 2 and 7
                    // elements, those places show 4, 3 and 7.
                    labelPaginacaoMensagem.setText(resourceBundle.getString("LABEL.INFO_PAGINACAO")
                            .replace("0.", mensagens.getPagination().getTotalPages() + ".")
                            .replace(" 0", " " + (mensagens.getPagination().getPage() + 1))
                            .replace("_0", " " + mensagens.getPagination().getNumberOfElements()));
                } catch (Exception ex) {
                    // Any failure leaves an empty table with only the "_0" marker replaced.
                    mensagensSelecionadas.clear();
                    mensagemBeans = new ArrayList<>();
                    tabelaMensagens.setItems(FXCollections.observableArrayList(mensagemBeans));
                    labelPaginacaoMensagem.setText(resourceBundle.getString("LABEL.INFO_PAGINACAO").replace("_0", "0"));
                }
                // Both buttons are disabled after a load since nothing is checked; later row
                // clicks enable resend only for exactly one checked row.
                botaoExcluiMensagens.setDisable(mensagensSelecionadas.isEmpty());
                botaoReenviaMensagem.setDisable(mensagensSelecionadas.isEmpty());

                mostrarPainelDeProcesso(false, painelMensagensEnviadas);
            }
        }));
        timeline.setCycleCount(1);
        timeline.play();
    }

    private void actualizarTabelaDasMensagens(ActionEvent event) {
        carregarMensagens();
    }

    @FXML
    private void reenviarMensagem(ActionEvent event) {
        reenviarMensagemSelecionada();
    }

    /**
     * Copies the text of the table's selected row, not the checked set, into the send panel and
     * switches to the send menu, which also clears the selections. With no selected row the lookup
     * throws and the select-one error is shown.
     */
    private void reenviarMensagemSelecionada() {
        try {
            MensagemBean mensagemSelecionada = this.tabelaMensagens.getSelectionModel().getSelectedItem();
            this.setTxtEnviarSmsConteudo(mensagemSelecionada.getMessage().getText());
            this.toggleGroupSubMenus.selectToggle(this.subMenuEnviarMensagem);
            this.selecionarMenu(this.subMenuEnviarMensagem);

        } catch (Exception e) {
            e.printStackTrace();
            this.notificacaoUtil.mostarMensagemDeErro(this.resourceBundleMensagemDeErro.getString("MENSAGENS.SELECCIONE"));
        }
    }

    /**
     * Same as reenviarMensagemSelecionada, using the selected note's content.
     */
    private void enviarCampanhaSelecionada() {
        try {
            NotaBean notaSeleccionada = this.tabelaNotas.getSelectionModel().getSelectedItem();
            this.setTxtEnviarSmsConteudo(notaSeleccionada.getNota().getContent());
            this.toggleGroupSubMenus.selectToggle(this.subMenuEnviarMensagem);
            this.selecionarMenu(this.subMenuEnviarMensagem);
        } catch (Exception e) {
            e.printStackTrace();
            this.notificacaoUtil.mostarMensagemDeErro(this.resourceBundleMensagemDeErro.getString("MENSAGENS.SELECCIONE"));
        }
    }
    /**
     * Delay in ms before deletes and note saves run; table loads use the 5 ms
     * TEMPO_DE_PROCESSAMENTO_TABELA.
     */
    private final int TEMPO_DE_PROCESSAMENTO = 500;
    private final int TEMPO_DE_PROCESSAMENTO_TABELA = 5;
    private Stage stageLoadCampanha;
    private CampanhasController campanhasController;
    TelefoneValidator telefoneValidator;

    @FXML
    private void excluirMensagens(ActionEvent event) {
        excluirMensagensSelecionadas();
    }

    /**
     * After a 500 ms Timeline delay on the FX thread, deletes every checked message in one call
     * carrying their ids. An empty selection only shows an error. On success the selection is
     * cleared and the first page reloaded; on MimoException the selection is kept.
     */
    private void excluirMensagensSelecionadas() {
        mostrarPainelDeProcesso(true, this.painelMensagensEnviadas);
        Timeline timeline = new Timeline(new KeyFrame(Duration.millis(TEMPO_DE_PROCESSAMENTO), new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    final List<Integer> codigosDasMensagens = new ArrayList<>();

                    if (mensagensSelecionadas.isEmpty()) {
                        notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("MENSAGENS.SELECCIONE"));
                        mostrarPainelDeProcesso(false, painelMensagensEnviadas);
                        return;
                    }

                    mensagensSelecionadas.forEach(mensagem -> codigosDasMensagens.add(mensagem.getMessage().getId()));

                    messageService.delete(codigosDasMensagens);

                    notificacaoUtil.mostarMensagemDeSucesso(resourceBundleMensagemDeSucesso.getString("MENSAGENS.EXCLUIDAS"));
                    mensagensSelecionadas.clear();

                    carregarMensagens();
                } catch (MimoException ex) {
                    notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("MENSAGENS.ERRO_EXCLUSAO"));
                }
                // Runs after carregarMensagens has scheduled its reload, so the panel is
                // re-enabled and the loading image hidden before that reload's handler starts.
                mostrarPainelDeProcesso(false, painelMensagensEnviadas);
            }
        }));
        timeline.setCycleCount(1);
        timeline.play();
    }

    @FXML
    private void carregarPrimeiraPagina(ActionEvent event) {
        carregarMensagens();
    }

    @FXML
    private void carregarPaginaAnterior(ActionEvent event) {
        // Page indexes are zero-based; previous, next and last reuse the last fetched page size
        // and the search text now in the field. For the last page, 4 total pages give index 3.
        carregarMensagens(mensagens.getPagination().getSize().longValue(), mensagens.getPagination().getPage().longValue() - 1L, this.txtPesquisaMensagens.getText());
    }

    @FXML
    private void carregarProximaPagina(ActionEvent event) {
        carregarMensagens(mensagens.getPagination().getSize().longValue(), mensagens.getPagination().getPage().longValue() + 1L, this.txtPesquisaMensagens.getText());
    }

    @FXML
    private void carregarUltimaPagina(ActionEvent event) {
        carregarMensagens(mensagens.getPagination().getSize().longValue(), mensagens.getPagination().getTotalPages().longValue() - 1L, this.txtPesquisaMensagens.getText());
    }

    @FXML
    private void pesquisarMensagem(ActionEvent event) {
        carregarMensagens();
    }

    @FXML
    private void seleccionarMensagem(MouseEvent event) {

        try {
            // A right click only opens the popup; any other button toggles the row's check flag
            // and its membership in mensagensSelecionadas.
            if (event.getButton() == MouseButton.SECONDARY) {
                validarBotoesDoPopupDaTabelaMensagem();
                popupTabelaMensagem.show(tabelaMensagens, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.LEFT, event.getX(), event.getY());
            } else {
                // With no selected row, as when clicking below the last row, the next line throws
                // and the catch ignores the click.
                MensagemBean mensagemSeleccionada = this.tabelaMensagens.getSelectionModel().getSelectedItem();
                mensagemSeleccionada.setSelecionado(!mensagemSeleccionada.isSelecionado());

                if (mensagemSeleccionada.isSelecionado()) {
                    mensagensSelecionadas.add(mensagemSeleccionada);
                } else {
                    mensagensSelecionadas.remove(mensagemSeleccionada);
                }
                // Resending needs exactly one checked row; deleting needs at least one.
                this.botaoReenviaMensagem.setDisable(mensagensSelecionadas.size() != 1);
                this.botaoExcluiMensagens.setDisable(mensagensSelecionadas.isEmpty());

                // With nothing left checked, the header box is unticked too.
                if (mensagensSelecionadas.isEmpty()) {
                    this.cabecalhoCheckBoxMensagem.selectedProperty().set(false);
                }
            }
        } catch (Exception e) {
        }
    }

    @FXML
    private void ocultarPainelDetalhesMensagem(ActionEvent event) {
        stagePainelDetalhesDaMensagem.close();
    }

    /**
     * Wraps painelDetalhesMensagens in a centered HBox inside a new transparent, application-modal
     * stage of 478 by 488, with this screen's stylesheets and a drop shadow. Adding the panel to
     * the HBox removes it from its FXML parent, since a node has one parent. Each later call
     * replaces the stage and moves the panel into the new one.
     */
    private void criarStagePaineDetalhesDaMensagem() {
        try {
            // The anonymous Cloneable only serves as a block that returns the wrapper; its body
            // throws no CloneNotSupportedException, so the catch below is not taken for it.
            Parent parent = (Parent) new Cloneable() {
                @Override
                protected Object clone() throws CloneNotSupportedException {
                    painelDetalhesMensagens.toFront();
                    painelDetalhesMensagens.setVisible(true);
                    HBox parent = new HBox(painelDetalhesMensagens);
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

            Scene scene = new Scene(parent);

            scene.getStylesheets().addAll(this.root.getStylesheets());
            parent.setEffect(dropShadow);

            this.stagePainelDetalhesDaMensagem = new Stage(StageStyle.TRANSPARENT);
            this.stagePainelDetalhesDaMensagem.setScene(scene);
            this.stagePainelDetalhesDaMensagem.initModality(Modality.APPLICATION_MODAL);
            this.stagePainelDetalhesDaMensagem.setWidth(478.0);
            this.stagePainelDetalhesDaMensagem.setHeight(488.0);
        } catch (CloneNotSupportedException e1) {
        }
    }

    /**
     * Same construction as the details window, for painelAdicionaNota at 498 by 488.
     */
    private void criarStagePaineAdicionaNota() {
        try {
            Parent parent = (Parent) new Cloneable() {
                @Override
                protected Object clone() throws CloneNotSupportedException {
                    painelAdicionaNota.toFront();
                    painelAdicionaNota.setVisible(true);
                    HBox parent = new HBox(painelAdicionaNota);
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

            Scene scene = new Scene(parent);

            scene.getStylesheets().addAll(this.root.getStylesheets());
            parent.setEffect(dropShadow);

            this.stagePainelNota = new Stage(StageStyle.TRANSPARENT);
            this.stagePainelNota.setScene(scene);
            this.stagePainelNota.initModality(Modality.APPLICATION_MODAL);
            this.stagePainelNota.setWidth(498.0);
            this.stagePainelNota.setHeight(488.0);

        } catch (CloneNotSupportedException e1) {
        }
    }

    /**
     * Loads the notes list window from campanhas.fxml with the campanha bundle and hands its
     * controller this controller. A failure is swallowed, leaving stageLoadCampanha and
     * campanhasController unset.
     */
    private void criarStageCampanha() {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("/ao/it/mimo/desktop/fxml/campanhas.fxml"), ResourceBundle.getBundle("ao.it.mimo.desktop.bundles.campanha", this.resourceBundle.getLocale()));
            Parent root = fxmlLoader.load();
            Scene scene = new Scene(root, Color.TRANSPARENT);

            stageLoadCampanha = new Stage();
            stageLoadCampanha.setScene(scene);
            stageLoadCampanha.initStyle(StageStyle.TRANSPARENT);
            stageLoadCampanha.initModality(Modality.APPLICATION_MODAL);

            new TelaArrastavel().addDraggableNode(root);

            campanhasController = fxmlLoader.getController();
            campanhasController.setMensagensController(this);

        } catch (Exception e) {
        }
    }

    /**
     * Fetches the full message by id on each open instead of using the row's copy, fills sender,
     * text, recipients and date, then shows the rebuilt stage. A MimoException shows the details
     * error and no window.
     */
    private void mostrarDetalhesDaMensagem(MouseEvent event, MensagemBean mensagemBean) {
        try {
            criarStagePaineDetalhesDaMensagem();
            Message mensagem = messageService.findOne(mensagemBean.getMessage().getId());
            this.senderIdDetalhesMensagens.setText(mensagem.getSender());
            this.labelConteudoDetalhesMensagens.setText(mensagem.getText());

            ObservableList<Recipient> observableList = FXCollections.observableArrayList(mensagem.getRecipients());
            tabelaDetalhesMensagens.setItems(observableList);

            this.dataHoraDetalhesMensagens.setText(formatadorDeDataHora.format(mensagem.getRecordDate()));
            // screenX minus sceneX is the scene's left edge on screen. With that edge at 100 and a
            // 600-wide table, X = 100 + 300 - 50 = 350; Y uses half the 488 stage height, so a top
            // edge at 80 gives 80 + 244 - 50 = 274.
            this.stagePainelDetalhesDaMensagem.setX((event.getScreenX() - event.getSceneX()) + (this.tabelaDetalhesMensagens.getWidth() / 2) - 50); //posicionar no meio da tabela
            this.stagePainelDetalhesDaMensagem.setY((event.getScreenY() - event.getSceneY()) + (this.stagePainelDetalhesDaMensagem.getHeight() / 2) - 50); //posicionar no meio da tabela
            this.stagePainelDetalhesDaMensagem.show();
        } catch (MimoException ex) {
            this.notificacaoUtil.mostarMensagemDeErro(this.resourceBundleMensagemDeErro.getString("MENSAGENS.DETALHES"));
        }
    }

    /**
     * Opens the note window in create mode: fields cleared and notaSelecionada null, which
     * salvarNota reads as add.
     */
    @FXML
    private void adicionarNota(MouseEvent event) {
        criarStagePaineAdicionaNota();
        limparPainelAdicionaNotas();
        this.notaSelecionada = null;
        this.stagePainelNota.setX((event.getScreenX() - event.getSceneX()) + (this.tabelaNotas.getWidth() / 2) - 50); //posicionar no meio da tabela
        this.stagePainelNota.setY((event.getScreenY() - event.getSceneY()) + (this.stagePainelNota.getHeight() / 2) - 50); //posicionar no meio da tabela
        this.stagePainelNota.show();
    }

    @FXML
    private void excluirNotas(ActionEvent event) {
        excluirCampanhaSelecionadas();
    }

    /**
     * Notes are deleted by title, with the titles of all checked notes in one call. Unlike the
     * message delete, this runs at once, without a Timeline. On success the selection is cleared
     * and the first page reloaded.
     */
    private void excluirCampanhaSelecionadas() {
        try {
            if (notasSelecionadas.isEmpty()) {
                notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("NOTAS.SELECCIONE"));
                return;
            }

            final List<String> tituloDasCampanhas = new ArrayList<>();

            notasSelecionadas.forEach(nota
                    -> tituloDasCampanhas.add(nota.getNota().getTitle())
            );

            noteService.delete(tituloDasCampanhas);

            notificacaoUtil.mostarMensagemDeSucesso(resourceBundleMensagemDeSucesso.getString("NOTAS.EXCLUIDAS"));
            notasSelecionadas.clear();

            carregarNotas();
        } catch (MimoException ex) {
            notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("NOTAS.ERRO_EXCLUSAO"));
        }
    }

    @FXML
    private void carregarPrimeiraPaginaNotas(ActionEvent event) {
        carregarNotas();
    }

    @FXML
    private void carregarPaginaAnteriorNotas(ActionEvent event) {
        carregarNotas(notas.getPagination().getSize().longValue(), notas.getPagination().getPage().longValue() - 1L, this.txtPesquisaNota.getText());
    }

    @FXML
    private void carregarProximaPaginaNotas(ActionEvent event) {
        carregarNotas(notas.getPagination().getSize().longValue(), notas.getPagination().getPage().longValue() + 1L, this.txtPesquisaNota.getText());
    }

    @FXML
    private void carregarUltimaPaginaNotas(ActionEvent event) {
        carregarNotas(notas.getPagination().getSize().longValue(), notas.getPagination().getTotalPages().longValue() - 1L, this.txtPesquisaNota.getText());
    }

    @FXML
    private void pesquisarNotas(ActionEvent event) {
        carregarNotas();
    }

    /**
     * Mirrors seleccionarMensagem for notes: a right click opens the popup, and other clicks
     * toggle the selected row's check flag and its membership in notasSelecionadas.
     */
    @FXML
    private void seleccionarNota(MouseEvent event) {
        if (event.getButton() == MouseButton.SECONDARY) {
            validarBotoesDoPopupDaTabelaCampanhas();
            popupTabelaNotas.show(tabelaNotas, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.LEFT, event.getX(), event.getY());
        } else {
            NotaBean notaSeleccionada = this.tabelaNotas.getSelectionModel().getSelectedItem();
            notaSeleccionada.setSelecionado(!notaSeleccionada.isSelecionado());

            if (notaSeleccionada.isSelecionado()) {
                notasSelecionadas.add(notaSeleccionada);
            } else {
                notasSelecionadas.remove(notaSeleccionada);
            }

            this.botaoExcluiNota.setDisable(notasSelecionadas.isEmpty());
            if (notasSelecionadas.isEmpty()) {
                this.cabecalhoCheckBoxCampanha.selectedProperty().set(false);
            }
        }
    }

    /**
     * First page of 20 notes, filtered by the note search field.
     */
    private void carregarNotas() {
        carregarNotas(20L, 0L, this.txtPesquisaNota.getText());
    }

    /**
     * Same flow as carregarMensagens, but only the pagination bar is disabled while loading, and
     * only the delete button is updated afterwards.
     */
    private void carregarNotas(Long size, Long page, String filtro) {
        mostrarPainelDeProcesso(true, painelBotaoPaginacaoNotas);
        Timeline timeline = new Timeline(new KeyFrame(Duration.millis(TEMPO_DE_PROCESSAMENTO_TABELA), new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    if (filtro.trim().isEmpty()) {
                        notas = noteService.findAll(size, page);
                    } else {
                        notas = noteService.findAll(size, page, filtro);
                    }
                    List<NotaBean> notasBean = new ArrayList<>();
                    notasSelecionadas.clear();
                    notas.getContent().forEach(nota -> notasBean.add(new NotaBean(nota)));
                    ObservableList<NotaBean> observableListNotas = FXCollections.observableArrayList(notasBean);
                    tabelaNotas.setItems(observableListNotas);

                    colunaCheckBoxTabelaNotas.setGraphic(cabecalhoCheckBoxCampanha = new CabecalhoDefaultCheckBox<NotaBean>(tabelaNotas, notasSelecionadas, botaoExcluiNota));

                    botaoPrimeiraPaginaNotas.setDisable(notas.getPagination().isFirst());
                    botaoPaginaAnteriorNotas.setDisable(notas.getPagination().isFirst());
                    botaoProximaPaginaNotas.setDisable(notas.getPagination().isLast());
                    botaoUltimaPaginaNotas.setDisable(notas.getPagination().isLast());

                    labelPaginacaoNotas.setText(resourceBundle.getString("LABEL.INFO_PAGINACAO")
                            .replace("0.", notas.getPagination().getTotalPages() + ".")
                            .replace(" 0", " " + (notas.getPagination().getPage() + 1))
                            .replace("_0", " " + notas.getPagination().getNumberOfElements()));
                } catch (Exception ex) {
                    notasSelecionadas.clear();
                    tabelaNotas.setItems(FXCollections.observableArrayList(new ArrayList<>()));
                    labelPaginacaoNotas.setText(resourceBundle.getString("LABEL.INFO_PAGINACAO").replace("_0", "0"));
                }
                botaoExcluiNota.setDisable(notasSelecionadas.isEmpty());

                mostrarPainelDeProcesso(false, painelBotaoPaginacaoNotas);
            }
        }));
        timeline.setCycleCount(1);
        timeline.play();
    }

    @FXML
    private void ocultarPainelAdicionaNota(ActionEvent event) {
        ocultarPainelAdicionaNota();
    }

    /**
     * Clears the fields and closes the note stage; notaSelecionada keeps its value until the next
     * open sets it.
     */
    private void ocultarPainelAdicionaNota() {
        limparPainelAdicionaNotas();
        stagePainelNota.close();
    }

    @FXML
    private void salvarNota(ActionEvent event) {
        salvarNota();
    }

    /**
     * After a 500 ms Timeline delay, trims both fields and rejects an empty title, then empty
     * content. With notaSelecionada null a new Note is added; otherwise the opened Note is edited
     * in place and sent to update. Success reloads the first page and closes the window. A server
     * message about size 0 to 25 maps to the title-length error, and any other to the generic add
     * error.
     */
    private void salvarNota() {
        mostrarPainelDeProcesso(true, painelAdicionaNota);
        Timeline timeline = new Timeline(new KeyFrame(Duration.millis(TEMPO_DE_PROCESSAMENTO), new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    String titulo = txtTituloAdicionaNota.getText().trim();
                    String conteudo = txtConteudoAdicionaNota.getText().trim();

                    if (titulo.isEmpty()) {
                        notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("NOTAS.TITULO_VAZIO"));
                        mostrarPainelDeProcesso(false, painelAdicionaNota);
                        return;
                    } else if (conteudo.isEmpty()) {
                        mostrarPainelDeProcesso(false, painelAdicionaNota);
                        notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("NOTAS.CONTEUDO_VAZIO"));
                        return;
                    }

                    if (notaSelecionada == null) {
                        Note nota = new Note(titulo, conteudo);
                        noteService.add(nota);

                        notificacaoUtil.mostarMensagemDeSucesso(resourceBundleMensagemDeSucesso.getString("NOTAS.ADICIONAR"));
                    } else {
                        notaSelecionada.setTitle(titulo);
                        notaSelecionada.setContent(conteudo);

                        noteService.update(notaSelecionada);
                        notificacaoUtil.mostarMensagemDeSucesso(resourceBundleMensagemDeSucesso.getString("NOTAS.EDITADAS"));

                    }

                    carregarNotas();
                    ocultarPainelAdicionaNota();
                } catch (MimoException ex) {
                    if (ex.getMessage().contains("size must be between 0 and 25")) {
                        notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("NOTAS.ERRO_TAMANHO_TITULO"));
                    } else {
                        notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("NOTAS.ERRO_ADICIONAR"));
                    }
                }
                // Also runs on success, after the window has closed.
                mostrarPainelDeProcesso(false, painelAdicionaNota);

            }
        }));
        timeline.setCycleCount(1);
        timeline.play();
    }

    private void actualizarNota(ActionEvent event) {
        carregarNotas();
    }

    /**
     * Opens the note window for an existing Note: notaSelecionada is set so a save updates it, the
     * create button is hidden, and the change and edit buttons are shown. The stage is rebuilt and
     * placed like the details window. Any exception is swallowed.
     */
    private void mostrarNotaSelecionada(MouseEvent event, Note nota) {
        try {
            criarStagePaineAdicionaNota();

            notaSelecionada = nota;
            txtConteudoAdicionaNota.setText(nota.getContent());
            txtTituloAdicionaNota.setText(nota.getTitle());
            habilitarCamposDeTextoDoPainelNota(true);

            this.labelTituloNota.setText(resourceBundle.getString("TITULO.NOTA"));
            this.botaoCriaNota.setVisible(false);
            this.botaoAlteraNota.setVisible(true);
            this.botaoAlteraNota.toFront();
            this.botaoEditaNota.setVisible(true);
            stagePainelNota.setX((event.getScreenX() - event.getSceneX()) + (this.tabelaNotas.getWidth() / 2) - 50); //posicionar no meio da tabela
            stagePainelNota.setY((event.getScreenY() - event.getSceneY()) + (this.stagePainelNota.getHeight() / 2) - 50); //posicionar no meio da tabela
            stagePainelNota.show();
        } catch (Exception e) {
        }
    }

    private void habilitarCamposDeTextoDoPainelNota(boolean editavel) {
        this.txtConteudoAdicionaNota.setEditable(editavel);
        this.txtTituloAdicionaNota.setEditable(editavel);
    }

    /**
     * Resets the heading and fields for create mode and moves the create button to the end of its
     * parent's children, so it is drawn above its siblings; the change and edit buttons keep their
     * visibility.
     */
    private void limparPainelAdicionaNotas() {
        this.labelTituloNota.setText(resourceBundle.getString("TITULO.ADICIONAR"));
        this.txtTituloAdicionaNota.setText("");
        this.txtConteudoAdicionaNota.setText("");
        this.botaoCriaNota.setVisible(true);
        this.botaoCriaNota.toFront();
    }

    /**
     * Returns the send panel to its starting state: text, recipient entries, all three recipient
     * collections and the running count, counters at their empty values, and scheduling off with
     * the pickers hidden. The sender choice is kept.
     */
    private void limparPainelEnviarMensagens() {
        this.txtEnviarSmsConteudo.setText("");
        this.painelDestinatariosAdicionados.getChildren().clear();
        this.listaDeDestinatarios.clear();
        this.listaDeDestinatariosTelefone.clear();
        this.listaDeDestinatariosGrupos.clear();
        this.totalDeDestinatarios = 0;
        this.labelEnviarSmsCaracteresRestantes.setText(MensagemField.TAMANHO_MAXIMO_DA_MENSAGEM_SEM_CARACTERE_ESPECIAL + "");
        this.labelEnviarSmsParte.setText(MensagemField.TAMANHO_DA_MENSAGEM_VAZIA + "");
        this.botaoEnviarSmsAgendamento.selectedProperty().setValue(false);
        this.botaoExcluiTodosDestinatarios.setVisible(false);
        mostrarDataHoraParaAgendamentoDaMensagem(false);
    }

    /**
     * labelLoading is one image shared by every caller, so hiding it for one pane hides it for
     * all; only the given pane is disabled or enabled.
     */
    private void mostrarPainelDeProcesso(boolean value, Pane painel) {
        this.labelLoading.setVisible(value);
        painel.setDisable(value);
    }

    /**
     * Switches the opened note to edit mode: fields editable, edit heading, edit button hidden,
     * change button shown in front.
     */
    @FXML
    private void habilitarCamposDeTextoDaNota(ActionEvent event) {
        habilitarCamposDeTextoDoPainelNota(true);
        this.labelTituloNota.setText(resourceBundle.getString("TITULO.EDITAR"));
        this.botaoEditaNota.setVisible(false);
        this.botaoAlteraNota.toFront();
        this.botaoAlteraNota.setVisible(true);
    }

    /**
     * Saves through salvarNota, which updates because notaSelecionada was set when the note was
     * opened.
     */
    @FXML
    private void alterarNota(ActionEvent event) {
        salvarNota();
    }

    private void pesquisarNotas(KeyEvent event) {
        carregarNotas();
    }

    private void pesquisarMensagem(KeyEvent event) {
        carregarMensagens();
    }

    /**
     * Two slots, the text shown and the value sent; the same array is refilled and passed to every
     * new PainelDestinatario.
     */
    private String[] novoDestinatario = new String[2];

    /**
     * Adds the trimmed text of the recipient field.
     */
    @FXML
    private void adicionarDestinatario(ActionEvent event) {
        String destinatario = this.txtEnviarSmsDestinatario.getText().trim();
        adicionarDestinatario(destinatario);
    }
    private String stringVazia = "";
    /**
     * Put in front of the last nine digits of every phone number added.
     */
    private String codigo244 = "244";
    private String parentesesRetoEsquerdo = "[";
    private String parentesesRetoDireito = "]";
    /**
     * Running count for the 10000 cap: one per phone entry and a group's contact count per group.
     * Reset by limparPainelEnviarMensagens and excluirTodosDestinatarios.
     */
    private int totalDeDestinatarios = 0;

    /**
     * Accepts three forms. In "name[number]", the text before the first '[' is shown and the
     * digits between '[' and ']' are sent: "x[912345678]" shows "x" and sends "244912345678". A
     * bare number is shown and sent as 244 plus its last nine digits, so "912345678",
     * "+244912345678" and "00244912345678" all become "244912345678". Any other text is looked up
     * as a group name. Input matching none of these is ignored and stays in the text field.
     */
    public void adicionarDestinatario(String destinatario) {
        // The count is checked before it is increased, so at exactly 10000 no more is accepted.
        if (totalDeDestinatarios < 10000) {
            // Only the first '[' and the first ']' are used to split the text.
            if (destinatario.contains(parentesesRetoEsquerdo) && destinatario.contains(parentesesRetoDireito)) {
                novoDestinatario[0] = destinatario.substring(0, destinatario.indexOf(parentesesRetoEsquerdo));
                novoDestinatario[1] = destinatario.substring(destinatario.indexOf(parentesesRetoEsquerdo) + 1, destinatario.indexOf(parentesesRetoDireito));

                // The bracketed part must pass TelefoneValidator, or nothing is added.
                if (TelefoneValidator.isTelefone(novoDestinatario[1])) {
                    novoDestinatario[1] = codigo244 + novoDestinatario[1].substring(novoDestinatario[1].length() - 9);
                    // The duplicate check looks up the raw input text among the entries
                    // PainelDestinatario keeps in listaDeDestinatarios; only a new entry clears
                    // the field and raises the count.
                    if (!this.listaDeDestinatarios.contains(destinatario)) {
                        this.painelDestinatariosAdicionados.getChildren().add(0, new PainelDestinatario(this.listaDeDestinatarios, this.listaDeDestinatariosTelefone,
                                this.labelQuantidadeDeDestinatarios, this.botaoExcluiTodosDestinatarios, this.resourceBundle, novoDestinatario));
                        this.txtEnviarSmsDestinatario.setText(stringVazia);
                        totalDeDestinatarios++;
                    }
                }
            } else {
                if (TelefoneValidator.isTelefone(destinatario)) {
                    String destinatario244 = codigo244 + destinatario.substring(destinatario.length() - 9);

                    novoDestinatario[0] = destinatario244;
                    novoDestinatario[1] = destinatario244;

                    if (!this.listaDeDestinatarios.contains(destinatario)) {
                        this.painelDestinatariosAdicionados.getChildren().add(0, new PainelDestinatario(this.listaDeDestinatarios, this.listaDeDestinatariosTelefone,
                                this.labelQuantidadeDeDestinatarios, this.botaoExcluiTodosDestinatarios, this.resourceBundle, novoDestinatario));
                        this.txtEnviarSmsDestinatario.setText(stringVazia);
                        totalDeDestinatarios++;
                    }
                } else { //verificar se contem grupo
                    // Group names match ignoring case; a group with no contacts is skipped, and
                    // every matching group is tried.
                    this.grupos.forEach(grupo -> {
                        if (grupo.getName().equalsIgnoreCase(destinatario)) {
                            if (grupo.getTotalContacts() > 0) {
                                adicionarDestinatarioGrupo(grupo.getName(), grupo.getTotalContacts());
                            }
                        }
                    });
                }
            }

            // The clear-all control is shown whenever any recipient is listed.
            this.botaoExcluiTodosDestinatarios.setVisible(!this.listaDeDestinatarios.isEmpty());
        }
    }

    /**
     * Unlike single numbers, a group is accepted only if its whole contact count fits: at 9800, a
     * group of 200 reaches exactly 10000 and is added, while one of 300 is refused. The entry
     * shows the name with the count in brackets, as in vendas[42], and sends the bare name.
     */
    private void adicionarDestinatarioGrupo(String destinatario, Integer totalContacts) {

        if ((totalDeDestinatarios + totalContacts) <= 10000) {
            StringBuilder stringBuilder = new StringBuilder(destinatario);
            stringBuilder.append(parentesesRetoEsquerdo);
            stringBuilder.append(totalContacts);
            stringBuilder.append(parentesesRetoDireito);
            this.novoDestinatario[0] = stringBuilder.toString();
            this.novoDestinatario[1] = destinatario;

            this.painelDestinatariosAdicionados.getChildren().add(0, new PainelDestinatario(this.listaDeDestinatarios, this.listaDeDestinatariosGrupos,
                    this.labelQuantidadeDeDestinatarios, this.botaoExcluiTodosDestinatarios, this.resourceBundle, this.novoDestinatario));
            this.txtEnviarSmsDestinatario.setText(stringVazia);
            totalDeDestinatarios += totalContacts;
        }
    }

    /**
     * Needed by enviarSMS to refresh the credits shown in the main layout.
     */
    public void setLayoutController(LayoutController layoutController) {
        this.layoutController = layoutController;
    }

    /**
     * Same limit and counters as the message text area, written to the note labels.
     */
    @FXML
    private void calcularNota(KeyEvent event) {
        calcularTamanhoDaMensagem(event, this.labelNotaCaracteresRestantes, this.labelNotaParte);
    }

    @FXML
    private void mostrarPopupDaCaixaDeTextoEnviarMensagem(MouseEvent event) {
    }

    @FXML
    private void mostrarPopupTabelaMensagem(MouseEvent event) {
    }

    /**
     * Gives the message text area a context menu whose single item opens the notes list window
     * through mostrarCampanhas.
     */
    private void criarPopupDaCaixaDeTextoEnviarMensagem() {
        //criar o menu

        MenuItem menuCarregaCampanha = new MenuItem(this.resourceBundle.getString("POPUP.CARREGA_NOTAS"));

        menuCarregaCampanha.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                mostrarCampanhas();
            }
        });

        ContextMenu contextMenu = new ContextMenu(menuCarregaCampanha);
        this.txtEnviarSmsConteudo.setContextMenu(contextMenu);
    }

    /**
     * Builds the right-click popup for sent messages: resend, select all and delete, each hiding
     * the popup before acting. Resend and delete start disabled;
     * validarBotoesDoPopupDaTabelaMensagem sets them before each show.
     */
    private void criarPopupTabelaMensagem() {
        //criar o menu
        Insets insets = new Insets(5.0);
        double width = 150;
        //selecionar
        this.selecionaTodasMensagens = new JFXButton(this.resourceBundle.getString("POPUP.TABELA_MSG_SELECIONAR_TODAS"));
        this.selecionaTodasMensagens.setPadding(insets);
        this.selecionaTodasMensagens.alignmentProperty().setValue(Pos.CENTER_LEFT);
        this.selecionaTodasMensagens.setPrefWidth(width);
        this.selecionaTodasMensagens.setGraphic(new ImageView(this.imagemSelectAll));
        this.selecionaTodasMensagens.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                popupTabelaMensagem.hide();
                // Select-all goes through the header check box created by the last table load.
                cabecalhoCheckBoxMensagem.selectedProperty().setValue(Boolean.TRUE);
            }
        });

        //excluir
        this.excluiTodasMensagens = new JFXButton(this.resourceBundle.getString("POPUP.TABELA_MSG_EXCLUIR"));
        this.excluiTodasMensagens.setPadding(insets);
        this.excluiTodasMensagens.alignmentProperty().setValue(Pos.CENTER_LEFT);
        this.excluiTodasMensagens.setPrefWidth(width);
        this.excluiTodasMensagens.setDisable(true);
        this.excluiTodasMensagens.setGraphic(new ImageView(this.imagemDeleteAll));

        this.excluiTodasMensagens.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                popupTabelaMensagem.hide();
                excluirMensagensSelecionadas();
            }
        });

        //reenviar
        this.reenviaMensagemSelecionada = new JFXButton(this.resourceBundle.getString("POPUP.TABELA_MSG_REENVIAR"));
        this.reenviaMensagemSelecionada.setPadding(insets);
        this.reenviaMensagemSelecionada.alignmentProperty().setValue(Pos.CENTER_LEFT);
        this.reenviaMensagemSelecionada.setPrefWidth(width);
        this.reenviaMensagemSelecionada.setDisable(true);
        this.reenviaMensagemSelecionada.setGraphic(new ImageView(this.imagemResend));

        this.reenviaMensagemSelecionada.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                popupTabelaMensagem.hide();
                reenviarMensagemSelecionada();
            }
        });

        VBox vbox = new VBox(this.reenviaMensagemSelecionada, new Separator(Orientation.HORIZONTAL), this.selecionaTodasMensagens, new Separator(Orientation.HORIZONTAL), this.excluiTodasMensagens);
        this.popupTabelaMensagem = new JFXPopup(vbox);
        this.popupTabelaMensagem.setHideOnEscape(true);
    }

    /**
     * Select-all is off when the header box is already ticked; delete and resend follow the
     * toolbar buttons.
     */
    private void validarBotoesDoPopupDaTabelaMensagem() {
        this.selecionaTodasMensagens.setDisable(this.cabecalhoCheckBoxMensagem.selectedProperty().getValue());
        this.excluiTodasMensagens.setDisable(this.botaoExcluiMensagens.isDisable());
        this.reenviaMensagemSelecionada.setDisable(this.botaoReenviaMensagem.isDisable());
    }

    /**
     * Builds the notes popup: send, select all, edit and delete, each hiding the popup around its
     * action.
     */
    private void criarPopupTabelaCampanha() {
        //criar o menu
        Insets insets = new Insets(5.0);
        double width = 150;

        //selecionar
        this.selecionaTodasCampanhas = new JFXButton(this.resourceBundle.getString("POPUP.TABELA_NOTA_SELECIONAR_TODAS"));
        this.selecionaTodasCampanhas.setPadding(insets);
        this.selecionaTodasCampanhas.alignmentProperty().setValue(Pos.CENTER_LEFT);
        this.selecionaTodasCampanhas.setPrefWidth(width);
        this.selecionaTodasCampanhas.setGraphic(new ImageView(this.imagemSelectAll));
        this.selecionaTodasCampanhas.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                popupTabelaNotas.hide();
                cabecalhoCheckBoxCampanha.selectedProperty().setValue(Boolean.TRUE);
            }
        });

        //excluir
        this.excluiTodasCampanhas = new JFXButton(this.resourceBundle.getString("POPUP.TABELA_NOTA_EXCLUIR"));
        this.excluiTodasCampanhas.setPadding(insets);
        this.excluiTodasCampanhas.alignmentProperty().setValue(Pos.CENTER_LEFT);
        this.excluiTodasCampanhas.setPrefWidth(width);
        this.excluiTodasCampanhas.setDisable(true);
        this.excluiTodasCampanhas.setGraphic(new ImageView(this.imagemDeleteAll));

        this.excluiTodasCampanhas.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                popupTabelaNotas.hide();
                excluirCampanhaSelecionadas();
            }
        });

        //editar
        this.editaCampanhas = new JFXButton(this.resourceBundle.getString("POPUP.TABELA_NOTA_EDITAR"));
        this.editaCampanhas.setPadding(insets);
        this.editaCampanhas.alignmentProperty().setValue(Pos.CENTER_LEFT);
        this.editaCampanhas.setPrefWidth(width);
        this.editaCampanhas.setDisable(true);
        this.editaCampanhas.setGraphic(new ImageView(this.imagemEdit));
        // Edit opens the table's selected row; validarBotoesDoPopupDaTabelaCampanhas enables it
        // only when exactly one note is checked.
        this.editaCampanhas.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                mostrarNotaSelecionada(event, tabelaNotas.getSelectionModel().getSelectedItem().getNota());
                popupTabelaNotas.hide();
            }
        });

        //enviar
        this.enviaCampanha = new JFXButton(this.resourceBundle.getString("BOTAO.ENVIAR"));
        this.enviaCampanha.setPadding(insets);
        this.enviaCampanha.alignmentProperty().setValue(Pos.CENTER_LEFT);
        this.enviaCampanha.setPrefWidth(width);
        this.enviaCampanha.setDisable(true);
        this.enviaCampanha.setGraphic(new ImageView(this.imagemResend));
        // Send copies the selected note's content into the send panel and switches to it.
        this.enviaCampanha.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                popupTabelaNotas.hide();
                enviarCampanhaSelecionada();
            }
        });

        VBox vbox = new VBox(enviaCampanha, new Separator(Orientation.HORIZONTAL), this.selecionaTodasCampanhas, new Separator(Orientation.HORIZONTAL), this.editaCampanhas, new Separator(Orientation.HORIZONTAL), excluiTodasCampanhas);
        this.popupTabelaNotas = new JFXPopup(vbox);
        this.popupTabelaNotas.setHideOnEscape(true);
    }

    /**
     * Edit and send need exactly one checked note; delete follows the toolbar delete button.
     */
    private void validarBotoesDoPopupDaTabelaCampanhas() {
        this.selecionaTodasCampanhas.setDisable(this.cabecalhoCheckBoxCampanha.selectedProperty().getValue());
        this.excluiTodasCampanhas.setDisable(this.botaoExcluiNota.isDisable());

        this.editaCampanhas.setDisable(this.notasSelecionadas.size() != 1);
        this.enviaCampanha.setDisable(this.notasSelecionadas.size() != 1);
    }

    /**
     * Replaces the recipient field's suggestions; the previous binding is disposed first, so only
     * one suggestion popup stays attached.
     */
    void setAutoCompleteParaCaixaDeTextoDestinatario(List<String> contactoGrupo) {
        if (autoCompletionBinding != null) {
            autoCompletionBinding.dispose();
        }
        autoCompletionBinding = TextFields.bindAutoCompletion(txtEnviarSmsDestinatario, contactoGrupo);
    }

    /**
     * Turning scheduling on resets the time to now, seconds included, and shows both pickers;
     * turning it off only hides them, and their values stay.
     */
    @FXML
    private void mostrarDataHoraParaAgendarEnvioDaMensagem(ActionEvent event) {
        if (this.botaoEnviarSmsAgendamento.isSelected()) {
            this.txtEnviarSmsHora.setValue(LocalTime.now());
            mostrarDataHoraParaAgendamentoDaMensagem(true);
        } else {
            mostrarDataHoraParaAgendamentoDaMensagem(false);
        }
    }

    private void mostrarDataHoraParaAgendamentoDaMensagem(boolean visivel) {
        this.txtEnviarSmsData.setVisible(visivel);
        this.txtEnviarSmsHora.setVisible(visivel);
    }

    /**
     * Asks the notes controller to refill its list, then shows its window centered on screen.
     */
    private void mostrarCampanhas() {
        campanhasController.adicionarCampanhasNaLista();
        stageLoadCampanha.show();
        stageLoadCampanha.centerOnScreen();
    }

    /**
     * Sets the text unconditionally; the counters are updated only when the trimmed text is within
     * the maximum, otherwise they keep their previous values.
     */
    public void setTxtEnviarSmsConteudo(String conteudo) {
        this.txtEnviarSmsConteudo.setText(conteudo);

        String texto = txtEnviarSmsConteudo.getText().trim();
        Integer totalCaracteres = MensagemValidator.isBinary(texto) ? MensagemField.TAMANHO_MAXIMO_DA_MENSAGEM_COM_CARACTERE_ESPECIAL - texto.length() : MensagemField.TAMANHO_MAXIMO_DA_MENSAGEM_SEM_CARACTERE_ESPECIAL - texto.length();

        if (!atingiuTamanhoMaximo(texto)) {
            actualizarContadorDeMensagem(labelEnviarSmsCaracteresRestantes, labelEnviarSmsParte, texto, totalCaracteres);
        }
    }

    public String getToken() {
        return token;
    }

    /**
     * Clears every recipient collection, the count and all entries at once, and hides the count
     * label and this control.
     */
    @FXML
    private void excluirTodosDestinatarios(MouseEvent event) {
        this.listaDeDestinatarios.clear();
        this.listaDeDestinatariosTelefone.clear();
        this.listaDeDestinatariosGrupos.clear();
        this.totalDeDestinatarios = 0;
        this.labelQuantidadeDeDestinatarios.setVisible(false);
        this.botaoExcluiTodosDestinatarios.setVisible(false);
        this.painelDestinatariosAdicionados.getChildren().remove(0, this.painelDestinatariosAdicionados.getChildren().size());
    }
    /**
     * Batch buffer for sends of over 5000 numbers, created anew for each such send.
     */
    private Set<String> destinatariosAux;

    public ContactoGrupoController getContactoGrupoController() {
        return contactoGrupoController;
    }

    public List<Group> getGrupos() {
        return grupos;
    }

    public void setGrupos(List<Group> grupos) {
        this.grupos = grupos;
    }
    /**
     * Loader of the contacts and groups window, set in carregarJanelaContactoGrupo.
     */
    FXMLLoader fxmlLoaderContactoGrupo;
    /**
     * Current suggestion binding on the recipient field; null before the first call.
     */
    private AutoCompletionBinding<String> autoCompletionBinding;
}
