package ao.it.mimo.desktop.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import ao.it.mimo.api.service.PlataformaDeTeste;
import ao.it.mimo.desktop.ProgramaTeste;
import ao.it.mimo.desktop.bean.SenderIdBean;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Sender ID screen, jobs I2 (request, pending list) and I1 (list, default followed by Messages). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SenderidControllerTest extends ProgramaTeste {

    private static String telefone;
    private static ComboBox<?> senders;

    @BeforeAll
    static void entrar() throws Exception {
        telefone = entrarComNovaConta("Sara Teste");
        senders = robo.lookup("#comboEnviarSmsSenderId").queryAs(ComboBox.class);
    }

    @Test
    @Order(1)
    void requisitaSenderIdQueFicaPendenteERecusaMotivoVazio() {
        abrirSenderId();
        robo.clickOn("#botaoRequisitar");
        escrever("#txtTituloAdicionaNota", "LOJA");
        robo.clickOn("#botaoEnviarRequisicao");
        avisado(texto("mensagem_erro", "SENDERID.MOTIVO_VAZIO"));

        escrever("#txtConteudoAdicionaNota", "Nome da loja");
        // The pending list is refilled on the FX thread.
        AtomicBoolean foraDoFx = foraDoFx(tabela("#tabelaRequisicoes").itemsProperty());
        robo.clickOn("#botaoEnviarRequisicao");
        avisado(texto("mensagem_sucesso", "SENDERID.REQUISITADO"));
        robo.clickOn("#subMenuRequisicoes");
        String pendente = texto("senderid", "SENDERID.ESTADO_PENDENTE");
        esperar(() -> tabela("#tabelaRequisicoes").getItems().size() == 1
                && robo.lookup(".table-cell").queryAllAs(Labeled.class).stream().anyMatch(c -> visivel(c) && pendente.equals(c.getText())));
        assertEquals("LOJA", tabela("#tabelaRequisicoes").getItems().get(0).getSenderId().getSender());
        assertFalse(foraDoFx.get());
    }

    @Test
    @Order(2)
    void escolherOutroPadraoPreSelecionaEmMensagens() {
        PlataformaDeTeste.aprovarSenderId(telefone, "LOJA");
        abrirSenderId();
        esperar(() -> tabela("#tabelaNotas").getItems().size() == 2 && radio("LOJA") != null);
        // The reload after the choice shows its loading state on the FX thread.
        AtomicBoolean foraDoFx = foraDoFx(robo.lookup("#painelNotas").query().disabledProperty());
        robo.clickOn(radio("LOJA"));

        esperar(() -> "LOJA".equals(senders.getValue()));
        esperar(() -> !robo.lookup("#painelNotas").query().isDisabled());
        assertFalse(foraDoFx.get());
        robo.clickOn("#MENSAGENS");
        esperar(() -> visivel(senders));
        assertEquals("LOJA", senders.getValue());
    }

    /** Waits for the notification with the text, then closes it: it covers the top of the screen. */
    private static void avisado(String texto) {
        esperarNotificacao(texto);
        robo.lookup("#saida").queryAll().stream().filter(ProgramaTeste::visivel).forEach(n -> robo.clickOn(n));
    }

    /** The Sender ID menu rebuilds the screen; waits for its list. */
    private static void abrirSenderId() {
        robo.clickOn("#SENDERID");
        // The screen must also be drawn in the main window (CSS gives the controls their skins), not only attached to it.
        esperar(() -> robo.lookup("#tabelaNotas").tryQuery().isPresent() && tabela("#tabelaNotas").getSkin() != null);
    }

    @SuppressWarnings("unchecked")
    private static TableView<SenderIdBean> tabela(String id) {
        return robo.lookup(id).queryAs(TableView.class);
    }

    /** The default radio button of the sender's row in the list, or null. */
    private static Node radio(String sender) {
        return robo.from(tabela("#tabelaNotas")).lookup(".table-row-cell").queryAll().stream()
                .filter(r -> ((TableRow<?>) r).getItem() instanceof SenderIdBean
                        && sender.equals(((SenderIdBean) ((TableRow<?>) r).getItem()).getSenderId().getSender()))
                .flatMap(r -> robo.from(r).lookup(".radio-button").queryAll().stream())
                .findFirst().orElse(null);
    }

    private static String texto(String bundle, String chave) {
        return ResourceBundle.getBundle("ao.it.mimo.desktop.bundles." + bundle, new Locale("pt")).getString(chave);
    }
}
