/*
 * Controls the main window shown after login, with a four-button side menu (messages, sender id,
 * contacts, credits), a user pop-up and a credits counter. Each section is loaded from FXML into a
 * Parent plus its FXMLLoader. Its controller gets the session token and, where needed, a reference
 * to the messages controller or to this class. Picking a menu button swaps that section into the
 * workspace panel. The token must be set before carregarDadosDaJanela runs, because the user and
 * credit services, and every section controller, are created from it. The static X, Y, VISIVEL and
 * MOVED values are shared with other classes.
 */
package ao.it.mimo.desktop.controller;

import ao.it.mimo.api.domain.User;
import ao.it.mimo.api.exception.MimoException;
import ao.it.mimo.api.service.AutheticationService;
import ao.it.mimo.api.service.CreditService;
import ao.it.mimo.api.service.ServiceFactory;
import ao.it.mimo.api.service.UserService;
import ao.it.mimo.desktop.constantes.UriResource;
import ao.it.mimo.desktop.constantes.UriUtil;
import ao.it.mimo.desktop.run.MimoDesktop;
import ao.it.mimo.desktop.util.NotificacaoUtil;
import ao.it.mimo.desktop.util.TelaArrastavel;
import ao.it.mimo.desktop.validator.NumeroValidator;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXPopup;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.time.Year;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class LayoutController implements Initializable {

    /**
     * Styles for the bar label under each menu button: one colour marks the selected section, the
     * other is applied to all the others.
     */
    private String BACKGROUND_MENU_SELECIONADO = "-fx-background-color: #E75C3A",
            BACKGROUND_MENU_NORMAL = "-fx-background-color: #005D88";
    private JFXPopup popupUser;
    @FXML
    private VBox painelMenuSenderId;
    @FXML
    private ToggleButton menuSenderId;
    @FXML
    private Label barraMenuSenderId;
    @FXML
    private VBox painelMenuContactos;
    @FXML
    private ToggleButton menuContactos;
    @FXML
    private Label barraMenuContactos;
    @FXML
    private VBox painelMenuCreditos;
    @FXML
    private ToggleButton menuCreditos;
    @FXML
    private Label barraMenuCreditos;
    @FXML
    private Label labelNomeDoUtilizador;
    @FXML
    private Label labelCreditosDoUtilizador;
    @FXML
    private VBox painelMenuMensagens;
    @FXML
    private ToggleButton menuMensagens;
    @FXML
    private Label barraMenuMensagens;
    @FXML
    private ImageView imagemConta;
    @FXML
    private AnchorPane painelConta;
    @FXML
    private AnchorPane root;
    private Stage stageConfiguraConta;
    @FXML
    private FlowPane panelAmbienteDeTrabalho;
    private Parent parentConfiguraConta;
    private FXMLLoader fxmlLoaderConfiguraConta;
    private Parent parentMensagens;
    private FXMLLoader fxmlLoaderMensagens;
    private Parent parentSenderId;
    private FXMLLoader fxmlLoaderSenderId;
    private Parent parentContactos;
    private FXMLLoader fxmlLoaderContactos;
    private Parent parentCreditos;
    private FXMLLoader fxmlLoaderCreditos;
    ResourceBundle resourceBundle;
    private ToggleGroup toggleGroup;
    private String token;
    private AutheticationService authenticationService;
    private User utilizador;
    private UserService userService;
    private CreditService creditService;
    private Stage authenticationStage;
    private String password;
    private Stage stagePainelConfiguraConta;
    /**
     * Static values shared across the program; X and Y are recomputed from the primary screen
     * every time a controller is initialized.
     */
    public static double WIDTH = 866.0, HEIGTH = 723.0, X, Y;
    public static boolean VISIVEL, MOVED;
    @FXML
    private Label labelCopyright;
    @FXML
    private ImageView imagemLoadingCreditos;
    MensagensController mensagemController;
    private IndexController loginController;
    /**
     * Field initializers run before initialize, so the notifier gets the X and Y already stored in
     * the static fields; on the first controller both are still 0.0.
     */
    private NotificacaoUtil notificacaoUtil = new NotificacaoUtil(LayoutController.X, LayoutController.Y);

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The bundle is kept because criarPopupUser reads its labels and carregarJanela loads each
        // section's bundle in the same locale.
        resourceBundle = rb;
        //Garantir que a janela ainda permaneça visivel
        VISIVEL = true;
        //Variável para determinar se a Janela foi movida ou ainda se mantém-se na sua posição original
        MOVED = false;

        //Definir a posição da tela de acordo a resolução
        X = (Screen.getPrimary().getVisualBounds().getWidth() / 2d) - 211.5;
        // X is half the visible screen width minus 211.5 (a 1920-wide screen gives 748.5); Y
        // divides MimoDesktop.SCREEN_WIDTH by the visible height, halves it and adds 154.
        Y = (MimoDesktop.SCREEN_WIDTH / Screen.getPrimary().getVisualBounds().getHeight() / 2d) + 154;
        // The account settings window is loaded here, once, and its stage is reused every time the
        // settings pop-up button is pressed.
        carregarJanelaDeDadosPessoais();

        toggleGroup = new ToggleGroup();
        // The group lets only one of the four menu toggles be selected at a time.
        toggleGroup.getToggles().addAll(menuMensagens, menuSenderId, menuContactos, menuCreditos);
        // Selecting a toggle from code fires no action, so no section is shown yet; the messages
        // panel appears only when mostrarMenuDefault runs.
        toggleGroup.selectToggle(menuMensagens);

        // Replaces the "ANO" placeholder in the label text with the current year.
        labelCopyright.setText(labelCopyright.getText().replace("ANO", String.valueOf(Year.now().getValue())));

        criarPopupUser();

        // Starts with the credits label visible and the loading image hidden.
        imagemLoadingCreditos.setVisible(false);

    }

    @FXML
    void mostarMenu(ActionEvent event) {
        ToggleButton toggleButton = (ToggleButton) event.getSource();
        // Highlights the bar of the clicked button and swaps its section into the workspace before
        // the selected state is checked.
        selecionarMenu(toggleButton);
        // A click on the menu already selected deselects it, so it is selected again.
        if (!toggleButton.isSelected()) {
            toggleButton.setSelected(true);
        } else {
            toggleButton.setFocusTraversable(false);
        }
    }

    @FXML
    private void mostrarPopup(MouseEvent event) {
        // Opens the pop-up at the top right of the account pane, placed at the image's position
        // and 45 pixels lower.
        popupUser.show(painelConta, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.RIGHT, imagemConta.getX(), imagemConta.getY() + 45);

    }

    private void adicionarCorPadraoDaBarraDeMenu() {
        barraMenuMensagens.setStyle(BACKGROUND_MENU_NORMAL);
        barraMenuSenderId.setStyle(BACKGROUND_MENU_NORMAL);
        barraMenuContactos.setStyle(BACKGROUND_MENU_NORMAL);
        barraMenuCreditos.setStyle(BACKGROUND_MENU_NORMAL);

    }

    private void selecionarMenu(ToggleButton toggleButton) {
        adicionarCorPadraoDaBarraDeMenu();
        // The button must sit in a VBox whose second child (index 1) is its bar label; any other
        // layout makes the cast or the index fail.
        VBox parent = (VBox) toggleButton.getParent();
        parent.getChildren().get(1).setStyle(BACKGROUND_MENU_SELECIONADO);
        mostarPainelDoMenuSelecionado(toggleButton);
    }

    private void mostarPainelDoMenuSelecionado(ToggleButton toggleButton) {
        try {
            // The switch runs on the button's fx:id; an id matching no case shows nothing. Sender
            // id is reloaded from FXML on every selection, while the other sections reuse the
            // parents loaded once by carregarJanelas.
            switch (toggleButton.getId()) {
                case "MENSAGENS":
                    mostarJanelaSelecionada(parentMensagens);
                    break;
                case "SENDERID":
                    carregarJanelaDeSenderId();
                    mostarJanelaSelecionada(parentSenderId);
                    break;
                case "CONTACTOS":
                    mostarJanelaSelecionada(parentContactos);
                    break;
                case "CREDITOS":
                    mostarJanelaSelecionada(parentCreditos);
                    break;
            }
        } catch (Exception ex) {
            // Failures are only printed, for example a NullPointerException when carregarJanela
            // returned null, so the workspace keeps its previous content.
            ex.printStackTrace();
        }
    }

    private void criarPopupUser() {

        Insets insets = new Insets(5);
        double width = 150;

        // Settings hides the pop-up, shows the account window and fills it from userService, which
        // is set only after mostrarDadosDoUtilizar has run.
        JFXButton settings = new JFXButton(resourceBundle.getString("POPUP.CONFIGURACOES"));
        settings.setPadding(insets);
        settings.setPrefWidth(width);
        //Acção do botao de configuracoes
        settings.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                popupUser.hide();
                stagePainelConfiguraConta.show();
                ((ConfigurarcontaController) fxmlLoaderConfiguraConta.getController()).adicionarConteudoNoPainelDadosPessoas(userService);
            }
        });

        JFXButton logout = new JFXButton(resourceBundle.getString("POPUP.LOGOUT"));
        logout.setPadding(insets);
        logout.setPrefWidth(width);
        logout.setStyle("-fx-text-fill: #E75C3A");
        logout.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                try {
                    // The server logout happens first; if it throws MimoException the main window
                    // stays open and only the error is shown. Otherwise the window closes, the
                    // login screen gets the last username, and it is shown again.
                    authenticationService.logout(token);
                    ((Stage) root.getScene().getWindow()).close();
                    //Guarda o ultimo utilizador autenticado para a tela de autenticacao
                    loginController.setUltimoUtilizadorAutenticado(utilizador.getUsername());
                    authenticationStage.show();
                    VISIVEL = false;
                } catch (MimoException ex) {
                    notificacaoUtil.mostarMensagemDeErro(ex.getMessage());
                }

            }
        });

        JFXButton ajuda = new JFXButton(resourceBundle.getString("POPUP.AJUDA"));
        ajuda.setPadding(insets);
        ajuda.setPrefWidth(width);
        ajuda.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Off the FX thread: Desktop.open there locks up the program under GTK.
                new Thread(() -> {
                    try {
                        // The relative path is resolved against the process working directory.
                        Desktop.getDesktop().open(new File("manual/manual-do-utilizador-pt.pdf"));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }).start();
            }
        });

        // The pop-up lists settings, help and logout, in that order, with separators between them.
        VBox vbox = new VBox(settings, new Separator(Orientation.HORIZONTAL), ajuda, new Separator(Orientation.HORIZONTAL), logout);
        popupUser = new JFXPopup(vbox);

    }

    private void carregarJanelaDeMensagens() {
        Map<String, Object> map = carregarJanela(UriUtil.JANELA_MENSAGENS, UriResource.MENSAGEM);
        System.out.println("Map: " + map);
        this.parentMensagens = (Parent) map.get("parent");
        this.fxmlLoaderMensagens = (FXMLLoader) map.get("fxmlloader");
        // The messages controller is kept in a field so that the contacts loader can pass it on;
        // this load must run before the contacts one.
        this.mensagemController = fxmlLoaderMensagens.getController();
        this.mensagemController.setToken(token);
        this.mensagemController.setLayoutController(this);
    }

    private void carregarJanelaDeSenderId() {
        // Each call builds a new sender id view and controller, replacing the previous ones.
        Map<String, Object> map = carregarJanela(UriUtil.JANELA_SENDER_ID, UriResource.SENDERID);
        this.parentSenderId = (Parent) map.get("parent");
        this.fxmlLoaderSenderId = (FXMLLoader) map.get("fxmlloader");
        ((SenderidController) fxmlLoaderSenderId.getController()).setToken(token);
        ((SenderidController) fxmlLoaderSenderId.getController()).setMensagensController(fxmlLoaderMensagens.getController());

    }

    private void carregarJanelaDeContactos() {
        Map<String, Object> map = carregarJanela(UriUtil.JANELA_CONTACTOS, UriResource.CONTACTO);
        this.parentContactos = (Parent) map.get("parent");
        this.fxmlLoaderContactos = (FXMLLoader) map.get("fxmlloader");
        ((ContactosController) fxmlLoaderContactos.getController()).setToken(token);
        ((ContactosController) fxmlLoaderContactos.getController()).setMensagemController(mensagemController);
    }

    private void carregarJanelaDeCreditos() {
        // The credits controller gets a reference to this class and the token.
        Map<String, Object> map = carregarJanela(UriUtil.JANELA_CREDITOS, UriResource.CREDITO);
        this.parentCreditos = (Parent) map.get("parent");
        this.fxmlLoaderCreditos = (FXMLLoader) map.get("fxmlloader");
        ((CreditosController) fxmlLoaderCreditos.getController()).setLayoutController(this);
        ((CreditosController) fxmlLoaderCreditos.getController()).setToken(token);
    }

    private void carregarJanelaDeDadosPessoais() {
        Map<String, Object> map = carregarJanela(UriUtil.JANELA_CONFIGURAR_CONTA, UriResource.CONFIGURACOES);
        this.parentConfiguraConta = (Parent) map.get("parent");
        this.fxmlLoaderConfiguraConta = (FXMLLoader) map.get("fxmlloader");
        // Only this window keeps its stage from carregarJanela; the other sections use only their
        // parent and loader.
        this.stagePainelConfiguraConta = (Stage) map.get("stage");
        ((ConfigurarcontaController) fxmlLoaderConfiguraConta.getController()).setPassword(password);
        ((ConfigurarcontaController) fxmlLoaderConfiguraConta.getController()).setLayouController(this);
        // Makes the settings window draggable by its root node.
        new TelaArrastavel().addDraggableNode(parentConfiguraConta);
    }

    /**
     * Loads an FXML file from the classpath with a bundle in the current locale and wraps the root
     * in a transparent, window-modal stage carrying the program icon. Returns a map with the keys
     * "parent", "fxmlloader" and "stage", or null when loading throws IOException.
     */
    private Map<String, Object> carregarJanela(String urlJanela, String urlResourceBundle) {
        Map<String, Object> map = new HashMap<>();
        try {
            URL url = LayoutController.class.getClassLoader().getResource(urlJanela);
            //Carrega o resource bundle no idioma actual
            final ResourceBundle resourceBundle = ResourceBundle.getBundle(urlResourceBundle, this.resourceBundle.getLocale());
            final FXMLLoader loader = new FXMLLoader(url, resourceBundle);
            final Parent parent = loader.load();
            final Scene scene = new Scene(parent, Color.TRANSPARENT);
            final Stage stage = new Stage();
            stage.setScene(scene);
            // Modality and style must be set before the stage is first shown; JavaFX rejects them
            // afterwards.
            stage.initModality(Modality.WINDOW_MODAL);
            stage.initStyle(StageStyle.TRANSPARENT);
            //Carregar o icone da aplicacao
            stage.getIcons().add(MimoDesktop.cabecaDoMimo);
            map.put("parent", parent);
            map.put("fxmlloader", loader);
            map.put("stage", stage);
            return map;

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }

    }

    private void mostarJanelaSelecionada(Parent parent) {
        // Clearing first keeps exactly one section in the workspace at a time.
        panelAmbienteDeTrabalho.getChildren().clear();
        this.panelAmbienteDeTrabalho.getChildren().add(parent);
        // The panel comes from a scene that is never shown, so its CSS is applied here or it is not drawn.
        parent.applyCss();
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * The order matters: user data creates the services, and messages must be loaded before sender
     * id and contacts, which receive its controller.
     */
    private void carregarJanelas() {
        mostrarDadosDoUtilizar();
        carregarJanelaDeMensagens();
        carregarJanelaDeSenderId();
        carregarJanelaDeContactos();
        carregarJanelaDeCreditos();

    }

    private void mostrarMenuDefault() {
        //Tornar selecionada a toggle de mensagens
        selecionarMenu(menuMensagens);
    }

    /**
     * Entry point once the token, password, authentication service and stages have been set; it
     * loads every section and then shows messages.
     */
    void carregarDadosDaJanela() {
        carregarJanelas();
        mostrarMenuDefault();
    }

    private void mostrarDadosDoUtilizar() {
        try {
            // Both services are built from the token. If any call fails, utilizador stays null and
            // the labels keep their old text.
            userService = ServiceFactory.createUserService(token);
            creditService = ServiceFactory.createCreditService(token);
            utilizador = userService.getUser();
            labelNomeDoUtilizador.setText(utilizador.getName());
            actualizarCreditos(utilizador.getCredits());
        } catch (MimoException ex) {
            selecionarMenu(menuMensagens);
            ex.printStackTrace();
        }

    }

    /**
     * Actualiza a label de creditos do utilizador.
     *
     * @param creditos creditos a mostrar; se nao for numero mostra pos-pago.
     */
    void actualizarCreditos(String creditos) {
        // A numeric value such as "250" shows as "250" followed by the CREDITO text; any
        // non-numeric value shows the POS_PAGO text instead.
        labelCreditosDoUtilizador.setText(NumeroValidator.isNumero(creditos) ? creditos + " " + resourceBundle.getString("CREDITO") : resourceBundle.getString("POS_PAGO"));

    }

    @FXML
    private void minimizarAplicacao(MouseEvent event) {
        ((Stage) root.getScene().getWindow()).setIconified(true);
    }

    /**
     * Logout failures are only printed; the process always ends with status 0.
     */
    @FXML
    private void encerrarAplicacao(MouseEvent event) {
        try {
            authenticationService.logout(token);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        System.exit(0);
    }

    void setAuthenticationService(AutheticationService authenticationService) {
        this.authenticationService = authenticationService;
    }

    void setAuthenticationStage(Stage authenticationStage) {
        this.authenticationStage = authenticationStage;
    }

    User getUtilizador() {
        return this.utilizador;
    }

    public void updateUserData(User user) {

        // The worker task only posts to the JavaFX thread, so the field and the label change
        // there, in the order shown.
        Service service = new Service<Void>() {
            @Override
            protected Task createTask() {
                return new Task() {
                    @Override
                    protected Void call() throws Exception {

                        Platform.runLater(() -> {
                            utilizador = user;
                            labelNomeDoUtilizador.setText(user.getName());
                            System.out.println("Actualizou: " + labelNomeDoUtilizador.getText());
                        });
                        return null;
                    }
                };
            }
        };

        service.start();
    }

    @FXML
    private void actualizarCreditos(MouseEvent event) {

        // Flow: hide the label and show the loading image, pause 50 ms, fetch the credits on the
        // worker thread, post either the new text or an error, then show the label again.
        Service service = new Service<Void>() {
            @Override
            protected Task createTask() {
                return new Task() {
                    @Override
                    protected Void call() throws Exception {
                        Platform.runLater(() -> mostrarCreditos(false));
                        Thread.sleep(50);
                        try {
                            // The request runs here, on the worker thread, and only the label
                            // update is posted to the JavaFX thread.
                            String creditos = creditService.getCredits();
                            Platform.runLater(() -> actualizarCreditos(creditos));
                        } catch (Exception ex) {
                            // The error is caught inside call, so the task still succeeds and the
                            // label reappears with its previous text.
                            Platform.runLater(() -> notificacaoUtil.mostarMensagemDeErro(ex.getMessage()));
                        }
                        return null;
                    }
                };

            }

            @Override
            protected void ready() {
                // Runs when the service enters the READY state and keeps the loading image in
                // place.
                mostrarCreditos(false);
            }

            @Override
            protected void succeeded() {
                // Queued after the label update posted by call, so the label reappears only after
                // its text has been updated.
                Platform.runLater(() -> {
                    mostrarCreditos(true);

                });
            }
        };
        service.start();

    }

    /**
     * Mostrar a label de creditos e esconder a imagem de loading, caso contrário
     * mostrar a imagem de loading e esconder a label de creditos.
     *
     * @param mostrar se a label de creditos deve ser mostrada
     */
    private void mostrarCreditos(boolean mostrar) {
        // The label and the loading image always take opposite visibility, so exactly one of them
        // shows.
        labelCreditosDoUtilizador.setVisible(mostrar);
        imagemLoadingCreditos.setVisible(!mostrar);

    }

    void setPassword(String password) {
        this.password = password;
    }

    void setAuthenticationController(IndexController indexController) {
        // The login controller is needed by logout to pass the last username back; without it,
        // logout throws a NullPointerException after closing the window.
        this.loginController = indexController;
    }

}
