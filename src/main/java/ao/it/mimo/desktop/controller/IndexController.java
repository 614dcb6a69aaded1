/*
 * The controller behind the login window: it switches among overlapping panels (login,
 * registration, OTP confirmation, recovery-code request and password change) by toggling their
 * visibility and z-order, validates what the user typed, and calls the account, authentication and
 * recovery services. Registration takes two steps: registar validates the form and keeps the user
 * in newUser, then concluirRegisto creates that user with the code typed in. In the same way,
 * enviarCodigoDeRecuperacao copies the phone into the label that alterarPassword later reads.
 * Login runs in a background Service, while the other flows use a one-second Timeline on the
 * JavaFX thread, and every flow wraps its work in mostrarPainelDeProcesso(true/false). A
 * successful login opens the main window and then closes this one, and picking a language reloads
 * the whole view with a new bundle.
 */
package ao.it.mimo.desktop.controller;

import ao.it.mimo.api.constants.AccountType;
import ao.it.mimo.api.constants.Language;
import ao.it.mimo.api.domain.User;
import ao.it.mimo.api.exception.MimoException;
import ao.it.mimo.api.service.AccountService;
import ao.it.mimo.api.service.AutheticationService;
import ao.it.mimo.api.service.RecoverService;
import ao.it.mimo.desktop.constantes.UriResource;
import ao.it.mimo.desktop.file.TextFileReader;
import ao.it.mimo.desktop.run.MimoDesktop;
import ao.it.mimo.desktop.util.NotificacaoUtil;
import ao.it.mimo.desktop.util.TelaArrastavel;
import ao.it.mimo.desktop.validator.EmailValidator;
import ao.it.mimo.desktop.validator.NumeroValidator;
import ao.it.mimo.desktop.validator.PasswordValidator;
import ao.it.mimo.desktop.validator.TelefoneValidator;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXPasswordField;
import com.jfoenix.controls.JFXPopup;
import com.jfoenix.controls.JFXTextField;

import java.awt.Desktop;
import java.net.URI;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public class IndexController implements Initializable {

    // controles de definção dos paineis de interação
    @FXML
    private Label labelTitulo;
    /**
     * Loading overlay that mostrarPainelDeProcesso shows over the active panel;
     * mostrarPainelDeAutenticacao also hides it.
     */
    @FXML
    private FlowPane painelLoading;
    @FXML
    private ImageView labelLoading;
    @FXML
    private VBox painelConclusaoDoRegisto;
    @FXML
    private VBox painelEnvioDeCodigoDeRecuperacao;
    @FXML
    private VBox painelAlteracaoDaPassword;
    @FXML
    private VBox painelAutenticacao;
    @FXML
    private VBox painelRegistar;
    @FXML
    private RadioButton radioButtonParticular;
    @FXML
    private RadioButton radioButtonEmpresa;
    @FXML
    private JFXButton botaoVoltar;

// controles de captura dos dados de acesso
    @FXML
    private JFXTextField txtLoginTelefone;
    @FXML
    private JFXPasswordField txtLoginPassword;

// controles de captura do telefone do usuário para o ennvio do código de recuperação
    @FXML
    private JFXTextField txtRecuperarPasswordTelefone;

    // controles de captura da nova password
    @FXML
    private Label txtAlterarPasswordTelefone;
    @FXML
    private JFXButton botaoAlteraPassword;
    @FXML
    private JFXTextField txtAlterarPasswordCodigoDeRecuperacao;
    @FXML
    private JFXPasswordField txtAlterarPasswordNovaPassword;
    @FXML
    private JFXPasswordField txtAlterarPasswordConfirmaPassword;
    @FXML
    private JFXButton botaoEnviarCodigoDeRecuperacao;
    @FXML
    private JFXButton botaoEntrar;

    // controlers para captura de dados de registo
    @FXML
    private JFXTextField txtRegistarNome;
    @FXML
    private JFXTextField txtRegistarTelefone;
    @FXML
    private JFXTextField txtRegistarEmail;
    @FXML
    private JFXPasswordField txtRegistarNovaPassword;
    @FXML
    private JFXPasswordField txtRegistarConfirmaPassword;
    @FXML
    private AnchorPane root;
    @FXML
    private JFXTextField txtRegistarCodigoOtp;
    /**
     * Bundle the view was loaded with; it supplies titles and texts, and its locale sets the
     * locale of the two message bundles, the OTP language and the main window's bundle.
     */
    ResourceBundle resourceBundle;
    /**
     * Error texts by key, loaded in initialize for the same locale as resourceBundle.
     */
    ResourceBundle resourceBundleMensagemDeErro;
    ResourceBundle resourceBundleMensagemDeSucesso;
    /**
     * Created in initialize; authenticationService is later handed to the main window's controller
     * as well.
     */
    private AccountService accountService;
    private AutheticationService authenticationService;
    private RecoverService recoverService;

    /**
     * Reads and writes the last phone used to log in: initialize prefills the login field with it,
     * and a successful login stores the new one.
     */
    TextFileReader textFileReader = new TextFileReader();
    private NotificacaoUtil notificacaoUtil;

    /**
     * Set by registar once every check passes, and read by concluirRegisto and
     * renviarCodigoDeConfirmacao, so both rely on registar having succeeded first in this
     * controller.
     */
    private User newUser;
    @FXML
    private HBox painelQueContemAsBandeiras;
    @FXML
    private ImageView imagemDaLinguaSelecionada;

    /**
     * Position handed to NotificacaoUtil; it is public static and rewritten by every initialize,
     * including the one that runs when the language is switched.
     */
    public static double X;
    public static double Y;
    @FXML
    private JFXButton botaoCriaConta;
    @FXML
    private JFXCheckBox checkBoxTermosEPoliticaDeUtilizacao;
    Timeline timeline;
    /**
     * Built by criarPopupLinguas; each label's id holds the language code that carregarBandle
     * turns into a Locale.
     */
    private Label bandeiraDeAngola;
    private Label bandeiraDaFranca;
    private Label bandeiraDaInglaterra;
    private Label bandeiraDePortugal;
    private Image imagemDeAngola;
    private Image imagemDaFranca;
    private Image imagemDaInglaterra;
    private Image imagemDePortugal;
    JFXPopup popupLinguas;
    FXMLLoader fxmlLoader;
    /**
     * Window whose scene root carregarBandle replaces; it must be set through setStage before a
     * language is chosen.
     */
    private Stage stage;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        resourceBundle = rb;
        // Both message bundles follow the locale of rb, so reloading the view in another language
        // also switches the error and success texts.
        resourceBundleMensagemDeErro = ResourceBundle.getBundle("ao.it.mimo.desktop.bundles.mensagem_erro", rb.getLocale());
        resourceBundleMensagemDeSucesso = ResourceBundle.getBundle("ao.it.mimo.desktop.bundles.mensagem_sucesso", rb.getLocale());
        // Half the primary screen's usable width minus 211.5: on a visual area 1920 pixels wide, X
        // is 960 − 211.5 = 748.5.
        X = (Screen.getPrimary().getVisualBounds().getWidth() / 2) - 211.5;
        // MimoDesktop.SCREEN_WIDTH divided by the usable screen height, halved, plus 50.
        Y = ((MimoDesktop.SCREEN_WIDTH) / Screen.getPrimary().getVisualBounds().getHeight()) / 2 + 50;
        // The group makes the two radio buttons mutually exclusive; selecting Particular here
        // means registar picks INDIVIDUAL unless the user chooses Empresa.
        ToggleGroup toggleGroup = new ToggleGroup();
        toggleGroup.getToggles().addAll(radioButtonParticular, radioButtonEmpresa);
        toggleGroup.selectToggle(radioButtonParticular);
        notificacaoUtil = new NotificacaoUtil(X, Y);
        // carregarBandle sets this static image before reloading the view, so the new instance
        // shows the flag that was just picked.
        this.imagemDaLinguaSelecionada.setImage(MimoDesktop.imagemDaLingua);
        // Starts on the login panel, with every other panel and the loading overlay hidden.
        this.mostrarPainelDeAutenticacao();
        accountService = new AccountService();
        authenticationService = new AutheticationService();
        recoverService = new RecoverService();
        txtLoginTelefone.setText(textFileReader.getLastUserLogged());
        this.criarPopupLinguas();
    }

    @FXML
    private void entrar(ActionEvent event) {

        // A new Service for each click runs the login off the JavaFX application thread; anything
        // that touches controls goes back through Platform.runLater.
        Service service = new Service() {
            @Override
            protected Task createTask() {
                return new Task<Void>() {

                    @Override
                    protected Void call() throws Exception {
                        // Queued instead of run directly because call() executes on a background
                        // thread.
                        Platform.runLater(() -> mostrarPainelDeProcesso(true, painelAutenticacao));
                        processarEntrada();
                        return null;
                    }

                };
            }
        };

        // Service.start must be called on the JavaFX application thread, which holds here because
        // this is an event handler.
        service.start();
    }

    private void processarEntrada() {
        try {
            String telefone = txtLoginTelefone.getText().trim();
            String password = txtLoginPassword.getText().trim();
            // Both values are trimmed first, so surrounding spaces never reach the validators or
            // the login call; if either check fails, the same generic message appears without
            // saying which field is wrong.
            if (!TelefoneValidator.isTelefone(telefone) || !PasswordValidator.isPasswordValida(password)) {
                Platform.runLater(() -> {
                    notificacaoUtil.mostarMensagemDeErro(this.resourceBundleMensagemDeErro.getString("AUTENTICACAO.DADOS_INVALIDOS"));
                    mostrarPainelDeProcesso(false, painelAutenticacao);
                });
                return;
            }
            // The token returned here is handed to the main window; if login throws, the catch
            // below shows the same invalid-data message as a failed validation.
            String token = authenticationService.login(telefone, password);
            Platform.runLater(() -> {
                // The main window is opened before this one is closed so a window is always
                // showing; with JavaFX's default implicit exit, closing the last open window ends
                // the application. If it fails to open, this window stays.
                if (!this.carregarJanelaPrincipal(token)) {
                    mostrarPainelDeProcesso(false, painelAutenticacao);
                    return;
                }
                // Only reached once the main window is open, so a failed window load leaves the
                // stored last phone and the typed fields as they were.
                textFileReader.escreverNoFicheiroOUsernameDoUltimoUtilizadorLogado(telefone);
                this.limparPainelAutenticacao();
                this.fecharJanelaDeAutenticacao();
                mostrarPainelDeProcesso(false, painelAutenticacao);

            });
        } catch (Exception ex) {
            // Any exception, whatever its cause, is reported as invalid login data and the login
            // panel is enabled again.
            Platform.runLater(() -> {
                notificacaoUtil.mostarMensagemDeErro(this.resourceBundleMensagemDeErro.getString("AUTENTICACAO.DADOS_INVALIDOS"));
                mostrarPainelDeProcesso(false, painelAutenticacao);
            });
        }

    }

    @FXML
    private void voltar(ActionEvent event) {
        // Returns from any sub-panel to login; the fields of the panel being left are not cleared
        // here.
        this.mostrarPainelDeAutenticacao();
    }

    @FXML
    private void encerrarAplicacao(ActionEvent event) {
        // Ends the JVM directly with status 0, without closing the windows first.
        System.exit(0);
    }

    @FXML
    private void mostrarPainelDeRegisto() {
        this.painelQueContemAsBandeiras.setVisible(false);
        // The registration fields are cleared each time this panel opens, so returning to it
        // always starts from an empty form.
        this.limparPainelRegistar();
        this.labelTitulo.setText(this.resourceBundle.getString("TITULO.REGISTAR"));
        this.painelAutenticacao.setVisible(false);
        this.painelRegistar.setVisible(true);
        this.painelRegistar.toFront();
        this.mostrarBotaoVoltar(true);

    }

    @FXML
    void registar(ActionEvent event) {
        // The panel is disabled and the overlay shown before the delay, so the form cannot be
        // submitted again while the work is pending.
        mostrarPainelDeProcesso(true, painelRegistar);
        // Single-cycle timeline: the handler runs once, one second after play(), on the JavaFX
        // application thread, so it updates controls directly and the service calls inside it run
        // on that thread too.
        Timeline timeline = new Timeline(new KeyFrame(Duration.millis(1000), new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    String telefone = txtRegistarTelefone.getText().trim();
                    // Checks run in this order and stop at the first failure, each one enabling
                    // the panel again: phone format, phone not yet registered, non-empty name,
                    // email, password, confirmation, then equality.
                    if (!TelefoneValidator.isTelefone(telefone)) {
                        notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CONTA.TELEFONE"));
                        mostrarPainelDeProcesso(false, painelRegistar);
                        return;
                    }
                    // The service is asked before the remaining fields are validated, so a number
                    // already in use is reported even when the rest of the form is incomplete.
                    boolean exist = accountService.existByPhone(telefone);
                    if (exist) {
                        // Each "xxx" in the message template is replaced by the typed phone.
                        notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CONTA.EXISTENTE").replace("xxx", telefone));
                        mostrarPainelDeProcesso(false, painelRegistar);
                        return;

                    }
                    AccountType tipoDeConta;
                    if (radioButtonParticular.isSelected()) {
                        tipoDeConta = AccountType.INDIVIDUAL;
                    } else {
                        tipoDeConta = AccountType.COMPANY;
                    }
                    String nome = txtRegistarNome.getText().trim();
                    if (nome.isEmpty()) {
                        notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CONTA.NOME"));
                        mostrarPainelDeProcesso(false, painelRegistar);
                        return;
                    }
                    String email = txtRegistarEmail.getText().trim();
                    if (!EmailValidator.isEmail(email)) {
                        notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CONTA.EMAIL"));
                        mostrarPainelDeProcesso(false, painelRegistar);
                        return;
                    }
                    String novaPassword = txtRegistarNovaPassword.getText().trim();
                    if (!PasswordValidator.isPasswordValida(novaPassword)) {
                        notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CONTA.PASSWORD_INVALIDA"));
                        mostrarPainelDeProcesso(false, painelRegistar);
                        return;
                    }
                    String confirmaPassword = txtRegistarConfirmaPassword.getText().trim();
                    // The confirmation is validated on its own first, but a failure there is
                    // reported with the mismatch message, not the invalid-password one.
                    if (!PasswordValidator.isPasswordValida(confirmaPassword)) {
                        notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CONTA.PASSWORDS_DIFERENTES"));
                        mostrarPainelDeProcesso(false, painelRegistar);
                        return;
                    }
                    if (!PasswordValidator.equals(novaPassword, confirmaPassword)) {
                        notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CONTA.PASSWORDS_DIFERENTES"));
                        mostrarPainelDeProcesso(false, painelRegistar);
                        return;
                    }
                    // Country name and dialing code are fixed to these literals; the user only
                    // exists in memory until concluirRegisto creates it.
                    newUser = new User(nome, "Angola", "244", telefone, novaPassword, email, tipoDeConta);
                    // enviar o código de confirmação
                    accountService.sendOtpCode(newUser.getPhone(), Language.valueOf(resourceBundle.getLocale().getLanguage().toUpperCase()));
                    // The confirmation panel only appears once sendOtpCode has returned, so a
                    // failed send leaves the user on the registration form with the error shown.
                    painelConclusaoDoRegisto.toFront();
                    painelConclusaoDoRegisto.setVisible(true);
                    painelRegistar.setVisible(false);
                } catch (Exception ex) {
                    // The exception's own message is shown as it is; the line after the catch
                    // enables the panel again.
                    ex.printStackTrace();
                    notificacaoUtil.mostarMensagemDeErro(ex.getMessage());
                }
                // Reached after success or any caught exception; the early returns above enable
                // the panel again themselves.
                mostrarPainelDeProcesso(false, painelRegistar);
            }

        }));
        timeline.setCycleCount(1);
        timeline.play();
    }

    @FXML
    void concluirRegisto(ActionEvent event) {
        mostrarPainelDeProcesso(true, painelConclusaoDoRegisto);
        Timeline timeline = new Timeline(new KeyFrame(Duration.millis(1000), new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    String codigo = txtRegistarCodigoOtp.getText().trim();
                    // Validated here so that Integer.valueOf below receives a string that passed
                    // isCodigoOtp; newUser must already have been set by registar.
                    if (!NumeroValidator.isCodigoOtp(codigo)) {
                        notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CONTA.CODIGO_RECUPERACAO"));
                        mostrarPainelDeProcesso(false, painelConclusaoDoRegisto);
                        return;
                    }
                    // The account is only created now, using the code typed in; on success the
                    // view returns to login and the registration form is cleared.
                    accountService.create(newUser, Integer.valueOf(codigo));
                    mostrarPainelDeProcesso(false, painelConclusaoDoRegisto);
                    notificacaoUtil.mostarMensagemDeSucesso(resourceBundleMensagemDeSucesso.getString("CONTA.CRIADA_COM_SUCESSO"));
                    mostrarPainelDeAutenticacao();
                    limparPainelRegistar();
                } catch (MimoException ex) {
                    // Only MimoException is caught; its message text decides the reaction.
                    mostrarPainelDeProcesso(false, painelConclusaoDoRegisto);
                    // The exact text "Invalid code", ignoring case, means a wrong OTP, and the
                    // user stays on this panel to try again.
                    if (ex.getMessage().equalsIgnoreCase("Invalid code")) {
                        notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CONTA.CODIGO_RECUPERACAO"));
                    } else if (ex.getMessage().toLowerCase().contains("exist")) {
                        // A message containing "exist" in any case means the phone is already
                        // registered: the view goes back to login with the form and the code field
                        // cleared.
                        mostrarPainelDeAutenticacao();
                        limparPainelRegistar();
                        txtRegistarCodigoOtp.setText("");
                        notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CONTA.EXISTENTE").replace("xxx", newUser.getPhone()));
                    } else {
                        notificacaoUtil.mostarMensagemDeErro(ex.getMessage());
                    }
                }
            }

        }));
        timeline.setCycleCount(1);
        timeline.play();
    }

    @FXML
    private void renviarCodigoDeConfirmacao(ActionEvent event) {
        mostrarPainelDeProcesso(true, painelConclusaoDoRegisto);
        Timeline timeline = new Timeline(new KeyFrame(Duration.millis(1000), new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    // Resends to the phone stored in newUser, not the current form text. The
                    // locale's language code is upper-cased and matched by name, so "pt" would
                    // select a constant named PT; a code with no matching constant makes valueOf
                    // throw IllegalArgumentException, which the catch handles.
                    accountService.sendOtpCode(newUser.getPhone(), Language.valueOf(resourceBundle.getLocale().getLanguage().toUpperCase()));
                    // This text comes from the index bundle, not the success bundle; "xxx" is
                    // replaced by the phone.
                    notificacaoUtil.mostarMensagemDeSucesso(resourceBundle.getString("CONTA.INFORMACAO_REENVIAR_CODIGO_CONFIRMACAO").replace("xxx", newUser.getPhone()));

                } catch (Exception ex) {
                    ex.printStackTrace();
                    notificacaoUtil.mostarMensagemDeErro(ex.getMessage());
                    // Focus goes to the code field so the user can type the code they already
                    // have.
                    txtRegistarCodigoOtp.requestFocus();
                }
                // Runs whether the resend succeeded or failed.
                mostrarPainelDeProcesso(false, painelConclusaoDoRegisto);
            }

        }));
        timeline.setCycleCount(1);
        timeline.play();

    }

    @FXML
    private void mostrarPainelDeRecuperacaoDaPassword() {
        // Unlike the registration panel, the phone field is not cleared here;
        // enviarCodigoDeRecuperacao clears it only after a code has been sent.
        this.painelQueContemAsBandeiras.setVisible(false);
        this.labelTitulo.setText(this.resourceBundle.getString("TITULO.RECUPERAR_PASSWORD"));
        this.painelAutenticacao.setVisible(false);
        this.painelEnvioDeCodigoDeRecuperacao.setVisible(true);
        this.painelEnvioDeCodigoDeRecuperacao.toFront();
        this.mostrarBotaoVoltar(true);

    }

    @FXML
    private void enviarCodigoDeRecuperacao(ActionEvent event) {
        mostrarPainelDeProcesso(true, painelEnvioDeCodigoDeRecuperacao);
        Timeline timeline = new Timeline(new KeyFrame(Duration.millis(1000), new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    String telefone = txtRecuperarPasswordTelefone.getText().trim();
                    if (!TelefoneValidator.isTelefone(telefone)) {
                        notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CONTA.TELEFONE"));
                        mostrarPainelDeProcesso(false, painelEnvioDeCodigoDeRecuperacao);
                        txtRecuperarPasswordTelefone.requestFocus();
                        return;
                    }
                    Language language = Language.valueOf(resourceBundle.getLocale().getLanguage().toUpperCase());
                    // A fresh RecoverService sends the code, while alterarPassword uses the
                    // recoverService field.
                    new RecoverService().sendVerificationCode(telefone, language);
                    // The phone is copied into the change-password Label, where the user cannot
                    // edit it and where alterarPassword reads it back.
                    txtAlterarPasswordTelefone.setText(telefone);
                    limparPainelRecuperarPassword();
                    // The change panel is brought to the front over the request panel, which stays
                    // visible behind it.
                    painelAlteracaoDaPassword.toFront();
                    painelAlteracaoDaPassword.setVisible(true);
                    labelTitulo.setText(resourceBundle.getString("TITULO.ALTARERAR_PASSWORD"));
                    notificacaoUtil.mostarMensagemDeSucesso(resourceBundleMensagemDeSucesso.getString("CONTA.CODIGO_RECUPERACAO"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Substring match on the exception message: "user not found" maps to the
                    // not-registered text, and any other message is shown raw.
                    if (ex.getMessage().contains("user not found")) {
                        notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CONTA.NAO_REGISTADA"));

                    } else {
                        notificacaoUtil.mostarMensagemDeErro(ex.getMessage());
                    }
                    txtRecuperarPasswordTelefone.requestFocus();
                }
                // Enables the request panel again after either outcome.
                mostrarPainelDeProcesso(false, painelEnvioDeCodigoDeRecuperacao);
            }

        }));
        timeline.setCycleCount(1);
        timeline.play();

    }

    @FXML
    private void alterarPassword(ActionEvent event) {
        mostrarPainelDeProcesso(true, painelAlteracaoDaPassword);
        Timeline timeline = new Timeline(new KeyFrame(Duration.millis(1000), new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    // Reads the phone from the label that enviarCodigoDeRecuperacao filled, and
                    // validates it again before use.
                    String telefone = txtAlterarPasswordTelefone.getText().trim();
                    if (!TelefoneValidator.isTelefone(telefone)) {
                        notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CONTA.TELEFONE"));
                        mostrarPainelDeProcesso(false, painelAlteracaoDaPassword);
                        return;
                    }
                    String codigo = txtAlterarPasswordCodigoDeRecuperacao.getText().trim();
                    if (!NumeroValidator.isCodigoOtp(codigo)) {
                        notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CONTA.CODIGO_RECUPERACAO"));
                        mostrarPainelDeProcesso(false, painelAlteracaoDaPassword);
                        return;
                    }
                    String novaPassword = txtAlterarPasswordNovaPassword.getText().trim();
                    if (!PasswordValidator.isPasswordValida(novaPassword)) {
                        notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CONTA.PASSWORD_INVALIDA"));
                        mostrarPainelDeProcesso(false, painelAlteracaoDaPassword);
                        return;
                    }
                    String confirmaPassword = txtAlterarPasswordConfirmaPassword.getText().trim();
                    // Same order as registration: an invalid confirmation is reported as a
                    // mismatch.
                    if (!PasswordValidator.isPasswordValida(confirmaPassword)) {
                        notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CONTA.PASSWORDS_DIFERENTES"));
                        mostrarPainelDeProcesso(false, painelAlteracaoDaPassword);
                        return;
                    }
                    if (!PasswordValidator.equals(novaPassword, confirmaPassword)) {
                        notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CONTA.PASSWORDS_DIFERENTES"));
                        mostrarPainelDeProcesso(false, painelAlteracaoDaPassword);
                        return;
                    }
                    // The code is parsed only after isCodigoOtp passed; on success the form is
                    // cleared and login is shown before the success notice.
                    recoverService.changePassword(telefone, Integer.valueOf(codigo), novaPassword);
                    limparPainelAlterarPassword();
                    mostrarPainelDeAutenticacao();
                    notificacaoUtil.mostarMensagemDeSucesso(resourceBundleMensagemDeSucesso.getString("CONTA.PASSWORD"));
                } catch (MimoException ex) {
                    // Only MimoException is caught; its message is shown unchanged and the user
                    // stays on this panel.
                    notificacaoUtil.mostarMensagemDeErro(ex.getMessage());
                }
                // Runs after success as well, when the panel it enables is already hidden behind
                // login.
                mostrarPainelDeProcesso(false, painelAlteracaoDaPassword);
            }

        }));
        timeline.setCycleCount(1);
        timeline.play();
    }

    /**
     * Returns true only after the new window is shown; on any exception it prints, notifies and
     * returns false, so the caller keeps the login window.
     */
    private boolean carregarJanelaPrincipal(String token) {
        try {
            // Loaded with the bundle named by UriResource.LAYOUT in the current locale, so the
            // main window opens in the language chosen here.
            FXMLLoader fxmlLoader = new FXMLLoader(IndexController.class.getClassLoader().getResource("ao/it/mimo/desktop/fxml/layout.fxml"), ResourceBundle.getBundle(UriResource.LAYOUT, resourceBundle.getLocale()));
            Parent parent = fxmlLoader.load();
            Stage stage = new Stage();
            Scene scene = new Scene(parent);
            stage.setScene(scene);
            // The controller exists only after load(); the token is set and carregarDadosDaJanela
            // runs before the login stage, this controller and the shared authentication service
            // are passed on.
            LayoutController janelaPrincipalController = fxmlLoader.getController();
            janelaPrincipalController.setToken(token);
            janelaPrincipalController.carregarDadosDaJanela();
            // The login stage is taken from root's scene while it is still open; the caller closes
            // it only after this method returns true.
            janelaPrincipalController.setAuthenticationStage((Stage) root.getScene().getWindow());
            janelaPrincipalController.setAuthenticationController(this);
            janelaPrincipalController.setAuthenticationService(authenticationService);
            stage.getIcons().add(MimoDesktop.cabecaDoMimo);
            new TelaArrastavel().addDraggableNode(parent);
            // JavaFX requires initStyle before a stage is first shown, which is why it comes ahead
            // of show(); TRANSPARENT gives a window without platform decorations.
            stage.initStyle(StageStyle.TRANSPARENT);
            stage.show();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            this.notificacaoUtil.mostarMensagemDeErro(e.getMessage());
            return false;
        }
    }

// metodos auxiliares
    private void mostrarPainelDeAutenticacao() {
        // Empty title on the login panel; each of the other panels sets its own title from the
        // bundle.
        this.labelTitulo.setText("");
        painelAlteracaoDaPassword.setVisible(false);
        painelConclusaoDoRegisto.setVisible(false);
        painelRegistar.setVisible(false);
        painelEnvioDeCodigoDeRecuperacao.setVisible(false);
        // Hiding the overlay here as well means a return to login never leaves it showing.
        painelLoading.setVisible(false);
        painelAutenticacao.setVisible(true);
        painelAutenticacao.toFront();
        this.painelQueContemAsBandeiras.setVisible(true);
        this.mostrarBotaoVoltar(false);
    }

    /**
     * true shows the overlay and disables the given panel so it takes no input, and false undoes
     * both; each flow passes the same panel with true before its work and with false on its exits.
     */
    private void mostrarPainelDeProcesso(boolean value, Pane painel) {
        painelLoading.setVisible(value);
        painel.setDisable(value);
    }

    private void mostrarBotaoVoltar(boolean value) {
        botaoVoltar.setVisible(value);
    }

    private void limparPainelAutenticacao() {
        txtLoginTelefone.setText("");
        txtLoginPassword.setText("");
    }

    private void limparPainelRecuperarPassword() {
        txtRecuperarPasswordTelefone.setText("");
    }

    /**
     * The phone label is emptied too, so a new recovery has to go through
     * enviarCodigoDeRecuperacao again to fill it.
     */
    private void limparPainelAlterarPassword() {
        txtAlterarPasswordTelefone.setText("");
        txtAlterarPasswordCodigoDeRecuperacao.setText("");
        txtAlterarPasswordNovaPassword.setText("");
        txtAlterarPasswordConfirmaPassword.setText("");
    }

    /**
     * The OTP field and the account-type selection are left as they are.
     */
    private void limparPainelRegistar() {
        txtRegistarNome.setText("");
        txtRegistarTelefone.setText("");
        txtRegistarEmail.setText("");
        txtRegistarNovaPassword.setText("");
        txtRegistarConfirmaPassword.setText("");
    }

    private void fecharJanelaDeAutenticacao() {
        ((Stage) root.getScene().getWindow()).close();
    }

    private void carregarBandle(MouseEvent event) {
        try {
            // The source is one of the labels from criarPopupLinguas: its graphic is the flag
            // ImageView and its id is the language code.
            Label bandeira = (Label) event.getSource();
            // Stored in a static before the reload, so the new controller's initialize shows this
            // flag.
            MimoDesktop.imagemDaLingua = ((ImageView) bandeira.getGraphic()).getImage();

            // The Locale comes from the label id, so "fr" asks for the French index bundle; when
            // no bundle matches, getBundle falls back through its standard lookup.
            resourceBundle = ResourceBundle.getBundle("ao.it.mimo.desktop.bundles.index", new Locale(bandeira.getId()));
            FXMLLoader fxmlLoader = new FXMLLoader(IndexController.class.getClassLoader().getResource("ao/it/mimo/desktop/fxml/index.fxml"), this.resourceBundle);
            // load() builds a new controller, which runs its own initialize with this bundle; this
            // controller's root field now points at the new tree as well.
            this.root = fxmlLoader.load();
            this.stage.getScene().setRoot(root);
            ((IndexController) fxmlLoader.getController()).setStage(this.stage);
            new TelaArrastavel().addDraggableNode(this.root);
            // The popup belongs to this old controller, so it is hidden here explicitly.
            popupLinguas.hide();

        } catch (Exception ex) {
            // Failures are only printed, and the current view and language stay as they were.
            ex.printStackTrace();
        }
    }

    private void criarPopupLinguas() {
        // Shared preferred width so the labels line up inside the popup.
        double width = 130;
        this.bandeiraDeAngola = new Label("Português", new ImageView(new Image(IndexController.class.getClassLoader().getResourceAsStream("ao/it/mimo/desktop/images/mimo_bandeira_angola.png"))));
        // The id is the language code that carregarBandle passes to new Locale.
        bandeiraDeAngola.setId("ao");
        bandeiraDeAngola.setPrefWidth(width);
        this.bandeiraDeAngola.setOnMouseReleased(event -> this.carregarBandle(event));

        this.bandeiraDaFranca = new Label("Francês", new ImageView(new Image(IndexController.class.getClassLoader().getResourceAsStream("ao/it/mimo/desktop/images/mimo_bandeira_franca.png"))));
        bandeiraDaFranca.setId("fr");
        bandeiraDaFranca.setPrefWidth(width);
        this.bandeiraDaFranca.setOnMouseReleased(event -> this.carregarBandle(event));

        this.bandeiraDaInglaterra = new Label("Inglês", new ImageView(new Image(IndexController.class.getClassLoader().getResourceAsStream("ao/it/mimo/desktop/images/mimo_bandeira_inglaterra.png"))));
        bandeiraDaInglaterra.setId("en");
        bandeiraDaInglaterra.setPrefWidth(width);
        this.bandeiraDaInglaterra.setOnMouseReleased(event -> this.carregarBandle(event));

        this.bandeiraDePortugal = new Label("Português", new ImageView(new Image(IndexController.class.getClassLoader().getResourceAsStream("ao/it/mimo/desktop/images/mimo_bandeira_portugal.png"))));
        bandeiraDePortugal.setId("pt");
        bandeiraDePortugal.setPrefWidth(width);
        this.bandeiraDePortugal.setOnMouseReleased(event -> this.carregarBandle(event));

        // The popup lists the Portugal, England and France labels, in that order.
        VBox vbox = new VBox(this.bandeiraDePortugal, this.bandeiraDaInglaterra, this.bandeiraDaFranca);

        this.popupLinguas = new JFXPopup(vbox);
        // Escape closes the popup; carregarBandle also hides it after a choice.
        this.popupLinguas.setHideOnEscape(true);
    }

    @FXML
    private void mostrarPopupLinguas(MouseEvent event) {
        // Anchored at the current-language image with TOP/LEFT alignment and offset by -108
        // horizontally and 22 vertically.
        popupLinguas.show(this.imagemDaLinguaSelecionada, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.LEFT, -108, 22);
    }

    public void setFxmlLoader(FXMLLoader fxmlLoader) {
        this.fxmlLoader = fxmlLoader;
    }

    private void actualizarTela() {
        try {
            this.stage.setScene(new Scene(this.fxmlLoader.load(), Color.TRANSPARENT));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setStage(Stage stage) {
        // Needed before any language switch; carregarBandle passes it on to each new controller.
        this.stage = stage;
    }

    public void setNotificacaoUtil(NotificacaoUtil notificacaoUtil) {
        // Replaces the notifier created in initialize, so this controller's later messages go to
        // the one passed here.
        this.notificacaoUtil = notificacaoUtil;
    }

    public void setUltimoUtilizadorAutenticado(String username) {
        // Overrides the phone that initialize prefilled from textFileReader.
        this.txtLoginTelefone.setText(username);
    }

    @FXML
    private void abrirLinkDeTermosEPoliticaDeUtilizacao(MouseEvent event) {
        try {
            // Desktop.getDesktop throws UnsupportedOperationException where the platform lacks
            // desktop support; that error and URI syntax errors both end in the catch.
            Desktop desktop = Desktop.getDesktop();
            desktop.browse(new URI(this.resourceBundle.getString("URL_TERMO_DE_UTILIZACAO")));
            // Opened only if the first browse succeeded, because an exception skips this line.
            desktop.browse(new URI(this.resourceBundle.getString("URL_POLITICA_DE_UTILIZACAO")));
        } catch (Exception e) {
            notificacaoUtil.mostarMensagemDeErro(e.getMessage());
        }
    }

    @FXML
    private void concordarComTermosEPoliticasDeUtilizacao(ActionEvent event) {
        // Account creation is allowed only while the terms box is ticked, and each toggle checks
        // this again.
        this.botaoCriaConta.setDisable(!this.checkBoxTermosEPoliticaDeUtilizacao.isSelected());
    }
}
