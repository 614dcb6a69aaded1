/*
 * Drives an account settings window with two panels, personal data and password change, switched
 * by two toggle buttons that show one panel and hide the other.
 * adicionarConteudoNoPainelDadosPessoas fetches the User from the UserService and fills the
 * personal data fields. Choosing a province fills the municipality combo from fixed per-province
 * lists. Both save actions disable their panel and show a loading overlay, then run their
 * validation and UserService calls in a one-shot Timeline, so the work happens after the click
 * handler returns rather than inside it. The caller must supply the UserService, the User and the
 * LayoutController before the save handlers run, because the handlers use these fields directly.
 */
package ao.it.mimo.desktop.controller;

import ao.it.mimo.api.domain.User;
import ao.it.mimo.api.exception.MimoException;
import ao.it.mimo.api.service.UserService;
import ao.it.mimo.desktop.util.NotificacaoUtil;
import ao.it.mimo.desktop.validator.PasswordValidator;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDatePicker;
import com.jfoenix.controls.JFXPasswordField;
import com.jfoenix.controls.JFXTextField;

import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Holds the loaded User, the UserService used to persist edits and the LayoutController that is
 * told about saved personal data, all shared by the panels and their deferred save handlers.
 */
public class ConfigurarcontaController implements Initializable {

    @FXML
    private ToggleButton menuDadosPessoais;

    @FXML
    private ToggleButton menuAlterarPassword;

    @FXML
    private BorderPane painelAlterarPassword;

    @FXML
    private Button botaoAlterarPasswordlterar;

    @FXML
    private JFXButton botaoAlterarPasswordSair;

    @FXML
    private JFXPasswordField txtAlterarPasswordPasswordAntiga;

    @FXML
    private JFXPasswordField txtAlterarPasswordNova;

    @FXML
    private JFXPasswordField txtAlterarPasswordConfirma;

    @FXML
    private Button botaoDadosPessoaisAlterar;

    @FXML
    private JFXButton botaoDadosPessoaisSair;

    @FXML
    private JFXTextField txtDadosPessoaisTipo;

    @FXML
    private JFXTextField txtDadosPessoaisNome;

    @FXML
    private JFXTextField txtDadosPessoaisTelefone;

    @FXML
    private JFXTextField txtDadosPessoaisEmail;

    @FXML
    private RadioButton txtDadosPessoaisSexoMasculino;

    @FXML
    private RadioButton txtDadosPessoaisSexoFemenino;

    @FXML
    private JFXDatePicker txtDadosPessoaisDataDeNascimento;

    @FXML
    private JFXComboBox<String> txtDadosPessoaisProvincia;

    @FXML
    private JFXComboBox<String> txtDadosPessoaisMunicipio;

    @FXML
    private AnchorPane root;

    @FXML
    private BorderPane painelDadosPessoais;
    @FXML
    private ImageView imagelLoading;
    @FXML
    private VBox painelSexoEDataDeNascimento;
    /**
     * Makes the two gender radio buttons mutually exclusive; the text of its selected toggle is
     * what gets saved as the gender.
     */
    ToggleGroup toggleGroupSexo;

    /**
     * Set by setUserService or by adicionarConteudoNoPainelDadosPessoas; every save path calls it
     * without a null check.
     */
    private UserService userService;
    /**
     * Local copy of the account; the save handlers keep it in step with what they send to the
     * service, including the hashed password.
     */
    private User user;

    private String password;
    @FXML
    private AnchorPane painelLoading;
    @FXML
    private BorderPane painelPrincipal;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The bundle FXML passes in supplies the account type labels, and the error and success
        // bundles are loaded in the same locale so all messages match.
        resourceBundle = rb;
        resourceBundleMensagemDeErro = ResourceBundle.getBundle("ao.it.mimo.desktop.bundles.mensagem_erro",
                rb.getLocale());
        resourceBundleMensagemDeSucesso = ResourceBundle.getBundle("ao.it.mimo.desktop.bundles.mensagem_sucesso",
                rb.getLocale());

        // A group makes the two menu buttons exclusive, so selecting one menu entry deselects the
        // other.
        ToggleGroup toggleGroup = new ToggleGroup();
        toggleGroup.getToggles().addAll(menuDadosPessoais, menuAlterarPassword);
        toggleGroup.selectToggle(menuDadosPessoais);

        toggleGroupSexo = new ToggleGroup();
        toggleGroupSexo.getToggles().addAll(txtDadosPessoaisSexoMasculino, txtDadosPessoaisSexoFemenino);
        // Starting with masculine selected means the group has a selected toggle before any user
        // data is loaded, which the cast in alterarDadosPessoais relies on.
        toggleGroupSexo.selectToggle(txtDadosPessoaisSexoMasculino);

        imagelLoading.setVisible(false);
        painelAlterarPassword.setVisible(false);
        painelDadosPessoais.toFront();
        painelDadosPessoais.setVisible(true);

        // Only provinces are filled here; the municipality combo stays empty until a province is
        // chosen and mostrarMunicipios runs.
        adicionarProvincias();
    }

    @FXML
    private void mostrarPainelDadosPessoais(ActionEvent event) {
        ((ToggleButton) event.getSource()).setSelected(true);
        painelDadosPessoais.toFront();
        painelDadosPessoais.setVisible(true);
        painelAlterarPassword.setVisible(false);
        // Reloads the user from the service every time the panel is shown, so userService must
        // already be set or this throws NullPointerException.
        adicionarConteudoNoPainelDadosPessoas(userService);
    }

    /**
     * Stores the service, fetches the current user through it and copies that user's fields into
     * the personal data panel; fields the user lacks keep whatever they held before.
     */
    public void adicionarConteudoNoPainelDadosPessoas(UserService userService) {
        try {
            this.userService = userService;
            setUser(userService.getUser());
            // The label key is built from the type in upper case, so a type of "individual" looks
            // up "TIPO.INDIVIDUAL"; a missing key throws MissingResourceException, which this
            // catch does not handle.
            txtDadosPessoaisTipo.setText(resourceBundle.getString("TIPO." + user.getType().toUpperCase()));
            txtDadosPessoaisNome.setText(user.getName());
            txtDadosPessoaisTelefone.setText(user.getPhone());
            txtDadosPessoaisEmail.setText(user.getMail());
            txtDadosPessoaisProvincia.setValue(user.getProvince());
            txtDadosPessoaisMunicipio.setValue(user.getCity());
            // Company accounts hide the gender and birth date panel; any other type shows it and
            // fills it from the user.
            if (user.getType().equalsIgnoreCase("company")) {
                painelSexoEDataDeNascimento.setVisible(false);
            } else {
                painelSexoEDataDeNascimento.setVisible(true);
                if (user.getBirthday() != null) {
                    ZoneId defaultZoneId = ZoneId.systemDefault();
                    // The stored Date is turned into a LocalDate in the system time zone, so the
                    // picker shows the calendar day as seen locally.
                    txtDadosPessoaisDataDeNascimento.setValue(user.getBirthday().toInstant().atZone(defaultZoneId).toLocalDate());
                }
                if (user.getGender() != null) {
                    // A gender of "m" in any case selects masculine; any other non-null value
                    // selects feminine, and null leaves the current selection.
                    if (user.getGender().equalsIgnoreCase("m")) {
                        toggleGroupSexo.selectToggle(txtDadosPessoaisSexoMasculino);
                    } else {
                        toggleGroupSexo.selectToggle(txtDadosPessoaisSexoFemenino);
                    }
                }
            }
        } catch (MimoException ex) {
            // On a service failure only an error notification is shown; fields filled before the
            // failure keep their new values.
            notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CONTA.ERRO_AO_CARREGAR_DADOS_DO_UTILIZADOR"));
        }
    }

    /**
     * Shows the gender and birth date controls and resets the date picker to today.
     */
    private void mostrarOutrosCampos(boolean visivel) {
        painelSexoEDataDeNascimento.setVisible(true);
        txtDadosPessoaisDataDeNascimento.setValue(LocalDate.now());
        txtDadosPessoaisSexoMasculino.setVisible(true);
        txtDadosPessoaisSexoFemenino.setVisible(true);
    }

    /**
     * Stores the user that the password check will compare against and clears the old password
     * field; the new and confirmation fields are left as they are.
     */
    public void adicionarConteudoNoAlterarPassword(User user) {
        this.setUser(user);
        txtAlterarPasswordPasswordAntiga.setText("");
    }

    @FXML
    private void mostrarPainelAlterarPassword(ActionEvent event) {
        ((ToggleButton) event.getSource()).setSelected(true);
        painelAlterarPassword.toFront();
        painelAlterarPassword.setVisible(true);
        painelDadosPessoais.setVisible(false);

        // Passes the user this controller already holds, so switching panels keeps the same user
        // and only clears the old password field.
        adicionarConteudoNoAlterarPassword(user);
    }

    /**
     * Closes whichever window currently holds the root pane.
     */
    @FXML
    private void fechar(ActionEvent event) {
        ((Stage) root.getScene().getWindow()).close();
    }

    /**
     * Delay in milliseconds before the deferred save work runs.
     */
    private final int TEMPO_DE_PROCESSAMENTO = 1;

    @FXML
    private void alterarPassword(ActionEvent event) {
        // The panel is disabled and the overlay shown before the Timeline fires; every exit path
        // below calls this again with false to undo it.
        mostrarPainelDeProcesso(true, painelAlterarPassword);
        Timeline timeline = new Timeline(
                new KeyFrame(Duration.millis(TEMPO_DE_PROCESSAMENTO),
                        new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        // The checks run in order (old password, new password, confirmation,
                        // match, old password correct) and stop at the first failure, re-enabling
                        // the panel before returning.
                        try {
                            String antigaPassword = txtAlterarPasswordPasswordAntiga.getText().trim();
                            if (!PasswordValidator.isPasswordValida(antigaPassword)) {
                                notificacaoUtil.mostarMensagemDeErro("A password deve ter no mínimo 6 caracteres e máximo 45");
                                mostrarPainelDeProcesso(false, painelAlterarPassword);
                                return;
                            }
                            String novaPassword = txtAlterarPasswordNova.getText().trim();
                            if (!PasswordValidator.isPasswordValida(novaPassword)) {
                                notificacaoUtil.mostarMensagemDeErro("A password deve ter no mínimo 6 caracteres e máximo 45");
                                mostrarPainelDeProcesso(false, painelAlterarPassword);
                                return;
                            }
                            String confirmaPassword = txtAlterarPasswordConfirma.getText().trim();
                            if (!PasswordValidator.isPasswordValida(confirmaPassword)) {
                                // A confirmation that fails the validator is reported with the
                                // mismatch message, not the length message.
                                notificacaoUtil.mostarMensagemDeErro("As passwords não combinam");
                                mostrarPainelDeProcesso(false, painelAlterarPassword);
                                return;
                            }
                            if (!PasswordValidator.equals(novaPassword, confirmaPassword)) {
                                notificacaoUtil.mostarMensagemDeErro("As passwords não combinam");
                                mostrarPainelDeProcesso(false, painelAlterarPassword);
                                return;
                            }
                            // The typed old password is hashed and compared with the hash held in
                            // user, so user must have been set with its password before this runs.
                            String passwordCriptografada = criptografarPasswordComMD5(antigaPassword);
                            if (!user.getPassword().equals(passwordCriptografada)) {
                                notificacaoUtil.mostarMensagemDeErro("A password está incorreta");
                                mostrarPainelDeProcesso(false, painelAlterarPassword);
                                return;
                            }
                            // The service receives the new password in plain text; the local user
                            // then stores its hash, so a second change in the same window checks
                            // against the new password.
                            userService.changePassword(novaPassword);
                            user.setPassword(criptografarPasswordComMD5(novaPassword));
                            mostrarPainelDeProcesso(false, painelAlterarPassword);
                            notificacaoUtil.mostarMensagemDeSucesso("Password alterada com sucesso");
                            limparPainelAlteraPassword();
                        } catch (MimoException ex) {
                            mostrarPainelDeProcesso(false, painelAlterarPassword);
                            notificacaoUtil.mostarMensagemDeErro(ex.getMessage());
                        }

                    }
                })
        );
        // One cycle, so the save runs exactly once per click.
        timeline.setCycleCount(1);
        timeline.play();
    }

    private void limparPainelAlteraPassword() {
        txtAlterarPasswordConfirma.setText("");
        txtAlterarPasswordNova.setText("");
        txtAlterarPasswordPasswordAntiga.setText("");
    }

    /**
     * Returns the MD5 digest as lowercase hex; BigInteger(1, ...) treats the bytes as positive and
     * toString(16) drops leading zeros, so a digest whose first byte is 0x0f gives 31 characters
     * instead of 32.
     */
    public String criptografarPasswordComMD5(String input) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the same non-ASCII password can
            // hash differently on machines with different defaults.
            byte[] digest = messageDigest.digest(input.getBytes());
            return new BigInteger(1, digest).toString(16);
        } catch (NoSuchAlgorithmException ex) {
            // Every Java platform must provide MD5, so this branch is not reached in practice.
            return "";
        }
    }

    @FXML
    private void alterarDadosPessoais(ActionEvent event) {
        // Here the whole main pane is disabled, not only the personal data panel.
        mostrarPainelDeProcesso(true, painelPrincipal);
        Timeline timeline = new Timeline(
                new KeyFrame(Duration.millis(TEMPO_DE_PROCESSAMENTO),
                        new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        try {
                            // The name is copied into the local user before the email is checked,
                            // so an empty email rejects the save while the local user already
                            // holds the edited name.
                            String nome = txtDadosPessoaisNome.getText().trim();
                            if (nome.isEmpty()) {
                                notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CONTA.NOME"));
                                mostrarPainelDeProcesso(false, painelPrincipal);
                                return;
                            }
                            user.setName(nome);
                            String email = txtDadosPessoaisEmail.getText().trim();
                            if (email.isEmpty()) {
                                notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CONTA.EMAIL"));
                                mostrarPainelDeProcesso(false, painelPrincipal);
                                return;
                            }
                            // Combo values can be null when nothing is chosen, so they are trimmed
                            // only when present.
                            String provincia = txtDadosPessoaisProvincia.getValue() != null
                                    ? txtDadosPessoaisProvincia.getValue().trim() : null;
                            String municipio = txtDadosPessoaisMunicipio.getValue() != null
                                    ? txtDadosPessoaisMunicipio.getValue().trim() : null;
                            // Only individual accounts save birth date and gender; other types go
                            // straight to the name, province and city updates.
                            if (user.getType().equalsIgnoreCase("individual")) {

                                LocalDate dataActual = LocalDate.now();

                                if (txtDadosPessoaisDataDeNascimento.getValue() != null) {
                                    // Period counts whole years, so a birth date one day short of
                                    // 18 years before today gives getYears() of 17 and is
                                    // rejected, while one exactly 18 years back is accepted.
                                    Period periodo = Period.between(txtDadosPessoaisDataDeNascimento.getValue(), dataActual);
                                    if (periodo.getYears() < 18) {
                                        notificacaoUtil.mostarMensagemDeErro(resourceBundleMensagemDeErro.getString("CONTA.DATA_DE_NASCIMENTO_INVALIDA"));
                                        mostrarPainelDeProcesso(false, painelPrincipal);
                                        return;
                                    }

                                    // java.sql.Date.valueOf turns the picked LocalDate into a Date
                                    // at local midnight of that day.
                                    Date date = java.sql.Date.valueOf(txtDadosPessoaisDataDeNascimento.getValue());
                                    user.setBirthday(date);
                                    userService.updateBirthday(user.getBirthday());
                                }
                                // The saved gender is the visible text of the selected radio
                                // button, read through a cast that needs a selected toggle.
                                user.setGender(((RadioButton) toggleGroupSexo.getSelectedToggle()).getText());
                                userService.updateGender(user.getGender());
                            }
                            // Requires layoutController to have been set through
                            // setLayouController, since it is called without a null check.
                            userService.updateName(nome);
                            layoutController.updateUserData(user);
                            // Province and city are sent only when non-empty; otherwise the stored
                            // values stay unchanged on both the service and the local user.
                            if (provincia != null && !provincia.isEmpty()) {
                                userService.updateProvince(provincia);
                                user.setProvince(provincia);
                            }
                            if (municipio != null && !municipio.isEmpty()) {
                                userService.updateCity(municipio);
                                user.setCity(municipio);
                            }
                            notificacaoUtil.mostarMensagemDeSucesso(resourceBundleMensagemDeSucesso.getString("CONTA.ACTUALIZAR"));
                            // Clears the password fields as well, so neither panel keeps typed
                            // passwords once the window closes.
                            limparPainelAlteraPassword();
                            mostrarPainelDeProcesso(false, painelPrincipal);
                            ((Stage) root.getScene().getWindow()).close();
                        } catch (Exception ex) {
                            // Any exception, including a null service or a missing bundle key, is
                            // printed and shown, and the window stays open.
                            ex.printStackTrace();
                            notificacaoUtil.mostarMensagemDeErro(ex.getMessage());
                        }
                        // Runs after the try block on both the success and the failure path, so
                        // the main pane is always re-enabled; the early returns above already did
                        // this themselves.
                        mostrarPainelDeProcesso(false, painelPrincipal);
                    }
                })
        );
        timeline.setCycleCount(1);
        timeline.play();
    }

    /**
     * Passing true disables the given pane and shows the overlay; false re-enables it and hides
     * the overlay, and the overlay is brought to the front either way.
     */
    private void mostrarPainelDeProcesso(boolean value, Pane painel) {
        painel.setDisable(value);
        painelLoading.toFront();
        painelLoading.setVisible(value);
    }

    /**
     * Fills the province combo in a fixed order; the names must match the lower-case cases in
     * selecionarMunicipio after toLowerCase, including accents.
     */
    private void adicionarProvincias() {
        ObservableList provincias = FXCollections.observableList(Arrays.asList("Bengo",
                "Benguela",
                "Bié",
                "Cabinda",
                "Cuando Cubango",
                "Kwanza Norte",
                "Kwanza Sul",
                "Cunene",
                "Huambo",
                "Huíla",
                "Luanda",
                "Lunda Norte",
                "Lunda Sul",
                "Malange",
                "Moxico",
                "Namibe",
                "Uíge",
                "Zaire"));
        txtDadosPessoaisProvincia.setItems(provincias);
    }

    /**
     * Fixed municipality lists, one per province, handed to the municipality combo by
     * selecionarMunicipio; Arrays.asList makes them fixed-size.
     */
    private List municipioDoBengo = Arrays.asList("Ambriz",
            "Bula Atumba",
            "Dande",
            "Dembos",
            "Nambuangongo",
            "Pango Aluquém");

    private List municipioDeBenguela = Arrays.asList("Balombo",
            "Baía Farta",
            "Benguela",
            "Bocoio",
            "Caimbambo",
            "Catumbela",
            "Chongorói",
            "Cubal",
            "Ganda",
            "Lobito");

    private List municipioDoBie = Arrays.asList("Andulo",
            "Camacupa",
            "Catabola",
            "Chinguar",
            "Chitembo",
            "Cuemba",
            "Cunhinga",
            "Kuito",
            "Nharea");

    private List municipioDeCabinda = Arrays.asList("Belize",
            "Buco-Zau",
            "Cabinda",
            "Cacongo");

    private List municipioDoCuandoCubando = Arrays.asList("Calai",
            "Cuangar",
            "Cuchi",
            "Cuito Cuanavale",
            "Dirico",
            "Longa",
            "Mavinga",
            "Menongue",
            "Nancova",
            "Rivungo");

    private List municipioDoCunene = Arrays.asList("Cahama",
            "Cuanhama",
            "Curoca",
            "Cuvelai",
            "Namacunde",
            "Ombadja");

    private List municipioDoHuambo = Arrays.asList("Bailundo",
            "Catchiungo",
            "Caála",
            "Ekunha",
            "Huambo",
            "Londuimbale",
            "Longonjo",
            "Mungo",
            "Tchicala-Tcholoanga",
            "Tchindjenje",
            "Ucuma");

    private List municipioDaHuila = Arrays.asList("Caconda",
            "Cacula",
            "Caluquembe",
            "Chiange",
            "Chibia",
            "Chicomba",
            "Chipindo",
            "Cuvango",
            "Humpata",
            "Jamba",
            "Lubango",
            "Matala",
            "Quilengues",
            "Quipungo");

    private List municipioDoKwanzaNorte = Arrays.asList("Ambaca",
            "Banga",
            "Bolongongo",
            "Cambambe",
            "Cazengo",
            "Golungo Alto",
            "Gonguembo",
            "Lucala",
            "Quiculungo",
            "Samba Caju");

    private List municipioDoKwanzaSul = Arrays.asList("Amboim",
            "Cassongue",
            "Cela",
            "Conda",
            "Ebo",
            "Libolo",
            "Mussende",
            "Porto Amboim",
            "Quibala",
            "Quilenda",
            "Seles",
            "Sumbe");

    private List municipioDeLuanda = Arrays.asList("Belas",
            "Cacuaco",
            "Cazenga",
            "Ícolo e Bengo",
            "Luanda",
            "Quiçama",
            "Viana");

    private List municipioDoLundaNorte = Arrays.asList("Cambulo",
            "Capenda-Camulemba",
            "Caungula",
            "Chitato",
            "Cuango",
            "Cuílo",
            "Lubalo",
            "Lucapa",
            "Xá-Muteba");

    private List municipioDoLundaSul = Arrays.asList("Cacolo",
            "Dala",
            "Muconda",
            "Saurimo");

    private List municipioDoMalange = Arrays.asList("Cacuso",
            "Calandula",
            "Cambundi-Catembo",
            "Cangandala",
            "Caombo",
            "Cuaba Nzogo",
            "Cunda-Dia-Baze",
            "Luquembo",
            "Malanje",
            "Marimba",
            "Massango",
            "Mucari",
            "Quela",
            "Quirima");

    private List municipioDoMoxico = Arrays.asList("Alto Zambeze",
            "Bundas",
            "Camanongue",
            "Léua",
            "Luau",
            "Luacano",
            "Luchazes",
            "Luena",
            "Lumeje",
            "Moxico");

    private List municipioDoNamibe = Arrays.asList("Bibala",
            "Camucuio",
            "Namibe",
            "Tômbua",
            "Virei");

    private List municipioDoUige = Arrays.asList("Alto Cauale",
            "Ambuíla",
            "Bembe",
            "Buengas",
            "Bungo",
            "Damba",
            "Macocola",
            "Milunga",
            "Mucaba",
            "Negage",
            "Puri",
            "Quimbele",
            "Quitexe",
            "Sanza Pombo",
            "Songo",
            "Uíge",
            "Zombo");

    private List municipioDoZaire = Arrays.asList("Cuimba",
            "M'Banza Kongo",
            "Noqui",
            "N'Zeto",
            "Soyo",
            "Tomboco");

    /**
     * Built with LayoutController.X and LayoutController.Y as they stand when this controller is
     * created, so notifications appear where those coordinates pointed at that moment.
     */
    private NotificacaoUtil notificacaoUtil = new NotificacaoUtil(LayoutController.X, LayoutController.Y);

    /**
     * Told about the saved user after a personal data update; set through setLayouController.
     */
    LayoutController layoutController;

    /**
     * Chooses the municipality list by the province name in lower case, so "Luanda" matches
     * "luanda" and the combo then shows Belas first; a null province throws NullPointerException
     * from toLowerCase, and a name that matches no case leaves the previous list in place.
     */
    private void selecionarMunicipio(String provincia) {
        switch (provincia.toLowerCase()) {
            case "bengo":
                txtDadosPessoaisMunicipio.setItems(FXCollections.observableList(municipioDoBengo));
                break;
            case "benguela":
                txtDadosPessoaisMunicipio.setItems(FXCollections.observableList(municipioDeBenguela));
                break;
            case "bié":
                txtDadosPessoaisMunicipio.setItems(FXCollections.observableList(municipioDoBie));
                break;
            case "cabinda":
                txtDadosPessoaisMunicipio.setItems(FXCollections.observableList(municipioDeCabinda));
                break;
            case "cuando cubango":
                txtDadosPessoaisMunicipio.setItems(FXCollections.observableList(municipioDoCuandoCubando));
                break;
            case "cunene":
                txtDadosPessoaisMunicipio.setItems(FXCollections.observableList(municipioDoCunene));
                break;
            case "huambo":
                txtDadosPessoaisMunicipio.setItems(FXCollections.observableList(municipioDoHuambo));
                break;
            case "huíla":
                txtDadosPessoaisMunicipio.setItems(FXCollections.observableList(municipioDaHuila));
                break;
            case "kwanza norte":
                txtDadosPessoaisMunicipio.setItems(FXCollections.observableList(municipioDoKwanzaNorte));
                break;
            case "kwanza sul":
                txtDadosPessoaisMunicipio.setItems(FXCollections.observableList(municipioDoKwanzaSul));
                break;
            case "luanda":
                txtDadosPessoaisMunicipio.setItems(FXCollections.observableList(municipioDeLuanda));
                break;
            case "lunda norte":
                txtDadosPessoaisMunicipio.setItems(FXCollections.observableList(municipioDoLundaNorte));
                break;
            case "lunda sul":
                txtDadosPessoaisMunicipio.setItems(FXCollections.observableList(municipioDoLundaSul));
                break;
            case "malange":
                txtDadosPessoaisMunicipio.setItems(FXCollections.observableList(municipioDoMalange));
                break;
            case "moxico":
                txtDadosPessoaisMunicipio.setItems(FXCollections.observableList(municipioDoMoxico));
                break;
            case "namibe":
                txtDadosPessoaisMunicipio.setItems(FXCollections.observableList(municipioDoNamibe));
                break;
            case "uíge":
                txtDadosPessoaisMunicipio.setItems(FXCollections.observableList(municipioDoUige));
                break;
            case "zaire":
                txtDadosPessoaisMunicipio.setItems(FXCollections.observableList(municipioDoZaire));
                break;
        }
        // Selects the first entry of whatever list is now in the combo, which replaces any
        // municipality chosen before.
        txtDadosPessoaisMunicipio.getSelectionModel().select(0);
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    /**
     * Called when the province combo fires its action, so the municipality list follows the chosen
     * province.
     */
    @FXML
    private void mostrarMunicipios(ActionEvent event) {
        selecionarMunicipio(txtDadosPessoaisProvincia.getValue());
    }

    void setPassword(String password) {
        this.password = password;
    }

    void setLayouController(LayoutController layoutController) {
        this.layoutController = layoutController;
    }

    /**
     * Filled in initialize; they stay null before FXML loading completes.
     */
    private ResourceBundle resourceBundle;
    private ResourceBundle resourceBundleMensagemDeErro;
    private ResourceBundle resourceBundleMensagemDeSucesso;
}
