/*
 * Lets the user pick contacts and groups as recipients for the message window. setToken starts a
 * background Service that creates the contact and group services and then reloads. A reload clears
 * the selections and autocomplete entries, fetches contacts and then groups on a worker, and fills
 * both tables on the FX thread through filtered and sorted lists bound to the search fields. Row
 * clicks toggle each bean in a selected set. The add button sends every selected contact as
 * "Name[phone]" and every group by name to MensagensController. setMensagemController must run
 * before setToken, because the group reload calls into that controller.
 */
package ao.it.mimo.desktop.controller;

import ao.it.mimo.api.domain.Contact;
import ao.it.mimo.api.domain.Group;
import ao.it.mimo.api.pagination.Page;
import ao.it.mimo.api.service.ContactService;
import ao.it.mimo.api.service.GroupService;
import ao.it.mimo.api.service.ServiceFactory;
import ao.it.mimo.desktop.bean.ContactoBean;
import ao.it.mimo.desktop.bean.GrupoBean;
import ao.it.mimo.desktop.util.CabecalhoDefaultCheckBox;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextField;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.util.Callback;

public class ContactoGrupoController implements Initializable {

    @FXML
    private AnchorPane painelAdicionarContactosOuGrupos;
    @FXML
    private ToggleButton botaoContactos;
    @FXML
    private ToggleButton botaoGrupos;
    @FXML
    private TableView<GrupoBean> tabelaGrupos;
    @FXML
    private TableColumn<GrupoBean, Boolean> colunaCheckBoxTabelaGrupos;
    @FXML
    private TableColumn<GrupoBean, String> colunaNomeTabelaGrupos;

    @FXML
    private TableView<ContactoBean> tabelaContactos;
    @FXML
    private TableColumn<ContactoBean, Boolean> colunaCheckBoxTabelaContactos;
    @FXML
    private TableColumn<ContactoBean, String> colunaNomeTabelaContactos;
    @FXML
    private TableColumn<ContactoBean, String> colunaTelefoneTabelaContactos;
    @FXML
    private AnchorPane root;
    @FXML
    private JFXTextField txtPesquisaGrupo;
    @FXML
    private JFXTextField txtPesquisaContacto;
    @FXML
    private AnchorPane painelAmbienteDeTrabalho;
    @FXML
    private JFXButton botaoAdicionaContactosOuGrupos;

    private List<ContactoBean> contactosBean;
    private List<GrupoBean> gruposBean;
    /**
     * Autocomplete entries for the recipient box: contact entries first, then group names. A
     * reload clears the list and rebuilds it.
     */
    private List<String> contactoGrupo;
    /**
     * Recreated each time a table is filled and null until then. The header checkboxes receive the
     * table and its selected set.
     */
    CabecalhoDefaultCheckBox cabecalhoCheckBoxContactos;
    CabecalhoDefaultCheckBox cabecalhoCheckBoxGrupo;
    private MensagensController mensagensController;

    private GroupService groupService;
    private ContactService contactService;
    private Page<Contact> contactos;
    private Page<Group> grupos;
    private List<Contact> todosContactos;
    /**
     * Holds the beans the user has ticked. Being a set, it does not hold the same bean twice when
     * it is added again.
     */
    private Set<ContactoBean> contactosSelecionados;
    /**
     * Static, so every instance of this controller shares it, and the latest group reload
     * overwrites it.
     */
    static List<Group> todosGrupos;
    private Set<GrupoBean> gruposSelecionados;

    ResourceBundle resourceBundle;

    ResourceBundle resourceBundleMensagemDeErro;

    ResourceBundle resourceBundleMensagemDeSucesso;
    private String token;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.resourceBundle = resources;

        // The error and success bundles use the locale of the bundle FXML passed in, so their
        // texts match the UI language.
        resourceBundleMensagemDeErro = ResourceBundle.getBundle("ao.it.mimo.desktop.bundles.mensagem_erro", resources.getLocale());

        resourceBundleMensagemDeSucesso = ResourceBundle.getBundle("ao.it.mimo.desktop.bundles.mensagem_sucesso", resources.getLocale());

        // Contacts are the table shown first, and the contacts toggle is selected below to match.
        tabelaContactos.toFront();
        tabelaContactos.setVisible(true);

        tabelaGrupos.toFront();
        tabelaGrupos.setVisible(false);
        gruposSelecionados = new HashSet<>();
        contactosSelecionados = new HashSet<>();
        contactoGrupo = new ArrayList<>();
        // Grouping the two buttons keeps at most one pressed at a time.
        ToggleGroup toggleGroupContactoGrupo = new ToggleGroup();
        toggleGroupContactoGrupo.getToggles().addAll(botaoContactos, botaoGrupos);
        toggleGroupContactoGrupo.selectToggle(botaoContactos);
        estruturarTabelaContactos();
        estruturarTabelaGrupos();
        tabelaContactos.setPlaceholder(new Label(resourceBundleMensagemDeErro.getString("TABELA.VAZIA")));
        tabelaGrupos.setPlaceholder(new Label(resourceBundleMensagemDeErro.getString("TABELA.VAZIA")));
    }

    private void estruturarTabelaContactos() {
        colunaCheckBoxTabelaContactos.setCellFactory(CheckBoxTableCell.forTableColumn(colunaCheckBoxTabelaContactos));
        // Binds by the property name "selecionado", so the beans must expose it under that name
        // for PropertyValueFactory to find it.
        colunaCheckBoxTabelaContactos.setCellValueFactory(new PropertyValueFactory<ContactoBean, Boolean>("selecionado"));

        colunaNomeTabelaContactos.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ContactoBean, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<ContactoBean, String> features) {
                // The value is read on each getValue and no change is ever signalled. A changed
                // name shows up only when the cell is redrawn.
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
                        return features.getValue().getContacto().getPhone();
                    }
                };
            }
        });
    }

    private void estruturarTabelaGrupos() {
        colunaCheckBoxTabelaGrupos.setCellFactory(CheckBoxTableCell.forTableColumn(colunaCheckBoxTabelaGrupos));
        colunaCheckBoxTabelaGrupos.setCellValueFactory(new PropertyValueFactory<GrupoBean, Boolean>("selecionado"));

        colunaNomeTabelaGrupos.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<GrupoBean, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<GrupoBean, String> features) {
                return new ObservableValueBase<String>() {
                    @Override
                    public String getValue() {
                        // A group named Friends with 12 contacts shows as "Friends[12]".
                        StringBuilder stringBuilder = new StringBuilder(features.getValue().getGrupo().getName());
                        stringBuilder.append("[");
                        stringBuilder.append(features.getValue().getGrupo().getTotalContacts());
                        stringBuilder.append("]");
                        return stringBuilder.toString();
                    }
                };
            }
        });
    }

    /**
     * Starts with every row passing. Each call adds one more listener to the search field, which
     * sets a new predicate whenever the text changes.
     */
    private SortedList<ContactoBean> filtarContactos(ObservableList masterData) {
        FilteredList<ContactoBean> filteredData = new FilteredList(masterData, p -> true);
        txtPesquisaContacto.textProperty().addListener((observable, oldValue, newValue) -> {
            filteredData.setPredicate(contactoBean -> {
                if (newValue == null || newValue.isEmpty()) {
                    return true;
                }
                // The name match ignores case. The phone is compared with the lowercased text, so
                // "ANA" matches "Ana Silva" and "923" matches the phone "923456789".
                String lowerCaseFilter = newValue.toLowerCase();
                if (contactoBean.getContacto().getName().toLowerCase().contains(lowerCaseFilter)) {
                    return true;
                } else if (contactoBean.getContacto().getPhone().contains(lowerCaseFilter)) {
                    return true;
                }
                return false;
            });
        });
        // As for the groups, the table sorts the filtered rows only through a SortedList.
        SortedList<ContactoBean> sortedData = new SortedList(filteredData);
        // Binding the comparator lets column header clicks sort the filtered view.
        sortedData.comparatorProperty().bind(tabelaContactos.comparatorProperty());
        return sortedData;
    }

    private SortedList<GrupoBean> filtarGrupos(ObservableList masterData) {
        FilteredList<GrupoBean> filteredData = new FilteredList(masterData, p -> true);
        txtPesquisaGrupo.textProperty().addListener((observable, oldValue, newValue) -> {
            filteredData.setPredicate(grupoBean -> {
                if (newValue == null || newValue.isEmpty()) {
                    return true;
                }
                String lowerCaseFilter = newValue.toLowerCase();
                // Groups match on their name only, not on the bracketed count shown in the cell.
                if (grupoBean.getGrupo().getName().toLowerCase().contains(lowerCaseFilter)) {
                    return true;
                }
                return false;
            });
        });
        SortedList<GrupoBean> sortedData = new SortedList(filteredData);
        sortedData.comparatorProperty().bind(tabelaGrupos.comparatorProperty());
        return sortedData;
    }

    @FXML
    private void mostrarTabelaContactos(ActionEvent event) {
        ToggleButton toggleButton = (ToggleButton) event.getSource();
        // Set again because clicking a pressed toggle in a ToggleGroup unselects it, and one
        // button must stay pressed.
        toggleButton.setSelected(true);
        // Swaps both the visible table and the visible search field.
        tabelaGrupos.setVisible(false);
        tabelaContactos.toFront();
        tabelaContactos.setVisible(true);
        txtPesquisaGrupo.setVisible(false);
        txtPesquisaContacto.toFront();
        txtPesquisaContacto.setVisible(true);
    }

    @FXML
    private void mostrarTabelaGrupos(ActionEvent event) {
        ToggleButton toggleButton = (ToggleButton) event.getSource();
        toggleButton.setSelected(true);
        tabelaGrupos.toFront();
        tabelaGrupos.setVisible(true);
        tabelaContactos.setVisible(false);
        txtPesquisaGrupo.setVisible(true);
        txtPesquisaContacto.toBack();
        txtPesquisaContacto.setVisible(false);
    }

    @FXML
    private void adicionarContactosOuGruposNaListaDeDestinatario(ActionEvent event) {
        // The workspace is disabled while recipients are handed over, then re-enabled just before
        // the window closes.
        painelAmbienteDeTrabalho.setDisable(true);

        // Builds the same "Name[phone]" form as the autocomplete entries. A contact Ana with phone
        // 923000000 is sent as "Ana[923000000]".
        contactosSelecionados.forEach((contactoBean) -> {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(contactoBean.getContacto().getName());
            stringBuilder.append("[");
            stringBuilder.append(contactoBean.getContacto().getPhone());
            stringBuilder.append("]");
            mensagensController.adicionarDestinatario(stringBuilder.toString());
        });

        // Groups are sent by bare name. Iterating a HashSet follows no defined order, so
        // recipients may arrive in a different order from the table.
        gruposSelecionados.forEach((grupo) -> {
            mensagensController.adicionarDestinatario(grupo.getGrupo().getName());

        });

        painelAmbienteDeTrabalho.setDisable(false);
        ((Stage) root.getScene().getWindow()).close();

    }

    /**
     * Runs on a worker thread after the contacts step, so group names are appended after the
     * contact entries. The combined list is handed to the autocomplete here, and only here.
     */
    public void actualizarTabelaGrupos() {
        try {
            grupos = groupService.findAll(true);
            gruposBean = new ArrayList<>();
            todosGrupos = grupos.getContent();
            todosGrupos.forEach(grupo -> {
                gruposBean.add(new GrupoBean(grupo));
                contactoGrupo.add(grupo.getName());
            });
            // On success the full group list and autocomplete entries go to the message window. On
            // failure only the entries gathered so far are sent, and the table is emptied. This
            // runs in the background reload, so the controls are set on the FX thread.
            Platform.runLater(() -> {
                mensagensController.setGrupos(todosGrupos);
                mensagensController.setAutoCompleteParaCaixaDeTextoDestinatario(contactoGrupo);
                preencherTabelaGrupos(gruposBean);
            });

        } catch (Exception ex) {
            // On failure setGrupos is not called, so the message window keeps its previous group
            // list.
            Platform.runLater(() -> {
                mensagensController.setAutoCompleteParaCaixaDeTextoDestinatario(contactoGrupo);
                preencherTabelaGrupos(new ArrayList<>());
            });
        }
    }

    /**
     * Wraps a new observable list in the filter and sort views and replaces the header checkbox.
     * Any exception is swallowed, and the table keeps what it showed before.
     */
    private void preencherTabelaGrupos(List<GrupoBean> gruposRetornados) {
        try {
            ObservableList<GrupoBean> observableListGrupos = FXCollections.observableArrayList(gruposRetornados);
            tabelaGrupos.setItems(filtarGrupos(observableListGrupos));
            colunaCheckBoxTabelaGrupos.setGraphic(cabecalhoCheckBoxGrupo = new CabecalhoDefaultCheckBox(tabelaGrupos, gruposSelecionados, null));
        } catch (Exception e) {

        }
    }

    void actualizarTabelaContactos() {
        try {
            // Builds one bean per contact and one "Name[phone]" entry each. These entries reach
            // the autocomplete only when the group step runs afterwards.
            contactos = contactService.findAll(0l, 0l);
            contactosBean = new ArrayList<>();
            todosContactos = contactos.getContent();
            todosContactos.forEach(contacto -> {
                contactosBean.add(new ContactoBean(contacto));
                StringBuilder stringBuilder = new StringBuilder(contacto.getName());
                stringBuilder.append("[");
                stringBuilder.append(contacto.getPhone());
                stringBuilder.append("]");
                contactoGrupo.add(stringBuilder.toString());
            });
            // The table is filled on the FX thread because this runs on a worker.
            Platform.runLater(() -> preencherTabelaContactos(contactosBean));
        } catch (Exception ex) {
            Platform.runLater(() -> preencherTabelaContactos(new ArrayList<>()));
        }
    }

    private void preencherTabelaContactos(List<ContactoBean> contactosRetornados) {
        try {
            ObservableList<ContactoBean> observableListContactos = FXCollections.observableArrayList(contactosRetornados);
            tabelaContactos.setItems(filtarContactos(observableListContactos));
            colunaCheckBoxTabelaContactos.setGraphic(cabecalhoCheckBoxContactos = new CabecalhoDefaultCheckBox(tabelaContactos, contactosSelecionados, null));
        } catch (Exception e) {

        }
    }

    /**
     * Must be called on the FX thread, because Service.start is only allowed there.
     */
    public void setToken(String token) {
        this.token = token;
        inicializarInstanciasDeServicos();
    }

    void setMensagemController(MensagensController mensagensController) {
        this.mensagensController = mensagensController;
    }

    /**
     * Creates the services and reloads on a worker. Any failure is swallowed, so the tables keep
     * their empty placeholders.
     */
    private void inicializarInstanciasDeServicos() {
        final Service<String> service = new Service<String>() {
            @Override
            protected Task<String> createTask() {
                return new Task<String>() {
                    @Override
                    protected String call() throws Exception {
                        try {
                            contactService = ServiceFactory.createContactService(token);
                            groupService = ServiceFactory.createGroupService(token);
                            actualizarListaDeContactosEGrupos();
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
     * The clearing below runs on the calling thread, which is a worker when called from
     * inicializarInstanciasDeServicos.
     */
    public void actualizarListaDeContactosEGrupos() {
        // Selections and entries are cleared before the reload, because new beans replace the old
        // rows. The callers run on worker threads, and a Service must be started on the FX thread.
        gruposSelecionados.clear();
        contactosSelecionados.clear();
        contactoGrupo.clear();
        final Service<String> service = new Service<String>() {
            @Override
            protected Task<String> createTask() {
                return new Task<String>() {
                    @Override
                    protected String call() throws Exception {
                        // Contacts load first, so by the time the group step passes contactoGrupo
                        // to the autocomplete it already holds both kinds of entry.
                        actualizarTabelaContactos();
                        actualizarTabelaGrupos();
                        return null;

                    }
                };
            }
        };
        Platform.runLater(service::start);
    }

    @FXML
    private void fecharJanela(ActionEvent event) {
        ((Stage) root.getScene().getWindow()).close();
    }

    @FXML
    private void selecionarGrupo(MouseEvent event) {
        GrupoBean grupoBean = tabelaGrupos.getSelectionModel().getSelectedItem();
        // Clicking an empty area of the table selects nothing
        if (grupoBean == null) {
            return;
        }
        // Each click on a row flips the bean's flag, and the set follows the flag, so the two stay
        // in step.
        grupoBean.setSelecionado(!grupoBean.isSelecionado());
        if (grupoBean.isSelecionado()) {
            gruposSelecionados.add(grupoBean);
        } else {
            gruposSelecionados.remove(grupoBean);
        }
        // The header is unticked once nothing is selected. It is not ticked again when every row
        // becomes selected.
        if (gruposSelecionados.isEmpty()) {
            cabecalhoCheckBoxGrupo.selectedProperty().set(false);
        }
        System.out.println("Grupos: " + gruposSelecionados);

    }

    @FXML
    private void selecionarContacto(MouseEvent event) {
        ContactoBean contactoBean = tabelaContactos.getSelectionModel().getSelectedItem();
        // Clicking an empty area of the table selects nothing
        if (contactoBean == null) {
            return;
        }
        contactoBean.setSelecionado(!contactoBean.isSelecionado());
        if (contactoBean.isSelecionado()) {
            contactosSelecionados.add(contactoBean);
        } else {
            contactosSelecionados.remove(contactoBean);
        }
        if (contactosSelecionados.isEmpty()) {
            cabecalhoCheckBoxContactos.selectedProperty().set(false);
        }
        System.out.println("Total linhas selecionadas: " + contactosSelecionados.size());

    }

    /**
     * Returns the field itself, so callers see the clearing and refilling done by later reloads.
     */
    public List<String> getContactoGrupo() {
        return contactoGrupo;
    }

    /**
     * Null until the first contact load succeeds.
     */
    public List<Contact> getTodosContactos() {
        return todosContactos;
    }
}
