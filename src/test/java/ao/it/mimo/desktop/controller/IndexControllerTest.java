/*
 * Drives the login window with the TestFX robot, in a fixed order, through registration, code
 * resend, a duplicate-phone registration, password recovery, a switch to English and a final
 * login. Each test uses a fresh phone number from novoTelefone, and the one-time codes are read
 * back from the captured SMS output through ultimoCodigo and sms. State carries between tests: the
 * window stays open, @BeforeEach brings it back to the login panel, and test 6 expects the English
 * text that test 5 left in place. Server-side results are checked with a separate
 * AutheticationService login rather than through the window.
 */
package ao.it.mimo.desktop.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ao.it.mimo.api.service.AutheticationService;
import ao.it.mimo.desktop.ProgramaTeste;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.util.WaitForAsyncUtils;

/** Login window, jobs L1 to L5. The login (L1) runs last, since it closes this window. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IndexControllerTest extends ProgramaTeste {

    /** Each test starts on the login panel: the back button returns there. */
    @BeforeEach
    void voltarAoPainelDeAutenticacao() {
        // A notification left by the previous test may hold the focus, so the window is focused
        // before the back button is checked and clicked.
        focarJanela();
        // On the login panel itself the back button is hidden, so the click is skipped there.
        if (no("#botaoVoltar").isVisible()) {
            robo.clickOn("#botaoVoltar");
        }
    }

    @Test
    @Order(1)
    void registaContaComOCodigoEnviadoPorSms() throws Exception {
        String telefone = novoTelefone();
        pedirRegisto(telefone);
        // Both conditions are needed: the panel shows before the SMS with the code has necessarily
        // been written to the output.
        esperar(() -> mostrado("#painelConclusaoDoRegisto") && ultimoCodigo(telefone) != null);
        escreverNoLogin("#txtRegistarCodigoOtp", ultimoCodigo(telefone));
        robo.clickOn("#botaoConcluirRegisto");
        esperarNotificacao(texto("mensagem_sucesso", "pt", "CONTA.CRIADA_COM_SUCESSO"));
        assertTrue(visivel(no("#painelAutenticacao")));
        // A login made outside the window proves the account exists with the password typed at
        // registration.
        assertNotNull(new AutheticationService().login(telefone, "segredo1"));
    }

    @Test
    @Order(2)
    void reenviaOCodigoDeConfirmacao() {
        String telefone = novoTelefone();
        pedirRegisto(telefone);
        esperar(() -> mostrado("#painelConclusaoDoRegisto") && ultimoCodigo(telefone) != null);
        // The count is taken after the first code has arrived, so the assertion at the end expects
        // exactly one more SMS, for example 1 before and 2 after.
        int enviados = sms(telefone);
        robo.clickOn("#botaoRenviarCodigo");
        // The bundle text holds the placeholder xxx, which the window replaces with the phone
        // number.
        esperarNotificacao(texto("index", "pt", "CONTA.INFORMACAO_REENVIAR_CODIGO_CONFIRMACAO").replace("xxx", telefone));
        assertEquals(enviados + 1, sms(telefone));
    }

    @Test
    @Order(3)
    void registoComTelefoneJaUsadoMostraOTelefone() throws Exception {
        String telefone = novoTelefone();
        // The account already exists, so registering the same phone again must produce the error
        // that names it.
        criarConta(telefone, "Rui Teste", "segredo1");
        pedirRegisto(telefone);
        esperarNotificacao(texto("mensagem_erro", "pt", "CONTA.EXISTENTE").replace("xxx", telefone));
    }

    @Test
    @Order(4)
    void recuperaAPasswordComOCodigoEnviadoPorSms() throws Exception {
        String telefone = novoTelefone();
        criarConta(telefone, "Rita Teste", "segredo1");
        // Counting first lets the wait below detect an SMS sent after the recovery request, so
        // ultimoCodigo reads the recovery code.
        int enviados = sms(telefone);
        robo.clickOn("#linkRecuperarPassword");
        assertTrue(visivel(no("#painelEnvioDeCodigoDeRecuperacao")));
        escreverNoLogin("#txtRecuperarPasswordTelefone", telefone);
        robo.clickOn("#botaoEnviarCodigoDeRecuperacao");
        esperar(() -> visivel(no("#painelAlteracaoDaPassword")) && sms(telefone) > enviados);
        escreverNoLogin("#txtAlterarPasswordCodigoDeRecuperacao", ultimoCodigo(telefone));
        escreverNoLogin("#txtAlterarPasswordNovaPassword", "novasenha2");
        escreverNoLogin("#txtAlterarPasswordConfirmaPassword", "novasenha2");
        robo.clickOn("#botaoAlteraPassword");
        esperarNotificacao(texto("mensagem_sucesso", "pt", "CONTA.PASSWORD"));
        assertTrue(visivel(no("#painelAutenticacao")));
        // Only the new password is tried, and a null token from the service fails the test.
        assertNotNull(new AutheticationService().login(telefone, "novasenha2"));
    }

    @Test
    @Order(5)
    void mudaParaInglesERecarregaAJanela() {
        focarJanela();
        robo.clickOn("#imagemDaLinguaSelecionada");
        // The menu item is found by its Portuguese label, since the window is still in Portuguese
        // at this point.
        robo.clickOn("Inglês");
        // The reload is proven when the button's text equals the English bundle value for the same
        // key.
        esperar(() -> texto("index", "en", "LOGIN.ENTRAR").equals(((Labeled) no("#botaoEntrar")).getText()));
    }

    @Test
    @Order(6)
    void entraEAbreAJanelaPrincipal() throws Exception {
        String telefone = novoTelefone();
        criarConta(telefone, "Luis Teste", "segredo1");
        // A short password, twice 3 s apart: the second notice outlives the first one's 5 s fade.
        // The window is in English since the test before.
        escreverNoLogin("#txtLoginTelefone", telefone);
        escreverNoLogin("#txtLoginPassword", "curta");
        robo.clickOn("#botaoEntrar");
        String invalidos = texto("mensagem_erro", "en", "AUTENTICACAO.DADOS_INVALIDOS");
        esperarNotificacao(invalidos);
        WaitForAsyncUtils.sleep(3, TimeUnit.SECONDS);
        robo.clickOn("#botaoEntrar");
        WaitForAsyncUtils.sleep(3, TimeUnit.SECONDS);
        // The first notice appears at about 0 s and fades by 5 s, and this check runs at about 6
        // s, so a match can only come from the second click at 3 s.
        esperarNotificacao(invalidos);

        focarJanela();
        entrar(telefone, "segredo1");
        // The login window has closed once no button with this id is left in any window.
        esperar(() -> robo.lookup("#botaoEntrar").tryQuery().isEmpty());
        // After a successful login, user.txt in the working directory holds exactly the phone
        // number.
        assertEquals(telefone, Files.readString(Path.of("user.txt")));
    }

    /** Opens the register panel, fills it in, ticks the terms (which enable the button) and sends it. */
    private static void pedirRegisto(String telefone) {
        robo.clickOn("#linkCriarConta");
        escreverNoLogin("#txtRegistarNome", "Ana Teste");
        escreverNoLogin("#txtRegistarTelefone", telefone);
        escreverNoLogin("#txtRegistarEmail", "ana@mimo.ao");
        escreverNoLogin("#txtRegistarNovaPassword", "segredo1");
        escreverNoLogin("#txtRegistarConfirmaPassword", "segredo1");
        CheckBox termos = (CheckBox) no("#checkBoxTermosEPoliticaDeUtilizacao");
        // The box is unticked first, so the disabled-button check below holds whatever state an
        // earlier test left it in.
        if (termos.isSelected()) {
            robo.clickOn(termos);
        }
        assertTrue(no("#botaoCriaConta").isDisabled());
        // Ticking the terms enables the create button, which is clicked next.
        robo.clickOn(termos);
        robo.clickOn("#botaoCriaConta");
    }

    /** A notification takes the keyboard focus when shown; give it back to the login window, then type. */
    private static void escreverNoLogin(String id, String texto) {
        focarJanela();
        escrever(id, texto);
    }

    private static void focarJanela() {
        // The focus request runs on the FX thread through interact, and uses whichever window
        // holds the login button.
        robo.interact(() -> no("#botaoEntrar").getScene().getWindow().requestFocus());
    }

    private static Node no(String id) {
        return robo.lookup(id).query();
    }

    private static int sms(String telefone) {
        // The trailing space in the pattern stops a longer number that begins with these digits
        // from being counted, and each find over the whole output counts one SMS.
        Matcher m = Pattern.compile("SMS to 244" + telefone + " ").matcher(saida());
        int n = 0;
        while (m.find()) {
            n++;
        }
        return n;
    }

    private static String texto(String bundle, String lingua, String chave) {
        // Only the language is given, so the bundle chosen is the pt or en variant with no
        // country.
        return ResourceBundle.getBundle("ao.it.mimo.desktop.bundles." + bundle, new Locale(lingua)).getString(chave);
    }
}
