package ao.it.mimo.desktop.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ao.it.mimo.api.service.AutheticationService;
import ao.it.mimo.api.service.PlataformaDeTeste;
import ao.it.mimo.api.service.PlatformState;
import ao.it.mimo.api.service.ServiceFactory;
import ao.it.mimo.desktop.ProgramaTeste;

import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDatePicker;

import java.time.Duration;
import java.time.LocalDate;
import java.time.Year;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.FlowPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.util.WaitForAsyncUtils;

/** Main window (M1-M3) and the account window it opens (A1, A2), after one login. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LayoutControllerTest extends ProgramaTeste {

    private static final ResourceBundle ERRO = ResourceBundle.getBundle("ao.it.mimo.desktop.bundles.mensagem_erro", new Locale("pt"));
    private static final ResourceBundle SUCESSO = ResourceBundle.getBundle("ao.it.mimo.desktop.bundles.mensagem_sucesso", new Locale("pt"));

    private static String telefone;

    @BeforeAll
    static void entrar() throws Exception {
        telefone = entrarComNovaConta("Joana Layout");
    }

    private static String texto(String id) {
        return robo.lookup(id).queryAs(Label.class).getText();
    }

    /** Opens the account popup and clicks one of its items. */
    private static void escolherNoPopup(String item) {
        Node imagem = robo.lookup("#imagemConta").query();
        // Without a window manager (xvfb) the main window must hold the X focus, or the
        // auto-hiding popup closes as soon as it opens.
        robo.interact(() -> imagem.getScene().getWindow().requestFocus());
        robo.clickOn(imagem);
        // The popup grows in with an animation: click the item once it has its full size.
        esperar(() -> robo.lookup(item).tryQuery().map(n -> n.localToScreen(n.getBoundsInLocal()).getWidth() >= n.getBoundsInLocal().getWidth() - 0.5).orElse(false));
        robo.clickOn(item);
    }

    private static void abrirConfiguracoes() {
        escolherNoPopup("Configurações");
        esperar(() -> mostrado("#txtDadosPessoaisNome"));
    }

    @SuppressWarnings("unchecked")
    private static JFXComboBox<String> combo(String id) {
        return robo.lookup(id).queryAs(JFXComboBox.class);
    }

    @Test
    @Order(1)
    void cabecalhoMostraNomeECreditosEUmCliqueActualizaOsCreditos() throws Exception {
        assertEquals("Joana Layout", texto("#labelNomeDoUtilizador"));
        assertEquals("0 créditos", texto("#labelCreditosDoUtilizador"));
        assertTrue(texto("#labelCopyright").contains(String.valueOf(Year.now().getValue())));

        // A recharge made elsewhere shows only after a click on the credits.
        PlataformaDeTeste.definirPago(true);
        try {
            String token = new AutheticationService().login(telefone, "segredo1");
            ServiceFactory.createCreditService(token).recharge(String.format("%014d", System.nanoTime() % 100_000_000_000_000L));
        } finally {
            PlataformaDeTeste.definirPago(false);
        }
        assertEquals("0 créditos", texto("#labelCreditosDoUtilizador"));
        robo.clickOn("#labelCreditosDoUtilizador");
        esperar(() -> texto("#labelCreditosDoUtilizador").equals("1000 créditos")
                && robo.lookup("#labelCreditosDoUtilizador").query().isVisible());

        // Holding the stand-in's lock makes the platform as slow as a server that does not
        // answer: the window keeps responding meanwhile and shows the loading image. The other
        // screens' first loads, which still wait for the platform on the FX thread, end first.
        WaitForAsyncUtils.sleep(1, TimeUnit.SECONDS);
        Node carregando = robo.lookup("#imagemLoadingCreditos").query();
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            synchronized (PlatformState.class) {
                robo.clickOn("#labelCreditosDoUtilizador");
                esperar(() -> WaitForAsyncUtils.asyncFx(carregando::isVisible).get(5, TimeUnit.SECONDS));
            }
        });
        esperar(() -> robo.lookup("#labelCreditosDoUtilizador").query().isVisible());
    }

    @Test
    @Order(2)
    void cadaMenuMostraOSeuEcraEMarcaASuaBarra() {
        // The menu buttons' ids are the names LayoutController switches on.
        String[][] menus = {
            {"#SENDERID", "#barraMenuSenderId", "#subMenuRequisicoes"},
            {"#CONTACTOS", "#barraMenuContactos", "#subMenuContactos"},
            {"#CREDITOS", "#barraMenuCreditos", "#subMenuCarregamentos"},
            {"#MENSAGENS", "#barraMenuMensagens", "#subMenuEnviarMensagem"}};
        FlowPane ambiente = robo.lookup("#panelAmbienteDeTrabalho").queryAs(FlowPane.class);
        for (String[] menu : menus) {
            robo.clickOn(menu[0]);
            // A screen is drawn only once CSS has given its controls their skins.
            esperar(() -> ambiente.getChildren().size() == 1 && ambiente.getChildren().get(0).lookup(menu[2]) instanceof Control
                    && ((Control) ambiente.getChildren().get(0).lookup(menu[2])).getSkin() != null);
            for (String[] outro : menus) {
                assertEquals(outro == menu, robo.lookup(outro[1]).query().getStyle().contains("#E75C3A"), outro[1]);
            }
        }
    }

    @Test
    @Order(3)
    void alterarDadosPessoaisEVoltarALerOs() {
        abrirConfiguracoes();
        JFXDatePicker data = robo.lookup("#txtDadosPessoaisDataDeNascimento").queryAs(JFXDatePicker.class);
        escrever("#txtDadosPessoaisNome", "Joana Alterada");

        robo.interact(() -> data.setValue(LocalDate.now().minusYears(17)));
        robo.clickOn("#botaoDadosPessoaisAlterar");
        esperarNotificacao(ERRO.getString("CONTA.DATA_DE_NASCIMENTO_INVALIDA"));

        LocalDate nascimento = LocalDate.of(1990, 5, 17);
        robo.interact(() -> data.setValue(nascimento));
        robo.clickOn("#txtDadosPessoaisSexoFemenino");
        // Every province, Benguela and Cabinda too, selects its own first municipality.
        robo.interact(() -> combo("#txtDadosPessoaisProvincia").setValue("Luanda"));
        robo.interact(() -> combo("#txtDadosPessoaisProvincia").setValue("Benguela"));
        assertEquals("Balombo", combo("#txtDadosPessoaisMunicipio").getValue());
        robo.interact(() -> combo("#txtDadosPessoaisMunicipio").setValue("Lobito"));
        robo.clickOn("#botaoDadosPessoaisAlterar");
        esperarNotificacao(SUCESSO.getString("CONTA.ACTUALIZAR"));
        esperar(() -> !mostrado("#txtDadosPessoaisNome"));
        esperar(() -> texto("#labelNomeDoUtilizador").equals("Joana Alterada"));

        abrirConfiguracoes();
        assertEquals("Joana Alterada", robo.lookup("#txtDadosPessoaisNome").queryAs(TextInputControl.class).getText());
        assertEquals(nascimento, data.getValue());
        assertTrue(robo.lookup("#txtDadosPessoaisSexoFemenino").queryAs(RadioButton.class).isSelected());
        assertEquals("Benguela", combo("#txtDadosPessoaisProvincia").getValue());
        assertEquals("Lobito", combo("#txtDadosPessoaisMunicipio").getValue());
        robo.clickOn("#botaoDadosPessoaisSair");
    }

    @Test
    @Order(4)
    void alterarAPasswordSoComAPasswordActual() {
        abrirConfiguracoes();
        robo.clickOn("#menuAlterarPassword");
        escrever("#txtAlterarPasswordPasswordAntiga", "errada99");
        escrever("#txtAlterarPasswordNova", "novaSenha1");
        escrever("#txtAlterarPasswordConfirma", "novaSenha1");
        robo.clickOn("#botaoAlterarPasswordlterar");
        esperarNotificacao("A password está incorreta");

        escrever("#txtAlterarPasswordPasswordAntiga", "segredo1");
        robo.clickOn("#botaoAlterarPasswordlterar");
        esperarNotificacao("Password alterada com sucesso");

        // A second change in the same window open is checked against the password just set.
        escrever("#txtAlterarPasswordPasswordAntiga", "segredo1");
        escrever("#txtAlterarPasswordNova", "novaSenha2");
        escrever("#txtAlterarPasswordConfirma", "novaSenha2");
        robo.clickOn("#botaoAlterarPasswordlterar");
        esperarNotificacao("A password está incorreta");
        escrever("#txtAlterarPasswordPasswordAntiga", "novaSenha1");
        robo.clickOn("#botaoAlterarPasswordlterar");
        esperarNotificacao("Password alterada com sucesso");
        robo.clickOn("#botaoAlterarPasswordSair");
    }

    @Test
    @Order(5)
    void terminarSessaoVoltaAoLoginComOTelefoneEEntraComANovaPassword() {
        escolherNoPopup("Terminar sessão");
        esperar(() -> mostrado("#txtLoginTelefone"));
        // The platform gives the phone back as 244 plus the nine digits.
        String preenchido = robo.lookup("#txtLoginTelefone").queryAs(TextInputControl.class).getText();
        assertEquals("244" + telefone, preenchido);
        assertFalse(robo.lookup("#panelAmbienteDeTrabalho").tryQuery().isPresent());

        entrar(preenchido, "novaSenha2");
        assertEquals("Joana Alterada", texto("#labelNomeDoUtilizador"));
    }
}
