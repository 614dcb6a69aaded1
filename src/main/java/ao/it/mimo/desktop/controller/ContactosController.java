/*
 * Runs the contacts and groups screen: two paged, checkable tables fed by ContactService and
 * GroupService, windows to add or edit a contact or a group, and an Excel import preview. setToken
 * creates the services and starts the loads. Each load goes from a worker thread to the FX thread,
 * waits a short Timeline frame, calls the service, then calls a preencher method that replaces the
 * rows, empties the checked set and rebuilds the header checkbox and paging. The stored pages
 * contactos and grupos drive the paging buttons. gruposDoContacto collects group names picked as
 * chips, and contactosExcel holds the last Excel read.
 */
package ao.it.mimo.desktop.controller;

import ao.it.mimo.api.domain.Contact;
import ao.it.mimo.api.domain.Group;
import ao.it.mimo.api.exception.MimoException;
import ao.it.mimo.api.pagination.Page;
import ao.it.mimo.api.service.ContactService;
import ao.it.mimo.api.service.GroupService;
import ao.it.mimo.api.service.ServiceFactory;
import ao.it.mimo.desktop.bean.ContactoBean;
import ao.it.mimo.desktop.bean.GrupoBean;
import ao.it.mimo.desktop.components.DualList;
import ao.it.mimo.desktop.components.PainelGruposDoContacto;
import ao.it.mimo.desktop.file.ExcelUtil;
import ao.it.mimo.desktop.util.CabecalhoDefaultCheckBox;
import ao.it.mimo.desktop.util.CabecalhoDefaultCheckBoxGrupo;
import ao.it.mimo.desktop.util.NotificacaoUtil;
import ao.it.mimo.desktop.util.TelaArrastavel;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXPopup;
import com.jfoenix.controls.JFXTextField;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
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
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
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

import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;

/**
 * FXML Controller class
 */
public class ContactosController implements Initializable {

    /**
     * Root of the FXML view; its scene's window owns the file choosers opened by both Excel
     * actions.
     */
    @FXML
    private AnchorPane root;

    /**
     * Magnifier icon on the round detail button of each contact and group row; loaded in
     * initialize before any row is drawn.
     */
    private Image imagemVerDetalhes;

    /**
     * Inline style put on the bar above the chosen submenu; BACKGROUND_MENU_NORMAL resets both
     * bars first, in adicionarCorPadraoDaBarraDeMenu.
     */
    private String BACKGROUND_MENU_SELECIONADO = "-fx-background-color: #5599DB";
    private String BACKGROUND_MENU_NORMAL = "-fx-background-color: #F6F6F6";

    /**
     * Groups subMenuContactos and subMenuGrupos, so at most one of them is selected at a time.
     */
    private ToggleGroup toggleGroupSubMenus;
    private ToggleGroup toggleGrupos;

    /**
     * Bundle handed in by the FXML loader, used for titles, labels and popup texts; the two below
     * are loaded for the same locale and hold error and success texts.
     */
    ResourceBundle resourceBundle;
    ResourceBundle resourceBundleMensagemDeErro;
    ResourceBundle resourceBundleMensagemDeSucesso;

    @FXML
    private VBox subMenuMensagensEnviadasUmbella;

    @FXML
    private Label barraSubMenuMensagensEnviadas;

    @FXML
    private ToggleButton subMenuContactos;

    @FXML
    private VBox subMenuNotasUmbella;

    @FXML
    private Label barraSubMenuNotas;

    @FXML
    private ToggleButton subMenuGrupos;

    /**
     * Shared loading indicator: mostrarPainelDeProcesso turns it on or off for any panel, so
     * overlapping operations all toggle this one image.
     */
    @FXML
    private ImageView labelLoading;

    @FXML
    private AnchorPane painelGrupos;

    @FXML
    private JFXTextField txtPesquisaGrupo;

    @FXML
    private TableView<GrupoBean> tabelaGrupos;

    @FXML
    private TableColumn<GrupoBean, Boolean> colunaCheckBoxTabelaGrupos;

    @FXML
    private TableColumn<GrupoBean, GrupoBean> colunaNomeTabelaGrupos;

    @FXML
    private TableColumn<GrupoBean, GrupoBean> colunaDetalhesTabelaGrupos;

    /**
     * Disabled whenever gruposSelecionados is empty; the popup's delete entry copies its state.
     */
    @FXML
    private Button botaoExcluiGrupos;

    @FXML
    private Label labelPaginacaoGrupo;

    @FXML
    private Button botaoPrimeiraPaginaGrupo;

    @FXML
    private Button botaoPaginaAnteriorGrupo;

    @FXML
    private Button botaoProximaPaginaGrupo;

    @FXML
    private Button botaoUltimaPaginaGrupo;

    @FXML
    private AnchorPane painelContactos;

    @FXML
    private JFXTextField txtPesquisaContacto;

    @FXML
    private TableView<ContactoBean> tabelaContactos;

    @FXML
    private TableColumn<ContactoBean, Boolean> colunaCheckBoxTabelaContactos;

    @FXML
    private TableColumn<ContactoBean, String> colunaNomeTabelaContactos;

    @FXML
    private TableColumn<ContactoBean, String> colunaTelefoneTabelaContactos;

    @FXML
    private TableColumn<ContactoBean, ContactoBean> colunaDetalhesTabelaContactos;

    /**
     * Disabled whenever contactosSelecionadas is empty; the popup's delete entry copies its state.
     */
    @FXML
    private Button botaoExcluiContactos;

    @FXML
    private Label labelPaginacaoContactos;

    @FXML
    private Button botaoPrimeiraPaginaContactos;

    @FXML
    private Button botaoPaginaAnteriorContactos;

    @FXML
    private Button botaoProximaPaginaContactos;

    @FXML
    private Button botaoUltimaPaginaContactos;

    /**
     * Form for adding or editing one contact; criarStagePainelAdicionaContacto moves it out of
     * this view into its own window.
     */
    @FXML
    private AnchorPane painelAdicionaContacto;

    @FXML
    private Label labelTituloContacto;

    @FXML
    private JFXTextField txtNomeAdicionaContacto;

    @FXML
    private JFXButton botaoAdicionaContacto;

    @FXML
    private JFXTextField txtTelefoneAdicionaContacto;

    @FXML
    private JFXButton botaoEditaContacto;

    /**
     * Disabled while a contact page loads, so its page buttons cannot start a second load.
     */
    @FXML
    private FlowPane painelBotaoPaginacaoContactos;

    /**
     * Session token passed to ServiceFactory; set only through setToken.
     */
    private String token;

    /**
     * Null until setToken runs; every load, save and delete goes through these two services.
     */
    private ContactService contactService;
    private GroupService groupService;
    /**
     * Last page returned by the service. The previous, next and last page handlers read its size,
     * page index and total pages, so they need a page to have been loaded.
     */
    private Page<Contact> contactos;
    private Page<Group> grupos;

    /**
     * The rows checked in the contacts table. Cleared whenever the rows are replaced.
     */
    private Set<ContactoBean> contactosSelecionadas;
    /**
     * The rows checked in the groups table. Cleared whenever the rows are replaced.
     */
    private Set<GrupoBean> gruposSelecionados;
    /**
     * Contacts to move back to the available list when the group form is cleared; filled and
     * emptied inside limparPainelAdicionaGrupo.
     */
    private Set<Contact> contactosParaAdicionarNoGrupo;

    /**
     * Every contact known to the service; written by setToken on the calling thread and by
     * carregarTodosContactos and actualizarListaDeContactosEGrupos on worker threads.
     */
    private List<Contact> todosContactos;
    /**
     * Notifications are placed at LayoutController.X and Y as read when this controller is built.
     */
    private NotificacaoUtil notificacaoUtil = new NotificacaoUtil(LayoutController.X, LayoutController.Y);

    /**
     * Este campo especifica o tempo que demora a exibir o componente
     */
    private final int TEMPO_DE_PROCESSAMENTO = 1000;
    /**
     * Este campo especifica o tempo que demora a preencher a Tabela
     */
    private final int TEMPO_DE_PROCESSAMENTO_TABELA = 5;

    /**
     * Disabled while a group page loads, so its page buttons cannot start a second load.
     */
    @FXML
    private FlowPane painelBotaoPaginacaoGrupos;

    /**
     * Each of the three windows is built again whenever its dialog opens; these fields hold the
     * latest one so the hide and save handlers reach it.
     */
    private Stage stagePainelImportaContacto;

    private Stage stagePainelAdicionaContacto;

    private Stage stagePainelAdicionaGrupo;

    /**
     * Null means the contact form is in add mode. mostrarContacto sets it and
     * limparPainelAdicionaContacto clears it; salvarContacto branches on it.
     */
    private Contact contactoSelecionado;

    /**
     * Group as returned by findOne in mostrarGrupo; null means salvarGrupo creates a new group.
     */
    private Group grupoSelecionado;

    CabecalhoDefaultCheckBox cabecalhoCheckBoxTodosContacto;

    /**
     * Header checkbox of the contact table, built again on every page fill; null until the first
     * fill, and the popup's select-all entry sets it.
     */
    CabecalhoDefaultCheckBox cabecalhoCheckBoxContacto;

    /**
     * Header checkbox of the group table, built again on every page fill; null until the first
     * fill, and the popup's select-all entry sets it.
     */
    CabecalhoDefaultCheckBoxGrupo cabecalhoCheckBoxGrupo;

    /**
     * Right-click menus of the two tables, built once in initialize; their entries are enabled or
     * disabled just before each show.
     */
    private JFXPopup popupTabelaContactos;

    private JFXPopup popupTabelaGrupos;

    private JFXButton editarGrupoSelecionado;

    private JFXButton excluiGruposSelecionados;

    private JFXButton selecionaTodosGrupos;

    private JFXButton editaContactoSelecionado;

    private JFXButton excluiContactosSelecionados;

    private JFXButton selecionaTodosContactos;

    /**
     * Form for a new or edited group, moved into its own window by criarStagePainelAdicionaGrupo.
     */
    @FXML
    private AnchorPane painelAdicionaGrupo;

    @FXML
    private Label labelTituloGrupo;

    @FXML
    private JFXTextField txtNomeAdicionaGrupo;

    @FXML
    private JFXButton botaoEditaGrupo;

    @FXML
    private JFXButton botaoAdicionaGrupo;

    /**
     * Holder that receives the DualList built in estruturarListas; its FXML children are replaced.
     */
    @FXML
    private AnchorPane painelTabelasContactoDoGrupo;

    private Image imagemEdit;

    private Image imagemSelectAll;

    private Image imagemDeleteAll;

    private Image imagemSend;

    private Image imagemTootipDestinatariosExcel;

    private Image imagemTootipContactosExcel;

    /**
     * Area of the contact form that shows group chips; mostrarPainelDeGruposAdicionados shows or
     * hides it.
     */
    @FXML
    private AnchorPane painelGruposDoContacto;

    @FXML
    private FlowPane painelGruposAdicionadosNoContacto;

    @FXML
    private Label labelTituloPainelGruposDoContacto;

    /**
     * Left list of the group form: contacts that can be added. actualizarListaDeContactosRemovidos
     * refills it from the service.
     */
    @FXML
    private ListView<Contact> listContactosRemovidos;

    /**
     * Right list of the group form: contacts to link to the group on save, plus any rows read from
     * Excel.
     */
    @FXML
    private ListView<Contact> listContactosAdicionados;

    @FXML
    private Button botaoRemove;

    @FXML
    private Button botaoAdd;

    /**
     * Wraps the two lists above; salvarGrupo reads its output list when a group is edited.
     */
    private DualList<Contact> dualList;

    /**
     * Preview of the rows read from Excel, shown before an import is saved.
     */
    @FXML
    private TableView<Contact> tabelaContactosImportados;

    @FXML
    private TableColumn<Contact, Integer> colunaOrdemTabelaContactoImportados;

    @FXML
    private TableColumn<Contact, String> colunaNomeTabelaContactoImportados;

    @FXML
    private TableColumn<Contact, String> colunaTelefoneTabelaContactoImportadoss1;

    /**
     * Import preview panel, moved into its own window by
     * criarStagePainelAdicionaContactoImportados.
     */
    @FXML
    private AnchorPane painelContactosImportados;

    /**
     * Names of all groups, replaced on every group load; used for autocompletion and to decide
     * which names need a new group.
     */
    private List<String> nomesDosGrupos = new ArrayList<>();

    /**
     * Autocompletion on the import's group field and on the contact form's group field; both are
     * disposed and bound again on every group load.
     */
    private AutoCompletionBinding<String> autoCompletarGruposImportados, autoCompletarGrupoDoContacto;

    @FXML
    private JFXTextField txtNomeGrupoContacosImportados;

    @FXML
    private JFXTextField txtGrupoAdicionaContacto;

    @FXML
    private Button btnImportaContactosDoExcel;

    @FXML
    private Tooltip tooltipImportarContactos;

    @FXML
    private Tooltip tooltipBtnImportaContactosProGrupoExcel;

    @FXML
    private FlowPane painelGruposImportadosNoContacto;

    /**
     * Group names chosen as chips in the contact form or the import window. The set is passed to
     * each PainelGruposDoContacto, read by the save handlers, and emptied after each save and
     * whenever those panels are reset.
     */
    Set<String> gruposDoContacto = new HashSet<>();

    /**
     * Contacts read from the last Excel file. Set to null when a new group is started, and after a
     * new group or an import is saved.
     */
    private List<Contact> contactosExcel;

    /**
     * Group names handed to addContactsToGoups when a contact is saved; copied from
     * gruposDoContacto and emptied by mostrarPainelDeGruposAdicionados.
     */
    private List<String> gruposSelecionadosParaAdicionarNoContacto = new ArrayList<>();

    /**
     * Right-click menu of the available contacts list.
     */
    JFXPopup popupListaContactosRemovidos;

    /**
     * Controller whose contact and group controller is refreshed after changes; it must be set
     * before anything is saved or deleted, as actualizarListaDeContactosEGrupos dereferences it.
     */
    MensagensController mensagemController;

    /**
     * Last file chosen for import; salvarContactosImportados uploads this file itself, not the
     * previewed rows, and then sets it to null.
     */
    File ficheiroExcelImportado;

    Group grupo = null;

    /**
     * Passed as the phone of chips for contacts not yet saved, and used as the count in the empty
     * paging label.
     */
    final String ZERO = "0";

    /**
     * Initializes the controller class.
     *
     * @param url
     * @param rb
     *
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The error and success bundles follow the locale the FXML loader used, so all three
        // bundles share one language.
        this.resourceBundle = rb;
        this.resourceBundleMensagemDeErro = ResourceBundle.getBundle("ao.it.mimo.desktop.bundles.mensagem_erro", rb.getLocale());
        this.resourceBundleMensagemDeSucesso = ResourceBundle.getBundle("ao.it.mimo.desktop.bundles.mensagem_sucesso", rb.getLocale());

        // The indicator stays hidden until a load or save turns it on.
        labelLoading.setVisible(false);

        // Starts with an empty chip area and no pending group names.
        mostrarPainelDeGruposAdicionados(true);

        // The selection sets must exist before the tables and header checkboxes that use them are
        // built.
        contactosSelecionadas = new HashSet<>();
        gruposSelecionados = new HashSet<>();
        contactosParaAdicionarNoGrupo = new HashSet<>();

        /*
        Agrupar todos os ToggleButton dos menus numa lista
        para que só um deles possa ser selecionado pelo utilizador
         */
        toggleGroupSubMenus = new ToggleGroup();
        toggleGroupSubMenus.getToggles().addAll(subMenuContactos, subMenuGrupos);

        // Selecting the toggle only marks it; selecionarMenu also colours its bar and shows the
        // contacts panel as the first screen.
        toggleGroupSubMenus.selectToggle(subMenuContactos);
        selecionarMenu(subMenuContactos);

        /*
        Agrupar todos os ToggleButton dos grupos numa lista
        */
        toggleGrupos = new ToggleGroup();

        // Icons come from the classpath. They load before the popups, which put imagemSelectAll,
        // imagemDeleteAll and imagemEdit on their entries.
        imagemVerDetalhes = new Image(MensagensController.class.getClassLoader().getResourceAsStream("ao/it/mimo/desktop/images/mimo_pesquisar.png"));
        imagemSelectAll = new Image(MensagensController.class.getClassLoader().getResourceAsStream("ao/it/mimo/desktop/images/Checkmark_14px_1.png"));
        imagemDeleteAll = new Image(MensagensController.class.getClassLoader().getResourceAsStream("ao/it/mimo/desktop/images/Delete_14px_1.png"));
        imagemSend = new Image(MensagensController.class.getClassLoader().getResourceAsStream("ao/it/mimo/desktop/images/Forward Arrow_14px_1.png"));
        imagemEdit = new Image(MensagensController.class.getClassLoader().getResourceAsStream("ao/it/mimo/desktop/images/Edit_14px.png"));

        // One picture backs both import tooltips, but each tooltip gets its own ImageView, since a
        // JavaFX node can have only one parent.
        imagemTootipContactosExcel = new Image(MensagensController.class.getClassLoader().getResourceAsStream("ao/it/mimo/desktop/images/excel-importa-contactos.png"));

        //criar tooltip da imagem no botão de importar os contactos do excel
        ImageView imageViewImportarContactos = new ImageView(imagemTootipContactosExcel);
        // Scaled into a 300 by 300 box; with preserveRatio left false, the image is stretched to
        // fill it.
        imageViewImportarContactos.setFitWidth(300);
        imageViewImportarContactos.setFitHeight(300);
        tooltipImportarContactos.setGraphic(imageViewImportarContactos);
        tooltipImportarContactos.setStyle("-fx-font-size: 18px");

        //criar tooltip da imagem no botão de adicionar os contactos importados no excel para um determinado grupo
        ImageView imageViewImportarContactosProGrupo = new ImageView(imagemTootipContactosExcel);
        imageViewImportarContactosProGrupo.setFitWidth(300);
        imageViewImportarContactosProGrupo.setFitHeight(300);
        tooltipBtnImportaContactosProGrupoExcel.setGraphic(imageViewImportarContactosProGrupo);
        tooltipBtnImportaContactosProGrupoExcel.setStyle("-fx-font-size: 18px");

        // Popups are built once here; their entries are enabled or disabled on each use.
        criarPopupTabelaContactos();
        criarPopupTabelaGrupos();
        criarPopupListaContactos();

        // Column factories are set before any rows arrive from the loads that setToken starts.
        estruturarTabelaContactos();
        estruturarTabelaGrupos();
        estruturarListas();
        // Building the two dialog windows now moves the contact and group forms out of this view's
        // layout and into their own scenes.
        criarStagePainelAdicionaContacto();
        criarStagePainelAdicionaGrupo();

        estruturarTabelaContactosImportados();

        // Shown while a table has no rows, including after a failed load.
        tabelaContactos.setPlaceholder(new Label(resourceBundleMensagemDeErro.getString("TABELA.VAZIA")));
        tabelaGrupos.setPlaceholder(new Label(resourceBundleMensagemDeErro.getString("TABELA.VAZIA")));

    }

    /**
     * Both lists of the group form show the name above the phone and allow multiple selection. The
     * DualList made from them replaces whatever the holder pane held in FXML.
     */
    private void estruturarListas() {
        listContactosRemovidos.setCellFactory(listCellFactory());
        listContactosAdicionados.setCellFactory(listCellFactory());

        listContactosRemovidos.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        listContactosAdicionados.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        System.out.println("listContactosRemovidos: " + listContactosRemovidos);
        System.out.println("listContactosAdicionados: " + listContactosAdicionados);
        dualList = new DualList<>(listContactosRemovidos, listContactosAdicionados);
        painelTabelasContactoDoGrupo.getChildren().clear();
        painelTabelasContactoDoGrupo.getChildren().add(dualList);
    }

    /**
     * Each cell builds a new two-line graphic on every update; an empty cell clears text and
     * graphic, so a reused cell shows no stale contact.
     */
    private Callback<ListView<Contact>, ListCell<Contact>> listCellFactory() {
        return (ListView<Contact> listView) -> {
            ListCell<Contact> celula = new ListCell<Contact>() {
                @Override
                public void updateItem(Contact item, boolean empty) {
                    super.updateItem(item, empty);

                    if (item != null && !empty) {
                        Label titulo = new Label(item.getName());
                        Label conteudo = new Label(item.getPhone());
                        conteudo.setWrapText(true);
                        // The phone label is fixed at 268 px and wraps past that width.
                        conteudo.setPrefWidth(268);
                        conteudo.setMaxWidth(268);
                        conteudo.setMinWidth(268);

                        VBox vBox = new VBox(titulo, conteudo);
                        setGraphic(vBox);

                    } else {
                        setText(null);
                        setGraphic(null);
                    }
                }
            };

            return celula;
        };
    }

    @FXML
    private void mostarMenu(ActionEvent event) {
        ToggleButton toggleButton = (ToggleButton) event.getSource();
        selecionarMenu(toggleButton);

        // A ToggleGroup lets a second click deselect the active toggle; this turns it back on, so
        // one submenu always stays selected.
        toggleButton.setSelected(true);
    }

    /**
     * A right-click opens the row menu and changes no checks. A primary click flips the check of
     * the selected row and keeps contactosSelecionadas, the delete button and the header checkbox
     * in step.
     */
    @FXML
    private void seleccionarContacto(MouseEvent event) {

        if (event.getButton() == MouseButton.SECONDARY) {
            validarBotoesDoPopupDaTabelaContactos();
            popupTabelaContactos.show(tabelaContactos, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.LEFT, event.getX(), event.getY());
            return;
        }

        ContactoBean contacto = tabelaContactos.getSelectionModel().getSelectedItem();
        // A click on an empty area leaves no selected row, and then there is nothing to toggle.
        if (contacto == null) {
            return;
        }
        contacto.setSelecionado(!contacto.isSelecionado());

        if (contacto.isSelecionado()) {
            contactosSelecionadas.add(contacto);
        } else {
            contactosSelecionadas.remove(contacto);

        }
        // Checking two rows and then unchecking one leaves one in the set, so delete stays
        // enabled.
        botaoExcluiContactos.setDisable(contactosSelecionadas.isEmpty());

        // Only the empty case is pushed to the header; checking every row by hand leaves the
        // header as it was.
        if (contactosSelecionadas.isEmpty()) {
            cabecalhoCheckBoxContacto.selectedProperty().set(false);
        }

    }

    /**
     * Toggles a group's check the same way as for contacts, except that senderid groups, compared
     * ignoring case, cannot be checked by a click. A click with no selected row throws inside the
     * try, and the handler then ends without effect.
     */
    @FXML
    private void seleccionarGrupo(MouseEvent event) {
        try {
            if (event.getButton() == MouseButton.SECONDARY) {
                validarBotoesDoPopupDaTabelaGrupos();
                popupTabelaGrupos.show(tabelaGrupos, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.LEFT, event.getX(), event.getY());
                return;
            }

            GrupoBean grupoSelecionado = tabelaGrupos.getSelectionModel().getSelectedItem();

            if (!grupoSelecionado.getGrupo().getType().equalsIgnoreCase("senderid")) {
                grupoSelecionado.setSelecionado(!grupoSelecionado.isSelecionado());

                if (grupoSelecionado.isSelecionado()) {
                    gruposSelecionados.add(grupoSelecionado);
                } else {
                    gruposSelecionados.remove(grupoSelecionado);
                }

                botaoExcluiGrupos.setDisable(gruposSelecionados.isEmpty());

                if (gruposSelecionados.isEmpty()) {
                    cabecalhoCheckBoxGrupo.selectedProperty().set(false);
                }
            tabelaGrupos.refresh();

            } 
        } catch (Exception e) {

        }

    }

    /**
     * The toggle's parent must be a VBox; its first child is the bar that gets coloured, after
     * both bars have been reset to the normal style.
     */
    private void selecionarMenu(ToggleButton toggleButton) {
        adicionarCorPadraoDaBarraDeMenu();

        VBox parent = (VBox) toggleButton.getParent();

        parent.getChildren().get(0).setStyle(BACKGROUND_MENU_SELECIONADO);

        mostarPainelDoMenuSelecionado(toggleButton);

    }

    private void adicionarCorPadraoDaBarraDeMenu() {
        barraSubMenuNotas.setStyle(BACKGROUND_MENU_NORMAL);
        barraSubMenuMensagensEnviadas.setStyle(BACKGROUND_MENU_NORMAL);

    }

    /**
     * All four panels are hidden first, so an id other than the two cases leaves none of them
     * visible.
     */
    private void mostarPainelDoMenuSelecionado(ToggleButton toggleButton) {
        painelContactos.setVisible(false);
        painelAdicionaGrupo.setVisible(false);
        painelAdicionaContacto.setVisible(false);
        painelGrupos.setVisible(false);

        switch (toggleButton.getId()) {
            case "subMenuContactos":
                painelContactos.toFront();
                painelContactos.setVisible(true);

                break;

            case "subMenuGrupos":
                painelGrupos.toFront();
                painelGrupos.setVisible(true);
                break;
        }
    }

    /**
     * The checkbox column reads the bean's selecionado property. Name and phone cells read the
     * contact each time the cell asks; these values never fire change events, so edits show only
     * after a refresh or new rows.
     */
    private void estruturarTabelaContactos() {
        colunaCheckBoxTabelaContactos.setCellFactory(CheckBoxTableCell.forTableColumn(colunaCheckBoxTabelaContactos));
        colunaCheckBoxTabelaContactos.setCellValueFactory(new PropertyValueFactory<>("selecionado"));

        colunaNomeTabelaContactos.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ContactoBean, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<ContactoBean, String> features) {
                return new ObservableValueBase<String>() {
                    @Override
                    public String getValue() {

                        return features.getValue().getContacto().getName();
                    }
                };

            }
        });

        colunaTelefoneTabelaContactos.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ContactoBean, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<ContactoBean, String> features) {
                return new ObservableValueBase<String>() {
                    @Override
                    public String getValue() {
                        // Country code and phone are joined with no separator: code 1 with phone
                        // 5550100 shows as 15550100.
                        StringBuilder stringBuilder = new StringBuilder(features.getValue().getContacto().getCountryCode());
                        stringBuilder.append(features.getValue().getContacto().getPhone());

                        return stringBuilder.toString();
                    }
                };

            }
        });

        colunaDetalhesTabelaContactos.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ContactoBean, ContactoBean>, ObservableValue<ContactoBean>>() {
            @Override
            public ObservableValue<ContactoBean> call(TableColumn.CellDataFeatures<ContactoBean, ContactoBean> features) {
                // The detail column's value is the whole row bean, so its cell can open that
                // contact.
                return new ReadOnlyObjectWrapper(features.getValue());
            }
        });
        // Faça dos botões o conteúdo da celula
        colunaDetalhesTabelaContactos.setCellFactory(
                new Callback<TableColumn<ContactoBean, ContactoBean>, TableCell<ContactoBean, ContactoBean>>() {
            @Override
            public TableCell<ContactoBean, ContactoBean> call(TableColumn<ContactoBean, ContactoBean> param) {
                // Each cell keeps one button; its handler is set again on every update because the
                // cell is reused for other rows.
                return new TableCell<ContactoBean, ContactoBean>() {
                    final ImageView buttonGraphic = new ImageView();
                    final Button button = new Button();

                    {
                        button.setGraphic(buttonGraphic);
                        button.setMinSize(20, 20);
                        button.setPrefSize(20, 20);
                        button.setMaxSize(20, 20);
                    }

                    @Override
                    protected void updateItem(ContactoBean contactoBean, boolean empty) {
                        super.updateItem(contactoBean, empty);

                        if (contactoBean != null) {
                            button.setStyle("-fx-background-radius: 50; -fx-border-radius: 50; -fx-background-color: transparent; -fx-padding: 0;");
                            buttonGraphic.setImage(imagemVerDetalhes);
                            button.setAlignment(Pos.CENTER);
                            setGraphic(button);
                            setAlignment(Pos.CENTER);

                            // Opens on mouse release; mostrarContacto builds the window again each
                            // time.
                            button.setOnMouseReleased(new EventHandler<MouseEvent>() {
                                @Override
                                public void handle(MouseEvent event) {
                                    mostrarContacto(event, contactoBean.getContacto());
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
     * The first column reads a property named selecionado from Contact, and the name column reads
     * name; the phone is country code plus number, as in the main table.
     */
    private void estruturarTabelaContactosImportados() {
        colunaOrdemTabelaContactoImportados.setCellValueFactory(new PropertyValueFactory<>("selecionado"));

        colunaNomeTabelaContactoImportados.setCellValueFactory(new PropertyValueFactory<>("name"));

        colunaTelefoneTabelaContactoImportadoss1.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Contact, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<Contact, String> features) {
                return new ObservableValueBase<String>() {
                    @Override
                    public String getValue() {
                        StringBuilder stringBuilder = new StringBuilder(features.getValue().getCountryCode());
                        stringBuilder.append(features.getValue().getPhone());

                        return stringBuilder.toString();
                    }
                };

            }
        });
    }

    /**
     * senderid groups get no detail button and a blue name; other groups get the button that opens
     * the edit form.
     */
    private void estruturarTabelaGrupos() {

        colunaCheckBoxTabelaGrupos.setCellFactory(CheckBoxTableCell.forTableColumn(colunaCheckBoxTabelaGrupos));
        colunaCheckBoxTabelaGrupos.setCellValueFactory(new PropertyValueFactory<>("selecionado"));

        colunaDetalhesTabelaGrupos.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<GrupoBean, GrupoBean>, ObservableValue<GrupoBean>>() {
            @Override
            public ObservableValue<GrupoBean> call(TableColumn.CellDataFeatures<GrupoBean, GrupoBean> features) {
                return new ReadOnlyObjectWrapper(features.getValue());
            }
        });

        // Faça dos botões o conteúdo da celula
        colunaDetalhesTabelaGrupos.setCellFactory(new Callback<TableColumn<GrupoBean, GrupoBean>, TableCell<GrupoBean, GrupoBean>>() {
            @Override
            public TableCell<GrupoBean, GrupoBean> call(TableColumn<GrupoBean, GrupoBean> param) {
                return new TableCell<GrupoBean, GrupoBean>() {
                    final ImageView buttonGraphic = new ImageView();
                    final Button button = new Button();

                    {
                        button.setGraphic(buttonGraphic);
                        button.setMinSize(20, 20);
                        button.setPrefSize(20, 20);
                        button.setMaxSize(20, 20);

                    }

                    @Override
                    protected void updateItem(GrupoBean grupoBean, boolean empty) {
                        super.updateItem(grupoBean, empty);

                        if (grupoBean != null) {
                            if (grupoBean.getGrupo().getType().equalsIgnoreCase("senderid")) {
                                setGraphic(null);
                            } else {
                                button.setStyle("-fx-background-radius: 50; -fx-border-radius: 50; -fx-background-color: transparent; -fx-padding: 0;");
                                buttonGraphic.setImage(imagemVerDetalhes);
                                button.setAlignment(Pos.CENTER);
                                setGraphic(button);
                                setAlignment(Pos.CENTER);


                                button.setOnMouseClicked(new EventHandler<MouseEvent>() {
                                    @Override
                                    public void handle(MouseEvent event) {
                                        // The group table is disabled before findOne runs;
                                        // mostrarGrupo enables it again at its end, after success
                                        // or failure.
                                        mostrarPainelDeProcesso(true, painelGrupos);
                                        mostrarGrupo(event, grupoBean.getGrupo());
                                    }
                                });
                            }

                        } else {
                            setGraphic(null);
                        }

                    }
                };
            }

        });

        colunaNomeTabelaGrupos.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<GrupoBean, GrupoBean>, ObservableValue<GrupoBean>>() {
            @Override
            public ObservableValue<GrupoBean> call(TableColumn.CellDataFeatures<GrupoBean, GrupoBean> features) {
                return new ReadOnlyObjectWrapper(features.getValue());
            }
        });

        colunaNomeTabelaGrupos.setCellFactory(new Callback<TableColumn<GrupoBean, GrupoBean>, TableCell<GrupoBean, GrupoBean>>() {
            @Override
            public TableCell<GrupoBean, GrupoBean> call(TableColumn<GrupoBean, GrupoBean> param) {
                return new TableCell<GrupoBean, GrupoBean>() {
                    final Label button = new Label();

                    @Override
                    protected void updateItem(GrupoBean grupoBean, boolean empty) {
                        super.updateItem(grupoBean, empty);

                        if (grupoBean != null) {
                            // The text is the name followed by the contact count in brackets: a
                            // group Equipa with 12 contacts shows Equipa[12].
                            StringBuilder stringBuilder = new StringBuilder(grupoBean.getGrupo().getName());
                            stringBuilder.append("[");
                            stringBuilder.append(grupoBean.getGrupo().getTotalContacts());
                            stringBuilder.append("]");
                            button.setText(stringBuilder.toString());


                            // Only "senderid" groups are blue. Other groups set black back, as
                            // cells are reused.
                            if(grupoBean.getGrupo().getType().equalsIgnoreCase("senderid")){
                                button.setTextFill(Color.web("#5599db"));
                            } else {
                                button.setTextFill(Color.BLACK);
                            }
                            setGraphic(button);
                            
                        } else {
                            setGraphic(null);
                        }

                    }
                };

            }

        });

    }

    /**
     * Detalhes do contato
     *
     * @param event
     * @param contacto
     */
    private void mostrarContacto(MouseEvent event, Contact contacto) {
        try {
            // Rebuilding the window resets the form to add mode and clears the chips, so the edit
            // button is switched on only afterwards; in the other order the add button would show
            // for an existing contact.
            criarStagePainelAdicionaContacto();
            mostrarPainelDeGruposAdicionados(true);
            botaoAdicionaContacto.setVisible(false);
            botaoEditaContacto.toFront();
            botaoEditaContacto.setVisible(true);
            // With contactoSelecionado set, salvarContacto updates the contact instead of adding
            // one.
            contactoSelecionado = contacto;
            txtNomeAdicionaContacto.setText(contacto.getName());
            // Only the number, without country code, goes into the field, and it is saved back the
            // same way.
            txtTelefoneAdicionaContacto.setText(contacto.getPhone());

            if (contacto.getGroups() != null) {
                // adicionar cada um dos grupos como um painel na lista
                contacto.getGroups().forEach((grupo) -> {
                    // Each chip gets the shared gruposDoContacto set, the contact's phone and the
                    // group service; the chips are added after mostrarPainelDeGruposAdicionados
                    // has cleared the old ones.
                    painelGruposAdicionadosNoContacto.getChildren().add(new PainelGruposDoContacto(gruposDoContacto, resourceBundle, grupo, contacto.getPhone(), groupService));
                });
            }
            labelTituloContacto.setText(resourceBundle.getString("TITULO.CONTACTO_EDITAR"));

            // The window is centred again once the form is filled.
            TelaArrastavel.centralizarJanelaPopupNaTela(stagePainelAdicionaContacto);

            stagePainelAdicionaContacto.show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void mostrarGrupo(MouseEvent event, Group grupo) {
        try {
            // The full group, with its contacts, is fetched by name with spaces turned into plus
            // signs: Clientes VIP is looked up as Clientes+VIP.
            grupoSelecionado = groupService.findOne(grupo.getName().replace(' ', '+'));
            txtNomeAdicionaGrupo.setText(grupo.getName());

            labelTituloGrupo.setText(resourceBundle.getString("TITULO.GRUPO_EDITAR"));

            if (grupoSelecionado.getContacts() != null) {
                // Each member moves from the available list to the added list.
                grupoSelecionado.getContacts().forEach((contacto) -> {
                    listContactosAdicionados.getItems().add(contacto);

                    listContactosRemovidos.getItems().remove(contacto);
                });

                // remove drops only the first equal item, so removeAll clears any equal entries
                // still left in the available list.
                listContactosRemovidos.getItems().removeAll(Arrays.asList(listContactosAdicionados.getItems().toArray()));
                // Remove is enabled only when the group came with a contact list.
                botaoRemove.setDisable(false);

            }

            // As with contacts, the window is rebuilt before switching to the edit button, because
            // rebuilding shows the add button.
            criarStagePainelAdicionaGrupo();

            botaoAdicionaGrupo.setVisible(false);
            botaoEditaGrupo.toFront();
            botaoEditaGrupo.setVisible(true);

            stagePainelAdicionaGrupo.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Outside the try, so the group table is enabled again even after a failure.
        mostrarPainelDeProcesso(false, painelGrupos);

    }

    private SortedList<ContactoBean> filtarContactos(ObservableList<ContactoBean> masterData) {
        FilteredList<ContactoBean> filteredData = new FilteredList<>(masterData, p -> true);

        // filtrar pelo nome ou pelo telefone sempre que o texto da pesquisa mudar
        txtPesquisaContacto.textProperty().addListener((observable, oldValue, newValue) -> {
            filteredData.setPredicate(contactoBean -> {
                if (newValue != null && !newValue.isEmpty()) {
                    String lowerCaseFilter = newValue.toLowerCase();

                    if (contactoBean.getContacto().getName().toLowerCase().contains(lowerCaseFilter)) {
                        return true;
                    }
                    if (contactoBean.getContacto().getPhone().contains(lowerCaseFilter)) {
                        return true;
                    }
                    return false;
                }
                return true;
            });
        });

        SortedList<ContactoBean> sortedData = new SortedList<>(filteredData);
        sortedData.comparatorProperty().bind(tabelaContactos.comparatorProperty());

        return sortedData;
    }

    /**
     * A search reloads page 0 with 14 rows and the trimmed text.
     */
    @FXML
    private void pesquisarGrupos(ActionEvent event) {
        carregarGrupos();
    }

    @FXML
    private void adicionarGrupo(MouseEvent event) {
        // Forgets any earlier Excel read, so salvarGrupo does not attach those rows to this new
        // group.
        contactosExcel = null;
        criarStagePainelAdicionaGrupo();
        // Clears the contact form's chips and pending group names.
        mostrarPainelDeGruposAdicionados(false);
        stagePainelAdicionaGrupo.show();
    }

    @FXML
    private void excluirGrupos(ActionEvent event) {
        excluirGruposSelecionados();
    }

    /**
     * Deletes every checked group by name in one call; with nothing checked it only shows an
     * error. On success the table reloads and other views are refreshed in the background.
     */
    private void excluirGruposSelecionados() {
        try {
            List<String> grupos = new ArrayList<>();

            if(gruposSelecionados.isEmpty()){
                notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("GRUPOS.SELECCIONE"));
                return;
            }

            gruposSelecionados.forEach(grupo -> grupos.add(grupo.getGrupo().getName()));

            groupService.delete(grupos);
            notificacaoUtil.mostarMensagemDeSucesso(resourceBundleMensagemDeSucesso.getString("GRUPOS.EXCLUIDOS"));

            // Cleared before the reload; preencherTabelaGrupos clears it again when the new rows
            // arrive.
            gruposSelecionados.clear();
            carregarGrupos();
            actualizarListaDeContactosEGrupos();

        } catch (MimoException ex) {
            notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("GRUPOS.ERRO_EXCLUSAO"));

        }
    }

    @FXML
    private void carregarPrimeiraPaginaGrupo(ActionEvent event) {
        // The first-page button asks for 20 rows, while search and reload ask for 14; the other
        // page buttons keep the size of the page already loaded.
        carregarGrupos(20l, 0l, txtPesquisaGrupo.getText());
    }

    @FXML
    private void carregarPaginaAnteriorGrupo(ActionEvent event) {
        // Page indexes start at 0; this button is disabled on the first page, so no index of -1 is
        // sent from it.
        carregarGrupos(grupos.getPagination().getSize().longValue(), grupos.getPagination().getPage() - 1l, txtPesquisaGrupo.getText());
    }

    @FXML
    private void carregarProximaPaginaGrupo(ActionEvent event) {
        carregarGrupos(grupos.getPagination().getSize().longValue(), grupos.getPagination().getPage() + 1l, txtPesquisaGrupo.getText());
    }

    @FXML
    private void carregarUltimaPaginaGrupo(ActionEvent event) {
        // The last index is total pages minus one: with 5 pages it loads index 4.
        carregarGrupos(grupos.getPagination().getSize().longValue(), grupos.getPagination().getTotalPages() - 1l, txtPesquisaGrupo.getText());
    }

    /**
     * A search reloads page 0 with 14 rows and the trimmed text.
     */
    @FXML
    private void pesquisarContacto(ActionEvent event) {
        carregarContactos();
    }

    /**
     * The window is rebuilt, so it opens in add mode.
     */
    @FXML
    private void adicionarContacto(MouseEvent event) {
        criarStagePainelAdicionaContacto();
        stagePainelAdicionaContacto.show();
    }

    /**
     * Reads contacts from a chosen .xls or .xlsx file into the group form's added list. A
     * cancelled chooser returns null and nothing happens. The read runs on the FX thread one
     * second after the form is disabled, and the form is enabled again after success or failure.
     */
    @FXML
    private void adicionarContactosAPartirDoExcel(ActionEvent event) {

        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Excel", "*.xls", "*.xlsx");
        fileChooser.getExtensionFilters().add(extFilter);

        File excel = fileChooser.showOpenDialog(root.getScene().getWindow());

        if (excel != null) {
            mostrarPainelDeProcesso(true, painelAdicionaGrupo);
            Timeline timeline = new Timeline(
                    new KeyFrame(
                            Duration.millis(TEMPO_DE_PROCESSAMENTO), new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            try {
                                // The rows stay in contactosExcel, so salvarGrupo can send them
                                // inside a new group and limparPainelAdicionaGrupo can drop them.
                                contactosExcel = new ExcelUtil().carregarContactos(excel);
                                contactosExcel.forEach((contacto) -> {
                                    listContactosAdicionados.getItems().add(contacto);
                                });
                                

                            } catch (Exception e) {
                                e.printStackTrace();
                                // The reader's exception message is shown as it is.
                                notificacaoUtil.mostarMensagemDeErro(e.getMessage());
                            }
                            
                            mostrarPainelDeProcesso(false, painelAdicionaGrupo);
                        }

                    }
                    )
            );
            timeline.setCycleCount(1);
            timeline.play();
        }

    }

    @FXML
    private void excluirContactos(ActionEvent event) {
        excluirContactos();

    }

    private void excluirContactos() {
        try {

            if (contactosSelecionadas.isEmpty()) {
                notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CONTACTOS.SELECCIONE"));
                return;
            }

            List<String> contactos = new ArrayList<>();
            // Contacts are deleted by phone, without country code, in one call; with nothing
            // checked only an error is shown.
            contactosSelecionadas.forEach(contacto -> contactos.add(contacto.getContacto().getPhone()));

            contactService.delete(contactos);

            contactosSelecionadas.clear();
            notificacaoUtil.mostarMensagemDeSucesso(resourceBundleMensagemDeSucesso.getString("CONTACTOS.EXCLUIDOS"));

            carregarContactos();
            actualizarListaDeContactosEGrupos();

        } catch (MimoException ex) {
            notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CONTACTOS.ERRO_EXCLUSAO"));
        }

    }

    @FXML
    private void carregarPrimeiraPaginaContactos(ActionEvent event) {
        carregarContactos(20l, 0l, txtPesquisaContacto.getText());

    }

    @FXML
    private void carregarPaginaAnteriorContactos(ActionEvent event) {
        carregarContactos(contactos.getPagination().getSize().longValue(), contactos.getPagination().getPage() - 1l, txtPesquisaContacto.getText());
    }

    @FXML
    private void carregarProximaPaginaContactos(ActionEvent event) {
        carregarContactos(contactos.getPagination().getSize().longValue(), contactos.getPagination().getPage() + 1l, txtPesquisaContacto.getText());
    }

    @FXML
    private void carregarUltimaPaginaContactos(ActionEvent event) {
        carregarContactos(contactos.getPagination().getSize().longValue(), contactos.getPagination().getTotalPages() - 1l, txtPesquisaContacto.getText());
    }

    @FXML
    private void ocultarPainelAdicionaContacto(ActionEvent event) {
        // Clearing first puts the form back in add mode, so the next open starts empty.
        limparPainelAdicionaContacto();
        stagePainelAdicionaContacto.hide();
    }

    @FXML
    private void ocultarPainelAdicionaGrupo(ActionEvent event) {
        // Clearing also moves the chosen contacts back to the available list and drops rows read
        // from Excel.
        limparPainelAdicionaGrupo();
        stagePainelAdicionaGrupo.hide();
    }

    /**
     * Adds or updates the contact one second after the form is disabled. Name and phone are
     * trimmed, and an empty one shows its own error and enables the form again. Group names picked
     * as chips are then linked by phone in one further call.
     */
    @FXML
    private void salvarContacto(ActionEvent event) {
        try {
            mostrarPainelDeProcesso(true, painelAdicionaContacto);
            Timeline timeline = new Timeline(
                    new KeyFrame(
                            Duration.millis(TEMPO_DE_PROCESSAMENTO), new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            try {
                                String nome = txtNomeAdicionaContacto.getText().trim();
                                String telefone = txtTelefoneAdicionaContacto.getText().trim();

                                if (nome.isEmpty()) {
                                    notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CONTACTOS.NOME"));
                                    mostrarPainelDeProcesso(false, painelAdicionaContacto);
                                    return;
                                }

                                if (telefone.isEmpty()) {
                                    mostrarPainelDeProcesso(false, painelAdicionaContacto);
                                    notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CONTACTOS.TELEFONE"));
                                    return;
                                }

                                if (contactoSelecionado == null) {
                                    // Only name and phone come from the form; the other
                                    // constructor values are fixed here.
                                    Contact contacto = new Contact(nome, "244", telefone, null);

                                    contactService.add(contacto);

                                    if (!gruposDoContacto.isEmpty()) {
                                        gruposDoContacto.forEach((grupo) -> {
                                            // The names are copied into
                                            // gruposSelecionadosParaAdicionarNoContacto, which is
                                            // emptied only when the form is reset.
                                            gruposSelecionadosParaAdicionarNoContacto.add(grupo);
                                        });

                                        // After the contact has been added, its typed phone is
                                        // linked to every chosen group in one call.
                                        groupService.addContactsToGoups(Arrays.asList(telefone), gruposSelecionadosParaAdicionarNoContacto);
                                        gruposDoContacto.clear();
                                    }

                                    notificacaoUtil.mostarMensagemDeSucesso(resourceBundleMensagemDeSucesso.getString("CONTACTOS.ADICIONAR"));
                                } else {

                                    contactoSelecionado.setName(nome);
                                    contactoSelecionado.setPhone(telefone);
                                    // The group list is set to null before update, so the updated
                                    // contact carries no group list; new memberships go through
                                    // addContactsToGoups below.
                                    contactoSelecionado.setGroups(null);

                                    contactService.update(contactoSelecionado);

                                    if (!gruposDoContacto.isEmpty()) {
                                        gruposDoContacto.forEach((grupo) -> {
                                            gruposSelecionadosParaAdicionarNoContacto.add(grupo);
                                        });

                                        groupService.addContactsToGoups(Arrays.asList(telefone), gruposSelecionadosParaAdicionarNoContacto);
                                        gruposDoContacto.clear();
                                    }

                                    notificacaoUtil.mostarMensagemDeSucesso(resourceBundleMensagemDeSucesso.getString("CONTACTOS.EDITADO"));
                                }

                                // On success the table goes back to page 0, the form is reset and
                                // hidden, and other views refresh in the background.
                                carregarContactos();
                                limparPainelAdicionaContacto();
                                stagePainelAdicionaContacto.hide();

                                actualizarListaDeContactosEGrupos();
                            } catch (MimoException ex) {
                                // Errors are told apart by the service message text; XX in the
                                // template becomes the typed phone.
                                if (ex.getMessage().contains("already exist")) {
                                    notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CONTACTOS.ERRO_EXISTE").replace("XX", txtTelefoneAdicionaContacto.getText()));
                                } else {
                                    notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CONTACTOS.ERRO_ADICIONAR"));
                                }

                            }
                            // Runs after success or a service error; the early returns above turn
                            // the indicator off themselves.
                            mostrarPainelDeProcesso(false, painelAdicionaContacto);
                        }
                    }
                    )
            );
            timeline.setCycleCount(1);
            timeline.play();

        } catch (Exception e) {
        }
    }

    /**
     * Reloads page 0 with 14 rows and the trimmed search text. The worker thread only posts the
     * load to the FX thread, so this may be called from any thread, including the worker in
     * actualizarListaDeContactosEGrupos.
     */
    private void carregarContactos() {

        Task task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                try {
                    Platform.runLater(() -> {
                        carregarContactos(14l, 0l, txtPesquisaContacto.getText().trim());
                    });
                } catch (Exception e) {
                }
                return null;
            }
        };
        new Thread(task).start();
    }

    /**
     * Disables the paging bar and shows the indicator, then calls the service in a Timeline frame
     * 5 ms later on the FX thread, after the indicator is on. A blank filter uses the plain
     * findAll, any other text the filtered one.
     */
    private void carregarContactos(Long size, Long page, String filtro) {

        mostrarPainelDeProcesso(true, painelBotaoPaginacaoContactos);
        Timeline timeline = new Timeline(
                new KeyFrame(
                        Duration.millis(TEMPO_DE_PROCESSAMENTO_TABELA), new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {

                        try {
                            if (filtro.trim().isEmpty()) {
                                contactos = contactService.findAll(size, page);
                            } else {
                                contactos = contactService.findAll(size, page, filtro);
                            }

                            List<ContactoBean> contactosBean = new ArrayList<>();
                            // Rows are wrapped as ContactoBean so the table can hold each row's
                            // check state.
                            contactos.getContent().forEach(contacto -> contactosBean.add(new ContactoBean(contacto)));

                            preencherTabelaContactos(contactosBean, contactos.getPagination().isFirst(), contactos.getPagination().isFirst(), contactos.getPagination().isLast(), contactos.getPagination().isLast());
                            
                        } catch (Exception ex) {
                            // On any failure the table gets no rows.
                            preencherTabelaContactos(new ArrayList<>(), true, true, true, true);
                        }
                        tabelaContactos.refresh();
                        // The fill has just cleared the checked set, so delete ends up disabled.
                        botaoExcluiContactos.setDisable(contactosSelecionadas.isEmpty());
                        mostrarPainelDeProcesso(false, painelBotaoPaginacaoContactos);

                    }

                }
                )
        );
        timeline.setCycleCount(1);
        timeline.play();

       
    }

    /**
     * Replaces the rows, empties the checked set and builds a new header checkbox tied to the new
     * rows. The paging buttons and the label follow contactos, the last page stored.
     */
    private void preencherTabelaContactos(List<ContactoBean> contactosRetornados, boolean disableFirst, boolean disablePrevious, boolean disableNext, boolean disableLast) {
        try {

            ObservableList<ContactoBean> observableListContactos = FXCollections.observableArrayList(contactosRetornados);
            tabelaContactos.setItems(observableListContactos);
            contactosSelecionadas.clear();

            // A new header checkbox is built for every page. It is tied to the current rows and to
            // the selection set, which starts empty with each page.
            colunaCheckBoxTabelaContactos.setGraphic(cabecalhoCheckBoxContacto = new CabecalhoDefaultCheckBox(tabelaContactos, contactosSelecionadas, botaoExcluiContactos));

            // First and previous are off on the first page, next and last on the last page.
            botaoPrimeiraPaginaContactos.setDisable(contactos.getPagination().isFirst());
            botaoPaginaAnteriorContactos.setDisable(contactos.getPagination().isFirst());
            botaoProximaPaginaContactos.setDisable(contactos.getPagination().isLast());
            botaoUltimaPaginaContactos.setDisable(contactos.getPagination().isLast());

            // 0. becomes the total pages, then space-0 the 1-based page, then _0 the row count:
            // page index 2 of 5 with 14 rows gives 5., 3 and 14.
            labelPaginacaoContactos.setText(resourceBundle.getString("LABEL.INFO_PAGINACAO")
                    .replace("0.", contactos.getPagination().getTotalPages() + ".")
                    .replace(" 0", " " + (contactos.getPagination().getPage() + 1))
                    .replace("_0", " " + contactos.getPagination().getNumberOfElements()));

        } catch (Exception e) {
            // When contactos is still null or the label fails, the table is emptied and only _0 is
            // replaced, by 0.
            tabelaContactos.setItems(FXCollections.observableArrayList(new ArrayList<>()));
            labelPaginacaoContactos.setText(resourceBundle.getString("LABEL.INFO_PAGINACAO").replace("_0", ZERO));
        }

    }

    /**
     * Reloads page 0 with 14 rows and the trimmed search text. As with contacts, the worker thread
     * only posts the load to the FX thread, so any thread may call this.
     */
    private void carregarGrupos() {
        Task task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                try {
                    Platform.runLater(() -> {
                        carregarGrupos(14l, 0l, txtPesquisaGrupo.getText().trim());
                    });
                } catch (Exception e) {
                }
                return null;
            }
        };
        new Thread(task).start();
    }

    /**
     * Same timing as the contact load. Besides the page, every group is fetched again to rebuild
     * the name list, with the same boolean flag passed to both queries.
     */
    private void carregarGrupos(Long size, Long page, String filtro) {

        mostrarPainelDeProcesso(true, painelBotaoPaginacaoGrupos);
        Timeline timeline = new Timeline(
                new KeyFrame(
                        Duration.millis(TEMPO_DE_PROCESSAMENTO_TABELA), new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {

                        try {
                            if (filtro.trim().isEmpty()) {
                                grupos = groupService.findAll(size, page, true);
                            } else {
                                grupos = groupService.findAll(size, page, filtro, true);
                            }

                            // nomesDosGrupos is replaced on every load and holds the names of all
                            // the groups, not just this page. It feeds both autocomplete fields and
                            // the name checks in adicionarGrupoNoNovoContacto and
                            // salvarContactosImportados.
                            nomesDosGrupos = new ArrayList<>();
                            groupService.findAll(true).getContent().forEach(grupo -> nomesDosGrupos.add(grupo.getName()));
                            List<GrupoBean> gruposBean = new ArrayList<>();
                            grupos.getContent().forEach(grupo -> {
                                gruposBean.add(new GrupoBean(grupo));
                            });

                            // Autocompletion is bound again on each load, with the new name list,
                            // after the previous bindings are disposed.
                            if (autoCompletarGruposImportados != null) {
                                autoCompletarGruposImportados.dispose();
                                autoCompletarGrupoDoContacto.dispose();
                            }
                            autoCompletarGruposImportados = TextFields.bindAutoCompletion(txtNomeGrupoContacosImportados, nomesDosGrupos);
                            autoCompletarGrupoDoContacto = TextFields.bindAutoCompletion(txtGrupoAdicionaContacto, nomesDosGrupos);

                            // The page's first and last flags drive the four paging buttons.
                            preencherTabelaGrupos(gruposBean, grupos.getPagination().isFirst(), grupos.getPagination().isFirst(), grupos.getPagination().isLast(), grupos.getPagination().isLast());
                            
                        } catch (Exception ex) {
                            // On failure: no rows and all four paging buttons disabled.
                            preencherTabelaGrupos(new ArrayList<>(), true, true, true, true);
                        }
                        tabelaGrupos.refresh();
                        botaoExcluiGrupos.setDisable(gruposSelecionados.isEmpty());
                        mostrarPainelDeProcesso(false, painelBotaoPaginacaoGrupos);
                    }
                }
                )
        );
        timeline.setCycleCount(1);
        timeline.play();
    }

    /**
     * Works like the contact fill but sets the buttons from the flags passed in. The label is
     * filled only when a page has been loaded; otherwise the table is emptied and the count shows
     * 0.
     */
    private void preencherTabelaGrupos(List<GrupoBean> gruposRetornados, boolean disableFirst, boolean disablePrevious, boolean disableNext, boolean disableLast) {
        try {

            ObservableList<GrupoBean> observableListGrupos = FXCollections.observableArrayList(gruposRetornados);
            tabelaGrupos.setItems(observableListGrupos);
            gruposSelecionados.clear();

            colunaCheckBoxTabelaGrupos.setGraphic(cabecalhoCheckBoxGrupo = new CabecalhoDefaultCheckBoxGrupo(tabelaGrupos, gruposSelecionados, botaoExcluiGrupos));

            botaoPrimeiraPaginaGrupo.setDisable(disableFirst);
            botaoPaginaAnteriorGrupo.setDisable(disablePrevious);
            botaoProximaPaginaGrupo.setDisable(disableNext);
            botaoUltimaPaginaGrupo.setDisable(disableLast);

            if (grupos != null) {
                labelPaginacaoGrupo.setText(resourceBundle.getString("LABEL.INFO_PAGINACAO")
                        .replace("0.", grupos.getPagination().getTotalPages() + ".")
                        .replace(" 0", " " + (grupos.getPagination().getPage() + 1))
                        .replace("_0", " " + grupos.getPagination().getNumberOfElements()));
            } else {
                tabelaGrupos.setItems(FXCollections.observableArrayList(new ArrayList<>()));
                labelPaginacaoGrupo.setText(resourceBundle.getString("LABEL.INFO_PAGINACAO").replace("_0", ZERO));
            }

        } catch (Exception e) {
            tabelaGrupos.setItems(FXCollections.observableArrayList(new ArrayList<>()));
            labelPaginacaoGrupo.setText(resourceBundle.getString("LABEL.INFO_PAGINACAO").replace("_0", ZERO));
        }

    }

    /**
     * Exibe um componente animado semi-transparente dependendo do parametro
     * passado.
     *
     * @param value
     */
    private void mostrarPainelDeProcesso(boolean value, Pane painel) {
        // One indicator serves all panels, so the last call decides: an operation that finishes
        // hides it even while another still runs.
        labelLoading.setVisible(value);
        painel.setDisable(value);
    }

    /**
     * Must be called after the view loads; until then no service exists and every load fails.
     */
    public void setToken(String token) {
        this.token = token;
        inicializarInstanciasDeServicos();
    }

    private void inicializarInstanciasDeServicos() {
        contactService = ServiceFactory.createContactService(token);
        groupService = ServiceFactory.createGroupService(token);

        // The page loads and the available-list load start in the background, then all contacts
        // are fetched on the calling thread, and a failure there is ignored.
        carregarContactos();
        carregarGrupos();
        carregarTodosContactos();

        try {
            todosContactos = contactService.findAll(0l, 0l).getContent();
        } catch (Exception e) {
        }

    }

    /**
     * Builds a new transparent, application-modal 398 by 425 window holding the contact form in
     * add mode. The Parent comes from an anonymous Cloneable whose clone body builds it, so
     * calling clone just runs that block. Putting the form in a new HBox detaches it from its old
     * parent, so only the latest window shows it.
     */
    private void criarStagePainelAdicionaContacto() {

        try {
            // Shows the group area and clears its chips and pending names.
            mostrarPainelDeGruposAdicionados(true);

            Parent parent = (Parent) new Cloneable() {
                @Override
                protected Object clone() throws CloneNotSupportedException {
                    painelAdicionaContacto.setVisible(true);
                    painelContactosImportados.setVisible(false);
                    botaoAdicionaContacto.toFront();
                    botaoAdicionaContacto.setVisible(true);

                    botaoEditaContacto.setVisible(false);
                    HBox parent = new HBox(painelAdicionaContacto);

                    parent.setAlignment(Pos.CENTER);
                    parent.applyCss();
                    parent.layout();
                    // A new scene does not take the main scene's stylesheets, so the app
                    // stylesheet is added here.
                    parent.getStylesheets().add(ContactosController.class.getClassLoader().getResource("ao/it/mimo/desktop/css/style.css").toExternalForm());

                    // The window can be dragged by its content, as it has no system frame.
                    new TelaArrastavel().addDraggableNode(parent);

                    return parent;
                }

            }.clone();

            DropShadow dropShadow = new DropShadow();
            dropShadow.setRadius(5.0);
            dropShadow.setOffsetX(3.0);
            dropShadow.setOffsetY(3.0);
            dropShadow.setColor(Color.color(0.4, 0.5, 0.5));

            // A transparent fill with StageStyle.TRANSPARENT leaves only the form visible.
            Scene scene = new Scene(parent, Color.TRANSPARENT);
            stagePainelAdicionaContacto = new Stage(StageStyle.TRANSPARENT);
            stagePainelAdicionaContacto.setScene(scene);
            // Application modal: the app's other windows get no input while this one is open.
            stagePainelAdicionaContacto.initModality(Modality.APPLICATION_MODAL);

            stagePainelAdicionaContacto.setWidth(398);
            stagePainelAdicionaContacto.setHeight(425);

            TelaArrastavel.centralizarJanelaPopupNaTela(stagePainelAdicionaContacto);

        } catch (CloneNotSupportedException ex) {
        }

    }

    /**
     * Same pattern for the import preview: a 662 by 486 window with the import panel visible and
     * the contact form hidden; it also resets the contact form's buttons to add mode.
     */
    private void criarStagePainelAdicionaContactoImportados() {

        try {

            Parent parent = (Parent) new Cloneable() {
                @Override
                protected Object clone() throws CloneNotSupportedException {
                    painelContactosImportados.setVisible(true);
                    painelAdicionaContacto.setVisible(false);
                    botaoAdicionaContacto.toFront();
                    botaoAdicionaContacto.setVisible(true);

                    botaoEditaContacto.setVisible(false);
                    HBox parent = new HBox(painelContactosImportados);

                    parent.setAlignment(Pos.CENTER);
                    parent.applyCss();
                    parent.layout();
                    parent.getStylesheets().add(ContactosController.class.getClassLoader().getResource("ao/it/mimo/desktop/css/style.css").toExternalForm());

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
            stagePainelImportaContacto = new Stage(StageStyle.TRANSPARENT);
            stagePainelImportaContacto.setScene(scene);
            stagePainelImportaContacto.initModality(Modality.APPLICATION_MODAL);

            stagePainelImportaContacto.setWidth(662);
            stagePainelImportaContacto.setHeight(486);

            TelaArrastavel.centralizarJanelaPopupNaTela(stagePainelImportaContacto);

        } catch (CloneNotSupportedException ex) {
        }

    }

    /**
     * Same pattern for the group form: a 606 by 500 window in add mode. mostrarGrupo switches to
     * edit mode only after calling this.
     */
    private void criarStagePainelAdicionaGrupo() {

        try {

            Parent parent = (Parent) new Cloneable() {
                @Override
                protected Object clone() throws CloneNotSupportedException {
                    painelAdicionaGrupo.setVisible(true);
                    botaoAdicionaGrupo.toFront();
                    botaoAdicionaGrupo.setVisible(true);

                    botaoEditaGrupo.setVisible(false);
                    HBox parent = new HBox(painelAdicionaGrupo);

                    parent.setAlignment(Pos.CENTER);
                    parent.applyCss();
                    parent.layout();
                    parent.getStylesheets().add(ContactosController.class.getClassLoader().getResource("ao/it/mimo/desktop/css/style.css").toExternalForm());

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
            stagePainelAdicionaGrupo = new Stage(StageStyle.TRANSPARENT);
            stagePainelAdicionaGrupo.setScene(scene);
            stagePainelAdicionaGrupo.initModality(Modality.APPLICATION_MODAL);

            stagePainelAdicionaGrupo.setWidth(606);
            stagePainelAdicionaGrupo.setHeight(500);

            TelaArrastavel.centralizarJanelaPopupNaTela(stagePainelAdicionaGrupo);

        } catch (CloneNotSupportedException ex) {
        }
    }

    /**
     * Puts the contact form back in add mode: add title, empty fields, add button, no selected
     * contact, group area hidden, chips and pending names cleared.
     */
    private void limparPainelAdicionaContacto() {
        labelTituloContacto.setText(resourceBundle.getString("TITULO.CONTACTO_ADICIONAR"));

        txtNomeAdicionaContacto.setText("");
        txtTelefoneAdicionaContacto.setText("");

        botaoAdicionaContacto.toFront();
        botaoAdicionaContacto.setVisible(true);

        botaoEditaContacto.setVisible(false);

        contactoSelecionado = null;

        mostrarPainelDeGruposAdicionados(false);
    }

    /**
     * Puts the group form back in add mode and returns the chosen contacts to the available list.
     */
    private void limparPainelAdicionaGrupo() {
        labelTituloGrupo.setText(resourceBundle.getString("TITULO.GRUPO_ADICIONAR"));

        txtNomeAdicionaGrupo.setText("");
        botaoAdicionaGrupo.toFront();
        botaoAdicionaGrupo.setVisible(true);

        botaoEditaGrupo.setVisible(false);

        grupoSelecionado = null;

        // Contacts read from an Excel file are not saved contacts, so neither list keeps them. They
        // are matched by reference, so a saved contact with the same phone stays.
        if (contactosExcel != null) {
            Set<Contact> lidosDoExcel = Collections.newSetFromMap(new IdentityHashMap<>());
            lidosDoExcel.addAll(contactosExcel);
            listContactosAdicionados.getItems().removeIf(lidosDoExcel::contains);
            listContactosRemovidos.getItems().removeIf(lidosDoExcel::contains);
        }

        // Limpar adicionar contacto
        if (contactosParaAdicionarNoGrupo.isEmpty()) {
            // When nothing was queued, every contact in the added list is queued; the HashSet
            // keeps equal contacts only once.
            listContactosAdicionados.getItems().forEach((contacto) -> {
                contactosParaAdicionarNoGrupo.add(contacto);
            });
        }

        // The added list is emptied and the queued contacts join the available list: three added
        // contacts end up as three more available rows.
        listContactosAdicionados.getItems().clear();
        listContactosRemovidos.getItems().addAll(contactosParaAdicionarNoGrupo);
        contactosParaAdicionarNoGrupo.clear();

    }

    /**
     * Right-click menu of the available list. The local selecionaTodosContactos hides the field of
     * the same name, so the table menu's button is left alone. The second entry is built disabled,
     * and the popup has a fixed 200 by 45 size.
     */
    private void criarPopupListaContactos() {
        Insets insets = new Insets(5);
        double width = 200;

        JFXButton selecionaTodosContactos = new JFXButton(resourceBundle.getString("POPUP.TABELA_CONTACTO_SELECIONAR_TODAS"));
        selecionaTodosContactos.setPadding(insets);
        selecionaTodosContactos.alignmentProperty().setValue(Pos.CENTER_LEFT);
        selecionaTodosContactos.setPrefWidth(width);
        selecionaTodosContactos.setGraphic(new ImageView(imagemSelectAll));
        selecionaTodosContactos.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                popupListaContactosRemovidos.hide();
                // Selecting all works because estruturarListas set multiple selection.
                listContactosRemovidos.getSelectionModel().selectAll();
            }
        });

        JFXButton adicionaContactosSelecionados = new JFXButton(resourceBundle.getString("POPUP.TABELA_CONTACTO_EXCLUIR"));
        adicionaContactosSelecionados.setPadding(insets);
        adicionaContactosSelecionados.alignmentProperty().setValue(Pos.CENTER_LEFT);
        adicionaContactosSelecionados.setPrefWidth(width);
        adicionaContactosSelecionados.setDisable(true);
        adicionaContactosSelecionados.setGraphic(new ImageView(imagemDeleteAll));
        adicionaContactosSelecionados.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                popupListaContactosRemovidos.hide();
            }
        });

        VBox vbox = new VBox(selecionaTodosContactos, new Separator(Orientation.HORIZONTAL), adicionaContactosSelecionados);
        vbox.fillWidthProperty();

        popupListaContactosRemovidos = new JFXPopup(vbox);
        popupListaContactosRemovidos.setHideOnEscape(true);
        popupListaContactosRemovidos.setPrefSize(width, 45);
        popupListaContactosRemovidos.setMaxSize(width, 45);
        popupListaContactosRemovidos.setMinSize(width, 45);
    }

    /**
     * Table menu with select all, edit and delete, 200 px wide;
     * validarBotoesDoPopupDaTabelaContactos sets their enabled states right before each show.
     */
    private void criarPopupTabelaContactos() {

        Insets insets = new Insets(5);
        double width = 200;

        selecionaTodosContactos = new JFXButton(resourceBundle.getString("POPUP.TABELA_CONTACTO_SELECIONAR_TODAS"));
        selecionaTodosContactos.setPadding(insets);
        selecionaTodosContactos.alignmentProperty().setValue(Pos.CENTER_LEFT);
        selecionaTodosContactos.setPrefWidth(width);
        selecionaTodosContactos.setGraphic(new ImageView(imagemSelectAll));
        selecionaTodosContactos.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                popupTabelaContactos.hide();
                //Selecionar todos os contactos da página actual
                cabecalhoCheckBoxContacto.selectedProperty().setValue(Boolean.TRUE);
            }
        });

        excluiContactosSelecionados = new JFXButton(resourceBundle.getString("POPUP.TABELA_CONTACTO_EXCLUIR"));
        excluiContactosSelecionados.setPadding(insets);
        excluiContactosSelecionados.alignmentProperty().setValue(Pos.CENTER_LEFT);
        excluiContactosSelecionados.setPrefWidth(width);
        excluiContactosSelecionados.setDisable(true);
        excluiContactosSelecionados.setGraphic(new ImageView(imagemDeleteAll));
        excluiContactosSelecionados.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                popupTabelaContactos.hide();
                // Takes the same path as the delete button, including its error for an empty
                // selection.
                excluirContactos();
            }
        });

        editaContactoSelecionado = new JFXButton(resourceBundle.getString("POPUP.TABELA_CONTACTO_EDITAR"));
        editaContactoSelecionado.setPadding(insets);
        editaContactoSelecionado.alignmentProperty().setValue(Pos.CENTER_LEFT);
        editaContactoSelecionado.setPrefWidth(width);
        editaContactoSelecionado.setDisable(true);
        editaContactoSelecionado.setGraphic(new ImageView(imagemEdit));
        editaContactoSelecionado.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Opens the row selected in the table, not an entry read from
                // contactosSelecionadas.
                mostrarContacto(event, tabelaContactos.getSelectionModel().getSelectedItem().getContacto());
                popupTabelaContactos.hide();
            }
        });

        VBox vbox = new VBox(
                selecionaTodosContactos,
                new Separator(Orientation.HORIZONTAL),
                editaContactoSelecionado,
                new Separator(Orientation.HORIZONTAL),
                excluiContactosSelecionados
        );

        popupTabelaContactos = new JFXPopup(vbox);
        popupTabelaContactos.setHideOnEscape(true);

    }

    /**
     * Select all is off while the header is already checked, delete follows the delete button, and
     * edit needs exactly one checked row: with two checked it stays disabled.
     */
    private void validarBotoesDoPopupDaTabelaContactos() {
        selecionaTodosContactos.setDisable(cabecalhoCheckBoxContacto.selectedProperty().getValue());
        excluiContactosSelecionados.setDisable(botaoExcluiContactos.isDisable());

        editaContactoSelecionado.setDisable(contactosSelecionadas.size() != 1);
    }

    /**
     * Same menu for the group table, 150 px wide, with entries set by
     * validarBotoesDoPopupDaTabelaGrupos.
     */
    private void criarPopupTabelaGrupos() {

        Insets insets = new Insets(5);
        double width = 150;

        selecionaTodosGrupos = new JFXButton(resourceBundle.getString("POPUP.TABELA_GRUPO_SELECIONAR_TODAS"));
        selecionaTodosGrupos.setPadding(insets);
        selecionaTodosGrupos.alignmentProperty().setValue(Pos.CENTER_LEFT);
        selecionaTodosGrupos.setPrefWidth(width);
        selecionaTodosGrupos.setGraphic(new ImageView(imagemSelectAll));
        selecionaTodosGrupos.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                popupTabelaGrupos.hide();
                //Selecionar todos os grupos da página actual
                cabecalhoCheckBoxGrupo.selectedProperty().setValue(Boolean.TRUE);
            }
        });

        excluiGruposSelecionados = new JFXButton(resourceBundle.getString("POPUP.TABELA_GRUPO_EXCLUIR"));
        excluiGruposSelecionados.setPadding(insets);
        excluiGruposSelecionados.alignmentProperty().setValue(Pos.CENTER_LEFT);
        excluiGruposSelecionados.setPrefWidth(width);
        excluiGruposSelecionados.setDisable(true);
        excluiGruposSelecionados.setGraphic(new ImageView(imagemDeleteAll));
        excluiGruposSelecionados.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                popupTabelaGrupos.hide();
                excluirGruposSelecionados();
            }
        });

        editarGrupoSelecionado = new JFXButton(resourceBundle.getString("POPUP.TABELA_GRUPO_EDITAR"));
        editarGrupoSelecionado.setPadding(insets);
        editarGrupoSelecionado.alignmentProperty().setValue(Pos.CENTER_LEFT);
        editarGrupoSelecionado.setPrefWidth(width);
        editarGrupoSelecionado.setDisable(true);
        editarGrupoSelecionado.setGraphic(new ImageView(imagemEdit));
        editarGrupoSelecionado.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Opens the group selected in the table, not one read from gruposSelecionados.
                mostrarGrupo(event, tabelaGrupos.getSelectionModel().getSelectedItem().getGrupo());
                popupTabelaGrupos.hide();
            }
        });

        VBox vbox = new VBox(
                selecionaTodosGrupos,
                new Separator(Orientation.HORIZONTAL),
                editarGrupoSelecionado,
                new Separator(Orientation.HORIZONTAL),
                excluiGruposSelecionados
        );

        popupTabelaGrupos = new JFXPopup(vbox);
        popupTabelaGrupos.setHideOnEscape(true);

    }

    private void validarBotoesDoPopupDaTabelaGrupos() {
        selecionaTodosGrupos.setDisable(cabecalhoCheckBoxGrupo.selectedProperty().getValue());
        excluiGruposSelecionados.setDisable(botaoExcluiGrupos.isDisable());

        // Edit needs exactly one checked group.
        editarGrupoSelecionado.setDisable(gruposSelecionados.size() != 1);
    }

    /**
     * Creates or edits a group one second after the form is disabled, and an empty name shows an
     * error and enables the form again. On success both tables reload, the form is cleared and
     * hidden, and other views refresh. Service errors are told apart by their message text.
     */
    @FXML
    private void salvarGrupo(ActionEvent event) {
        try {
            mostrarPainelDeProcesso(true, painelAdicionaGrupo);
            Timeline timeline = new Timeline(
                    new KeyFrame(
                            Duration.millis(TEMPO_DE_PROCESSAMENTO), new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            try {
                                String nome = txtNomeAdicionaGrupo.getText().trim();

                                if (nome.isEmpty()) {
                                    notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("GRUPO.NOME"));
                                    mostrarPainelDeProcesso(false, painelAdicionaGrupo);
                                    return;
                                }

                                List<String> contactos = new ArrayList<>();
                                // With no group loaded, this is a new group. Contacts read from
                                // Excel and still in the added list are sent inside the new group.
                                // They are then taken out of the added list, so only contacts
                                // picked by hand are linked afterwards by phone, and no contact is
                                // linked twice.
                                if (grupoSelecionado == null) {
                                    Group grupo = new Group(nome);

                                    if (contactosExcel != null) {
                                        // Matching uses Contact.equals.
                                        contactosExcel.retainAll(listContactosAdicionados.getItems());
                                        grupo.setContacts(contactosExcel);
                                    }

                                    groupService.add(grupo);

                                    if (contactosExcel != null) {
                                        listContactosAdicionados.getItems().removeAll(contactosExcel);
                                    }
                                    listContactosAdicionados.getItems().forEach((contacto) -> {
                                        contactos.add(contacto.getPhone());
                                    });

                                    contactosExcel = null;

                                    if (!contactos.isEmpty()) {
                                        // Hand-picked contacts are linked to the new name by phone
                                        // in one call, only when there is at least one.
                                        groupService.addContactsToGoups(contactos, Arrays.asList(nome));
                                    }

                                    notificacaoUtil.mostarMensagemDeSucesso(resourceBundleMensagemDeSucesso.getString("GRUPO.ADICIONAR"));
                                } else {
                                    // Edit: the membership becomes exactly the DualList's output
                                    // list, and each contact's own group list is set to null
                                    // before it is added.
                                    grupoSelecionado.setName(nome);
                                    grupoSelecionado.setContacts(new ArrayList<>());

                                    dualList.getOutputList().getItems().forEach((contacto) -> {
                                        contacto.setGroups(null);
                                        grupoSelecionado.addContact(contacto);
                                    });

                                    groupService.edit(grupoSelecionado);

                                    notificacaoUtil.mostarMensagemDeSucesso(resourceBundleMensagemDeSucesso.getString("GRUPO.EDITADO"));

                                    actualizarListaDeContactosEGrupos();
                                }
                                carregarGrupos();
                                limparPainelAdicionaGrupo();
                                stagePainelAdicionaGrupo.hide();

                                carregarContactos();
                                actualizarListaDeContactosEGrupos();
                            } catch (MimoException ex) {
                                ex.printStackTrace();
                                if (ex.getMessage().contains("already exist")) {
                                    // XX in the template becomes the typed name.
                                    notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("GRUPO.ERRO_EXISTE").replace("XX", txtNomeAdicionaGrupo.getText()));
                                } else if (ex.getMessage().contains("name is required")) {
                                    notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("GRUPO.NOME"));
                                } else {
                                    notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("GRUPO.ERRO_ADICIONAR"));
                                }

                            }
                            mostrarPainelDeProcesso(false, painelAdicionaGrupo);
                        }
                    }
                    )
            );
            timeline.setCycleCount(1);
            timeline.play();

        } catch (Exception e) {
        }
    }

    private void carregarTodosContactos() {
        Task task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                try {
                    todosContactos = contactService.findAll().getContent();

                    actualizarListaDeContactosRemovidos(todosContactos);
                } catch (Exception e) {
                    System.out.println("Erro ao carregar os contatos: " + e.getMessage());
                }
                return null;
            }
        };
        new Thread(task).start();
    }

    /**
     * Refills the available list with every contact from a new service call made on the calling
     * thread; contacts already in the added list are not filtered out.
     */
    private void actualizarListaDeContactosRemovidos(List<Contact> todosContactos) {
        try {
            List<Contact> contactos = contactService.findAll().getContent();
            // Both callers run on worker threads, and the list is shown, so it is filled on the FX thread.
            Platform.runLater(() -> {
                listContactosRemovidos.getItems().clear();
                contactos.forEach(contacto -> {
                    listContactosRemovidos.getItems().add(contacto);
                });
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Whatever visivel is, the pending group names and their chips are cleared. Only the visibility
     * of the group area depends on visivel.
     */
    private void mostrarPainelDeGruposAdicionados(boolean visivel) {
        painelGruposDoContacto.setVisible(visivel);
        labelTituloPainelGruposDoContacto.setVisible(visivel);
        if (!visivel) {
            painelGruposAdicionadosNoContacto.getChildren().clear();
        }

        gruposDoContacto.clear();
        gruposSelecionadosParaAdicionarNoContacto.clear();
        painelGruposAdicionadosNoContacto.getChildren().clear();
    }

    @FXML
    private void removeContactos(ActionEvent event) {
    }

    @FXML
    private void addContactos(ActionEvent event) {
    }

    /**
     * Only a right-click opens the menu, placed at the click point inside the available list.
     */
    @FXML
    private void abrirPopupAdicionaContactosAoGrupo(MouseEvent event) {
        if (event.getButton() == MouseButton.SECONDARY) {
            popupListaContactosRemovidos.show(listContactosRemovidos, JFXPopup.PopupVPosition.BOTTOM, JFXPopup.PopupHPosition.LEFT, event.getX(), event.getY());
        }
    }

    @FXML
    private void abrirPopupRemoveContactosAoGrupo(MouseEvent event) {
    }

    void setMensagemController(MensagensController mensagemController) {
        this.mensagemController = mensagemController;
    }

    /**
     * Runs in the background: reloads the group page, asks the messages controller's contact and
     * group controller to refresh, copies its contact list and refills the available list. An
     * exception inside the Task is kept by the Task and not shown.
     */
    private void actualizarListaDeContactosEGrupos() {
        try {
            Task task = new Task() {
                @Override
                protected Object call() throws Exception {

                    carregarGrupos();
                    mensagemController.getContactoGrupoController().actualizarListaDeContactosEGrupos();
                    todosContactos = mensagemController.getContactoGrupoController().getTodosContactos();
                    actualizarListaDeContactosRemovidos(todosContactos);

                    return null;
                }
            };
            new Thread(task).start();

        } catch (Exception e) {
        }
    }

    /**
     * Chooses an Excel file, reads it for preview one second later and opens the import window; a
     * cancelled chooser does nothing. The file is kept because saving uploads it.
     */
    @FXML
    private void importarContactosDoExcel(MouseEvent event) {

        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Excel", "*.xls", "*.xlsx");
        fileChooser.getExtensionFilters().add(extFilter);

        ficheiroExcelImportado = fileChooser.showOpenDialog(root.getScene().getWindow());

        if (ficheiroExcelImportado != null) {
            mostrarPainelDeProcesso(true, painelContactosImportados);
            Timeline timeline = new Timeline(
                    new KeyFrame(
                            Duration.millis(TEMPO_DE_PROCESSAMENTO), new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            try {

                                contactosExcel = new ExcelUtil().carregarContactos(ficheiroExcelImportado);
                                adicionarContactosImportadosNaTabela();

                            } catch (Exception e) {
                                e.printStackTrace();
                                notificacaoUtil.mostarMensagemDeErro(e.getMessage());

                            }
                           
                            mostrarPainelDeProcesso(false, painelContactosImportados);

                        }

                    }
                    )
            );
            timeline.setCycleCount(1);
            timeline.play();
        }

    }

    /**
     * The preview window starts with no chips and no pending group names, so names from the
     * contact form are not carried into the import.
     */
    private void adicionarContactosImportadosNaTabela() {
        ObservableList<Contact> observableListContactos = FXCollections.observableArrayList(contactosExcel);
        tabelaContactosImportados.setItems(observableListContactos);
        painelGruposImportadosNoContacto.getChildren().clear();
        gruposDoContacto.clear();

        criarStagePainelAdicionaContactoImportados();
        stagePainelImportaContacto.show();
    }

    /**
     * With group names chosen, missing groups are created first and the file is then uploaded with
     * those names; with none, the file is uploaded as plain contacts. Success or not, the file and
     * the rows read are then forgotten, so a retry needs the file chosen again.
     */
    @FXML
    private void salvarContactosImportados(ActionEvent event) {
        mostrarPainelDeProcesso(true, painelContactosImportados);
        Timeline timeline = new Timeline(
                new KeyFrame(
                        Duration.millis(TEMPO_DE_PROCESSAMENTO), new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        try {
                            if (!gruposDoContacto.isEmpty()) {
                                System.out.println("Salvar com grupo");
                                List<String> grupos = new ArrayList<>();
                                for (String grupo : gruposDoContacto) {
                                    grupos.add(grupo);
                                    // Names are compared exactly against all group names; a new
                                    // one is added to the list, so a later save before the next
                                    // reload does not create it again.
                                    if (!nomesDosGrupos.contains(grupo)) {
                                        groupService.add(new Group(grupo));
                                        nomesDosGrupos.add(grupo);
                                    }
                                }

                                // The service receives the file itself, not the previewed rows.
                                groupService.addContactsToGoups(ficheiroExcelImportado, grupos);

                                notificacaoUtil.mostarMensagemDeSucesso(resourceBundleMensagemDeSucesso.getString("CONTACTOS.ADICIONAR"));

                                gruposDoContacto.clear();
                                stagePainelImportaContacto.hide();
                                mostrarPainelDeProcesso(false, painelContactosImportados);

                                carregarGrupos();
                                carregarContactos();

                                actualizarListaDeContactosEGrupos();
                            } else {
                                System.out.println("Salvar sem grupo");
                                contactService.addByExcelFile(ficheiroExcelImportado);
                                notificacaoUtil.mostarMensagemDeSucesso(resourceBundleMensagemDeSucesso.getString("CONTACTOS.ADICIONAR"));
                                stagePainelImportaContacto.hide();

                                mostrarPainelDeProcesso(false, painelContactosImportados);

                                carregarContactos();
                                actualizarListaDeContactosEGrupos();
                            }
                        } catch (MimoException ex) {
                            ex.printStackTrace();
                            notificacaoUtil.mostarMensagemDeErro(ex.getMessage());
                            mostrarPainelDeProcesso(false, painelContactosImportados);

                        }
                        ficheiroExcelImportado = null;
                        contactosExcel = null;
                    }
                }
                )
        );
        timeline.setCycleCount(1);
        timeline.play();
    }

    @FXML
    private void ocultarPainelImportarContactos(ActionEvent event) {
        // Closing drops the typed group name and the preview rows; chips and pending names stay
        // until the next import clears them.
        txtNomeGrupoContacosImportados.setText("");
        tabelaContactosImportados.getItems().clear();
        stagePainelImportaContacto.hide();
    }

    @FXML
    private void adicionarGrupoNoNovoContacto(ActionEvent event) {
        String grupo = txtGrupoAdicionaContacto.getText();
        if (!grupo.isEmpty() && nomesDosGrupos.contains(grupo)) {
            // ZERO goes where mostrarContacto passes the contact's phone, as a contact not yet
            // saved has no number. Only names in nomesDosGrupos, the names of all the groups, are
            // accepted.
            painelGruposAdicionadosNoContacto.getChildren().add(new PainelGruposDoContacto(gruposDoContacto, resourceBundle, grupo, ZERO,groupService));
            txtGrupoAdicionaContacto.setText("");
        }

    }

    @FXML
    private void adicionarGrupoNoPainelGruposImportadosNoContacto(ActionEvent event) {
        // Unlike the contact form, any non-empty name is taken here; unknown names become new
        // groups when the import is saved.
        String grupo = txtNomeGrupoContacosImportados.getText();
        if (!grupo.isEmpty()) {
            painelGruposImportadosNoContacto.getChildren().add(new PainelGruposDoContacto(gruposDoContacto, resourceBundle, grupo, ZERO,groupService));
            txtNomeGrupoContacosImportados.setText("");
        }

    }

}
