/*
 * Drives the credits screen through recharge, instructions, transfer and history for one account
 * that logs in once. The tests share its balance in order: the first recharge brings 0 to 1000,
 * the transfer takes 100 from that, and the history test adds 20 recharges on top. Paid billing is
 * switched on through PlataformaDeTeste only around the recharges meant to succeed and is always
 * switched off again in a finally. Every notification is closed after it is checked, since it
 * covers the top of the screen.
 */
package ao.it.mimo.desktop.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ao.it.mimo.api.service.AutheticationService;
import ao.it.mimo.api.service.CreditService;
import ao.it.mimo.api.service.PlataformaDeTeste;
import ao.it.mimo.api.service.ServiceFactory;
import ao.it.mimo.desktop.ProgramaTeste;

import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import java.util.ResourceBundle;

import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Credits screen, jobs R1 to R4, in this order: the recharge pays for the transfer. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CreditosControllerTest extends ProgramaTeste {

    /**
     * A Random of this class's own, used only for voucher codes.
     */
    private static final Random aleatorio = new Random();
    /**
     * Phone of the logged-in account, used in the SMS the recipient gets and in the history login.
     */
    private static String telefone;
    private static String destinatario;

    @BeforeAll
    static void entrar() throws Exception {
        // The recipient account is made first, so the transfer has a registered number to reach.
        destinatario = novoTelefone();
        criarConta(destinatario, "Beto Destino", "segredo1");
        telefone = entrarComNovaConta("Ana Teste");
        robo.clickOn("#CREDITOS");
        // The screen must also be drawn in the main window (CSS gives the controls their skins), not only attached to it.
        esperar(() -> robo.lookup("#txtCarregamentosCodigo").queryAs(Control.class).getSkin() != null);
    }

    @Test
    @Order(1)
    void recargaRecusadaPorNaoPagaEAceiteQuandoPaga() {
        escrever("#txtCarregamentosCodigo", codigo());
        robo.clickOn("#botaoCarregamentosProcessa");
        // With billing unpaid, the code is refused with the invalid recharge error.
        avisado(texto("mensagem_erro", "CREDITO.CODIGO_DE_RECARGA_INVALIDO"));
        // The trailing space keeps a larger number that starts with 0 from passing.
        assertTrue(creditos().startsWith("0 "));

        PlataformaDeTeste.definirPago(true);
        try {
            escrever("#txtCarregamentosCodigo", codigo());
            robo.clickOn("#botaoCarregamentosProcessa");
            avisado(texto("mensagem_sucesso", "CREDITO.CARREGAMENTO"));
        } finally {
            // Restored even when the wait fails, so later tests and classes start unpaid.
            PlataformaDeTeste.definirPago(false);
        }
        // One accepted recharge takes the balance from 0 to 1000.
        assertTrue(creditos().startsWith("1000 "));
    }

    @Test
    @Order(2)
    void instrucoesPassoAPasso() {
        robo.clickOn("#linkComoCarregar");
        esperar(() -> robo.lookup("#imagemViewInstrucoesDeCarregamento").tryQuery().isPresent());
        ImageView imagem = robo.lookup("#imagemViewInstrucoesDeCarregamento").queryAs(ImageView.class);
        Image primeira = imagem.getImage();
        // Previous is disabled on the first step.
        assertTrue(no("#botaoPrevious").isDisabled());
        // Four clicks from the first step reach the last one, where Next is disabled.
        for (int passo = 0; passo < 4; passo++) {
            robo.clickOn("#botaoNext");
        }
        assertTrue(no("#botaoNext").isDisabled());
        assertFalse(no("#botaoPrevious").isDisabled());
        Image ultima = imagem.getImage();
        // Compared by identity: the last step shows another Image object than the first.
        assertNotSame(primeira, ultima);
        robo.clickOn("#botaoPrevious");
        assertFalse(no("#botaoNext").isDisabled());
        assertNotSame(ultima, imagem.getImage());
        robo.clickOn("#botaoFecharInstrucoes");
        // Closing hides the instructions window.
        esperar(() -> !imagem.getScene().getWindow().isShowing());
    }

    @Test
    @Order(3)
    void transfereComAvisoERecusaTelefoneDesconhecido() throws Exception {
        robo.clickOn("#subMenuTransferencias");
        String desconhecido = novoTelefone();
        escrever("#txtTransferenciaUtilizador", desconhecido);
        escrever("#txtTransferenciaQuantidade", "100");
        robo.clickOn("#botaoCarregamentosProcessa1");
        // XX in the error text is replaced by the unknown phone.
        avisado(texto("mensagem_erro", "CREDITO.UTILIZADOR_INEXISTENTE").replace("XX", desconhecido));

        escrever("#txtTransferenciaUtilizador", destinatario);
        // Clicked before the second attempt; the SMS to the recipient is then awaited below.
        robo.clickOn("#comboTransferenciaNoficacao");
        robo.clickOn("#botaoCarregamentosProcessa1");
        // The success text takes the amount for XX and the recipient's number with 244 in front
        // for YY.
        avisado(texto("mensagem_sucesso", "CREDITO.TRANSFERENCIA").replace("XX", "100").replace("YY", "244" + destinatario));
        // 1000 less the 100 sent leaves 900.
        assertTrue(creditos().startsWith("900 "));
        String token = new AutheticationService().login(destinatario, "segredo1");
        // The recipient's balance, read in a session of its own, shows the 100 received.
        assertEquals("100", ServiceFactory.createCreditService(token).getCredits());
        // The captured output is read byte by byte, so only the ASCII parts of the notice are compared.
        String[] aviso = texto("mensagem_sucesso", "CREDITO.MENSAGEM_NOTIFICACAO").replace("XX", "100").replace("YY", "244" + telefone).split("[^\\x00-\\x7F]+");
        // Matches a line starting with the SMS prefix for the recipient that holds every ASCII
        // fragment of the notice.
        esperar(() -> saida().lines().anyMatch(sms -> sms.startsWith("SMS to 244" + destinatario + " from MIMO: ")
                && Arrays.stream(aviso).allMatch(sms::contains)));
    }

    @Test
    @Order(4)
    void historicoPaginaAPagina() throws Exception {
        // 20 more recharges make 22 operations: two pages of 20.
        CreditService creditos = ServiceFactory.createCreditService(new AutheticationService().login(telefone, "segredo1"));
        PlataformaDeTeste.definirPago(true);
        try {
            for (int i = 0; i < 20; i++) {
                creditos.recharge(codigo());
            }
        } finally {
            // Switched off again whatever happens in the loop.
            PlataformaDeTeste.definirPago(false);
        }
        TableView<?> tabela = robo.lookup("#tabelaHistorico").queryAs(TableView.class);
        Labeled paginacao = robo.lookup("#labelPaginacaoHistorico").queryAs(Labeled.class);
        String pagina = texto("credito", "LABEL.INFO_PAGINACAO");

        robo.clickOn("#subMenuHistorico");
        // The first page holds 20 items.
        esperar(() -> paginacao.getText().equals(pagina.replace("0.", "2.").replace(" 0", " 1").replace("_0", " 20")));
        assertEquals(20, tabela.getItems().size());
        // Previous is disabled on the first page.
        assertTrue(no("#botaoPaginaAnteriorHistorico").isDisabled());

        robo.clickOn("#botaoProximaPaginaHistorico");
        // The second page holds the other 2 of the 22 operations.
        esperar(() -> paginacao.getText().equals(pagina.replace("0.", "2.").replace(" 0", " 2").replace("_0", " 2")));
        // The last page button is disabled on the last page.
        assertTrue(no("#botaoUltimaPaginaHistorico").isDisabled());
        String enviada = texto("credito", "COLUNA_OPERACAO.TRANSFER_SENT");
        // The transfer sent is among this page's cells, named by the credito bundle's label for
        // it.
        assertTrue(robo.from(tabela).lookup(".table-cell").queryAllAs(Labeled.class).stream().anyMatch(c -> enviada.equals(c.getText())));

        robo.clickOn("#botaoPrimeiraPaginaHistorico");
        // The first page button goes back to page one and its 20 items.
        esperar(() -> paginacao.getText().equals(pagina.replace("0.", "2.").replace(" 0", " 1").replace("_0", " 20")));
    }

    /** Waits for the notification with the text, then closes it: it covers the top of the screen. */
    private static void avisado(String texto) {
        esperarNotificacao(texto);
        // Clicks each visible #saida node, which closes its notification.
        robo.lookup("#saida").queryAll().stream().filter(ProgramaTeste::visivel).forEach(n -> robo.clickOn(n));
    }

    /** The header's credits label. */
    private static String creditos() {
        return robo.lookup("#labelCreditosDoUtilizador").queryAs(Labeled.class).getText();
    }

    /** A 14-digit voucher code not used before. */
    private static String codigo() {
        // Two zero-padded 7-digit random numbers, so 42 and 1234567 give "00000421234567".
        return String.format("%07d%07d", aleatorio.nextInt(10_000_000), aleatorio.nextInt(10_000_000));
    }

    private static Node no(String id) {
        return robo.lookup(id).query();
    }

    private static String texto(String bundle, String chave) {
        return ResourceBundle.getBundle("ao.it.mimo.desktop.bundles." + bundle, new Locale("pt")).getString(chave);
    }
}
