/*
 * Tests the messages screen against a real account prepared through the API services, then drives
 * the compose panel, the sent-messages list and the notes panel with the TestFX robot. The tests
 * run in a fixed order and share state: messages sent in tests 4 and 5 appear in the list in test
 * 7, and that list is then read in tests 8 and 9. The static service clients check the server
 * after each UI action. Recipient chips, table rows and counters are read straight from the scene
 * graph by the helpers at the end. Notifications are closed with notificado, so they neither cover
 * a later click nor take the keystrokes that follow.
 */
package ao.it.mimo.desktop.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ao.it.mimo.api.domain.Contact;
import ao.it.mimo.api.domain.Group;
import ao.it.mimo.api.domain.Message;
import ao.it.mimo.api.domain.Note;
import ao.it.mimo.api.service.AutheticationService;
import ao.it.mimo.api.service.ContactService;
import ao.it.mimo.api.service.CreditService;
import ao.it.mimo.api.service.MessageService;
import ao.it.mimo.api.service.NoteService;
import ao.it.mimo.api.service.PlataformaDeTeste;
import ao.it.mimo.api.service.ServiceFactory;
import ao.it.mimo.desktop.ProgramaTeste;
import ao.it.mimo.desktop.components.PainelDestinatario;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.animation.PauseTransition;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Pane;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Messages screen, jobs S1 to S10, with one account that has a contact, a group of two and one of 10000. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MensagensControllerTest extends ProgramaTeste {

    /**
     * The service clients share the login token from setup, so they see the same account as the
     * window.
     */
    private static ContactService contactos;
    private static CreditService creditos;
    private static MessageService mensagens;
    private static NoteService notas;

    /**
     * Everything the screen needs is created through the services before the window login, so the
     * first background load already finds it.
     */
    @BeforeAll
    static void entrarComContactosEGrupos() throws Exception {
        String telefone = novoTelefone();
        criarConta(telefone, "Marta Teste", "segredo1");
        String token = new AutheticationService().login(telefone, "segredo1");
        contactos = ServiceFactory.createContactService(token);
        contactos.add(new Contact("Ana Contacto", "244", "923000001", null));
        Group vendas = new Group("Vendas");
        vendas.addContact(new Contact("Bruno", "244", "923000002", null));
        vendas.addContact(new Contact("Carla", "244", "923000003", null));
        ServiceFactory.createGroupService(token).add(vendas);
        Group grande = new Group("Grande");
        // Each number is 93 followed by seven zero-padded digits, for example i = 5 gives
        // 930000005.
        grandes().forEach(numero -> grande.addContact(new Contact("C" + numero, "244", numero, null)));
        ServiceFactory.createGroupService(token).add(grande);
        creditos = ServiceFactory.createCreditService(token);
        mensagens = ServiceFactory.createMessageService(token);
        notas = ServiceFactory.createNoteService(token);
        entrar(telefone, "segredo1");
        // The compose field exists once the main window has opened on the messages screen.
        esperar(() -> robo.lookup("#txtEnviarSmsConteudo").tryQuery().isPresent());
    }

    /** The stand-in's data file keeps every account, and 10000 more contacts would slow each later save. */
    @AfterAll
    static void apagarOsContactosDoGrupoGrande() throws Exception {
        // The same 10000 numbers are rebuilt and deleted in one call.
        contactos.delete(grandes());
    }

    private static List<String> grandes() {
        return IntStream.range(0, 10000).mapToObj(i -> String.format("93%07d", i)).collect(Collectors.toList());
    }

    @Test
    @Order(1)
    void contaCaracteresEPartesComATeclaQueAcabouDeSerEscrita() {
        escrever("#txtEnviarSmsConteudo", "Ola");
        // Three plain characters leave 1530 - 3 = 1527, within one part.
        assertEquals("1527", texto("#labelEnviarSmsCaracteresRestantes"));
        assertEquals("1", texto("#labelEnviarSmsParte"));
        // "á" is outside the plain set: the limit drops to 670.
        robo.write("á");
        // With four characters and the lower limit, 670 - 4 = 666.
        assertEquals("666", texto("#labelEnviarSmsCaracteresRestantes"));
    }

    @Test
    @Order(2)
    void adicionaERemoveDestinatarios() {
        // From the dialog: a contact (waits until the background load has filled both tables).
        robo.clickOn("#botaoAbreContactosGrupos");
        esperar(() -> !((TableView<?>) no("#tabelaContactos")).getItems().isEmpty()
                && !((TableView<?>) no("#tabelaGrupos")).getItems().isEmpty());
        // The contact is clicked by its name text in the dialog's table.
        robo.clickOn("Ana Contacto");
        robo.clickOn("#botaoAdicionaContactosOuGrupos");
        esperar(() -> destinatarios().contains("Ana Contacto"));

        // Typed: +244 and 00244 are sent as 244 and nine digits; a group is added under its own name, once.
        adicionar("+244923000011");
        adicionar("00244923000012");
        // Both spellings resolve to the group Vendas, so the second adds nothing.
        adicionar("VENDAS");
        adicionar("vendas");
        // Chips are listed newest first, and a group shows as its name with its member count in
        // brackets.
        assertEquals(List.of("Vendas[2]", "244923000012", "244923000011", "Ana Contacto"), destinatarios());
        // The label counts chips, not people: four chips give 4, although Vendas alone holds two
        // numbers.
        assertEquals("4 " + texto("mensagem", "LABEL.QUANTIDADE_DESTINATARIOS"), texto("#labelQuantidadeDeDestinatarios"));

        // The x on a chip removes that one; the label removes all.
        robo.clickOn(((Pane) chip("244923000012").getChildren().get(0)).getChildren().get(1));
        assertEquals(List.of("Vendas[2]", "244923000011", "Ana Contacto"), destinatarios());
        robo.clickOn("#botaoExcluiTodosDestinatarios");
        assertTrue(destinatarios().isEmpty());
        assertFalse(no("#botaoExcluiTodosDestinatarios").isVisible());

        // A group of 10000 fills the cap, so one more phone is refused; "remove all" empties the count.
        adicionar("Grande");
        // The group already fills the cap of 10000, so this phone is refused and no chip is added.
        adicionar("923000013");
        assertEquals(List.of("Grande[10000]"), destinatarios());
        robo.clickOn("#botaoExcluiTodosDestinatarios");
        // Adding the group again succeeds only if removing all chips set the count back to zero.
        adicionar("Grande");
        assertEquals(List.of("Grande[10000]"), destinatarios());
        robo.clickOn("#botaoExcluiTodosDestinatarios");
    }

    @Test
    @Order(3)
    void importaDestinatariosDaColunaADeUmExcel(@TempDir Path pasta) throws Exception {
        File excel = pasta.resolve("destinatarios.xlsx").toFile();
        try (XSSFWorkbook livro = new XSSFWorkbook(); FileOutputStream saida = new FileOutputStream(excel)) {
            XSSFSheet folha = livro.createSheet();
            // The numeric cell becomes 244923000021, the +244 text becomes 244923000022, and the
            // third row, holding no number, is skipped.
            folha.createRow(0).createCell(0).setCellValue(923000021);
            folha.createRow(1).createCell(0).setCellValue("+244923000022");
            folha.createRow(2).createCell(0).setCellValue("texto qualquer");
            livro.write(saida);
        }
        // The panel is enabled again on the FX thread, after the queued adds.
        AtomicBoolean foraDoFx = foraDoFx(no("#painelEnviarMensagens").disabledProperty());
        importarExcel(excel);
        esperar(() -> destinatarios().size() == 2 && !no("#painelEnviarMensagens").isDisabled());
        // The flag taken before the import is still false when the import ends.
        assertFalse(foraDoFx.get());
        // The second row was added last, so it is listed first.
        assertEquals(List.of("244923000022", "244923000021"), destinatarios());
        robo.clickOn("#botaoExcluiTodosDestinatarios");
    }

    @Test
    @Order(4)
    void enviaJaSoComSaldoEDescontaOsCreditos() throws Exception {
        // The sender list starts on MIMO, the sender used in the output checked below.
        assertEquals("MIMO", ((ComboBox<?>) no("#comboEnviarSmsSenderId")).getValue());
        adicionar("923000031");
        escrever("#txtEnviarSmsConteudo", "Primeira mensagem");
        robo.clickOn("#botaoEnviarSms");
        // The new account has no credits yet, so the first send is refused.
        notificado("insufficient balance");

        PlataformaDeTeste.definirPago(true);
        // The voucher is 14 digits, zero-padded from a random value below 10^14, for example 42
        // gives 00000000000042.
        creditos.recharge(String.format("%014d", ThreadLocalRandom.current().nextLong(100_000_000_000_000L)));
        PlataformaDeTeste.definirPago(false);
        // The balance is read after the recharge, so the check below sees exactly the one credit
        // this send costs.
        long antes = Long.parseLong(creditos.getCredits());
        robo.clickOn("#botaoEnviarSms");
        notificado(texto("mensagem_sucesso", "MENSAGENS.ENVIADA"));
        assertTrue(saida().contains("SMS to 244923000031 from MIMO: Primeira mensagem"));
        assertEquals(antes - 1, Long.parseLong(creditos.getCredits()));
        assertTrue(destinatarios().isEmpty());
        // After the send the content is empty, so the counter is back at its full 1530.
        assertEquals("1530", texto("#labelEnviarSmsCaracteresRestantes"));
    }

    @Test
    @Order(5)
    void agendaParaUmDiaDaSemanaSeguinte() throws Exception {
        DatePicker data = (DatePicker) no("#txtEnviarSmsData");
        // Offsets -1, 0, 6 and 7 give disabled, enabled, enabled, disabled: yesterday and seven
        // days ahead are refused, today up to six days ahead are allowed.
        assertEquals(List.of(true, false, false, true), List.of(-1, 0, 6, 7).stream().map(dias -> {
            // A new cell from the picker's own factory runs the same disable rule as the popup
            // calendar.
            DateCell celula = data.getDayCellFactory().call(data);
            celula.updateItem(LocalDate.now().plusDays(dias), false);
            return celula.isDisabled();
        }).collect(Collectors.toList()));

        adicionar("923000041");
        escrever("#txtEnviarSmsConteudo", "Mensagem agendada");
        // The scheduling toggle is switched on, so a null date must bring the date error.
        robo.clickOn("#botaoEnviarSmsAgendamento");
        robo.interact(() -> data.setValue(null));
        robo.clickOn("#botaoEnviarSms");
        notificado(texto("mensagem_erro", "MENSAGENS.DATA"));

        // A time already past is refused; the next send without scheduling goes out now.
        robo.interact(() -> {
            data.setValue(LocalDate.now());
            // Midnight today has already passed, so scheduling for it is refused.
            hora().setValue(LocalTime.MIDNIGHT);
        });
        robo.clickOn("#botaoEnviarSms");
        notificado(texto("mensagem_erro", "MENSAGENS.AGENDAMENTO_FALHA"));
        // The toggle is switched off, so the same content goes out at once.
        robo.clickOn("#botaoEnviarSmsAgendamento");
        robo.clickOn("#botaoEnviarSms");
        notificado(texto("mensagem_sucesso", "MENSAGENS.ENVIADA"));

        // The previous send cleared the recipients, so the number is added again.
        adicionar("923000041");
        escrever("#txtEnviarSmsConteudo", "Mensagem de amanha");
        robo.clickOn("#botaoEnviarSmsAgendamento");
        robo.interact(() -> {
            data.setValue(LocalDate.now().plusDays(1));
            hora().setValue(LocalTime.of(10, 0));
        });
        robo.clickOn("#botaoEnviarSms");
        notificado(texto("mensagem_sucesso", "MENSAGENS.AGENDADA"));
        // A page of one item returns the newest message, which the assertions expect to be the one
        // just scheduled.
        Message agendada = mensagens.findAll(1L, 0L).getContent().get(0);
        assertEquals("Mensagem de amanha", agendada.getText());
        // A scheduled message has not been delivered yet, so its recipient stays Pendente.
        assertEquals("Pendente", agendada.getRecipients().get(0).getStatus());
    }

    @Test
    @Order(6)
    void colocaUmaNotaNaMensagem() throws Exception {
        notas.add(new Note("Promo", "Desconto de dez"));
        robo.rightClickOn("#txtEnviarSmsConteudo");
        // The context-menu item is found by its bundle label, so the text matches the window's
        // language.
        robo.clickOn(texto("mensagem", "POPUP.CARREGA_NOTAS"));
        robo.clickOn("Desconto de dez");
        robo.clickOn("#botaoOk");
        assertEquals("Desconto de dez", ((TextInputControl) no("#txtEnviarSmsConteudo")).getText());
        // The 15 characters of the note leave 1530 - 15 = 1515.
        assertEquals("1515", texto("#labelEnviarSmsCaracteresRestantes"));
    }

    @Test
    @Order(7)
    void listaPorPaginasPesquisaENaoExcluiOQueJaNaoSeVe() throws Exception {
        // Seven messages are sent through the service, not the window, so the list needs a reload
        // to show them.
        for (int i = 1; i <= 7; i++) {
            mensagens.send("MIMO", "Lote " + i, Set.of("923000051"));
        }
        robo.clickOn("#subMenuMensagensEnviadas");
        pesquisar("");
        // The ten messages split into 7 rows on page 1 and 3 on page 2, and each label's Total
        // counts that page.
        esperar(() -> texto("#labelPaginacaoMensagem").equals("Página 1 de 2. Total: 7"));

        // Ticked on page 1 and no longer seen on page 2: nothing is left to delete.
        robo.clickOn(linha("#tabelaMensagens", "Lote 7"));
        assertFalse(no("#botaoExcluiMensagens").isDisabled());
        robo.clickOn("#botaoProximaPagina");
        esperar(() -> texto("#labelPaginacaoMensagem").equals("Página 2 de 2. Total: 3"));
        assertTrue(no("#botaoExcluiMensagens").isDisabled());

        // Ticked, then the menu switched (which empties the ticked set): Delete says so and the panel stays usable.
        robo.clickOn(linha("#tabelaMensagens", "Primeira mensagem"));
        robo.clickOn("#subMenuEnviarMensagem");
        robo.clickOn("#subMenuMensagensEnviadas");
        robo.clickOn("#botaoExcluiMensagens");
        notificado(texto("mensagem_erro", "MENSAGENS.SELECCIONE"));
        esperar(() -> !no("#painelMensagensEnviadas").isDisabled());
        // Nothing was deleted: 1 message from test 4, plus 2 from test 5, plus 7 here makes 10,
        // and a page size of 20 holds them all.
        assertEquals(10, mensagens.findAll(20L, 0L).getContent().size());

        pesquisar("Lote 3");
        esperar(() -> linhas("#tabelaMensagens") == 1);
        pesquisar("");
        // Clearing the search brings back the full first page of 7 rows.
        esperar(() -> linhas("#tabelaMensagens") == 7);
    }

    @Test
    @Order(8)
    void mostraOsDetalhesComOEstadoDeCadaDestinatario() {
        // The first row on page 1 is the newest message, Lote 7.
        robo.clickOn(botaoDaPrimeiraLinha("#tabelaMensagens"));
        esperar(() -> visivel(no("#tabelaDetalhesMensagens")));
        assertEquals("MIMO", texto("#senderIdDetalhesMensagens"));
        assertEquals("Lote 7", ((TextInputControl) no("#labelConteudoDetalhesMensagens")).getText());
        // The status cell is the first cell in the details table whose text starts with Mensagem.
        assertEquals("Mensagem entregue ao destinatário", robo.lookup("#tabelaDetalhesMensagens .table-row-cell .table-cell")
                .queryAllAs(Labeled.class).stream().map(Labeled::getText).filter(t -> t != null && t.startsWith("Mensagem")).findFirst().get());
        robo.clickOn("#botaoFechaDetalhesMensagem");
    }

    @Test
    @Order(9)
    void excluiEReenviaMensagens() throws Exception {
        // An empty search reloads page 1 after the details view.
        pesquisar("");
        robo.clickOn(linha("#tabelaMensagens", "Lote 7"));
        robo.clickOn("#botaoExcluiMensagens");
        notificado(texto("mensagem_sucesso", "MENSAGENS.EXCLUIDAS"));
        esperar(() -> robo.from(no("#tabelaMensagens")).lookup("Lote 7").tryQuery().isEmpty());
        // The deletion is also checked on the server, not only in the table.
        assertTrue(mensagens.findAll(20L, 0L).getContent().stream().noneMatch(m -> m.getText().equals("Lote 7")));

        robo.clickOn(linha("#tabelaMensagens", "Lote 6"));
        robo.clickOn("#botaoReenviaMensagem");
        esperar(() -> visivel(no("#txtEnviarSmsConteudo")));
        assertEquals("Lote 6", ((TextInputControl) no("#txtEnviarSmsConteudo")).getText());
        // Resending copies the text into the compose panel, and its 6 characters leave 1524.
        assertEquals("1524", texto("#labelEnviarSmsCaracteresRestantes"));
    }

    @Test
    @Order(10)
    void criaAlteraEnviaEExcluiNotas() throws Exception {
        robo.clickOn("#subMenuNotas");
        robo.clickOn("#botaoNovaNota");
        escrever("#txtTituloAdicionaNota", "Aviso");
        escrever("#txtConteudoAdicionaNota", "Loja fechada");
        // The counter for notes follows the same rule: 12 characters leave 1518.
        assertEquals("1518", texto("#labelNotaCaracteresRestantes"));
        robo.clickOn("#botaoCriaNota");
        notificado(texto("mensagem_sucesso", "NOTAS.ADICIONAR"));
        esperar(() -> robo.from(no("#tabelaNotas")).lookup("Loja fechada").tryQuery().isPresent());

        // View, edit, save. The row is selected first: a click that leaves no row selected
        // ends in a NullPointerException in seleccionarNota.
        robo.clickOn(linha("#tabelaNotas", "Loja fechada"));
        robo.clickOn(botaoDaPrimeiraLinha("#tabelaNotas"));
        esperar(() -> visivel(no("#botaoEditaNota")));
        robo.clickOn("#botaoEditaNota");
        escrever("#txtConteudoAdicionaNota", "Loja fechada hoje");
        robo.clickOn("#botaoAlteraNota");
        notificado(texto("mensagem_sucesso", "NOTAS.EDITADAS"));
        esperar(() -> robo.from(no("#tabelaNotas")).lookup("Loja fechada hoje").tryQuery().isPresent());
        assertEquals("Loja fechada hoje", notas.findAll().getContent().get(0).getContent());

        // Send it: the text and the counters go to the compose panel.
        robo.clickOn(linha("#tabelaNotas", "Loja fechada hoje"));
        robo.clickOn(linha("#tabelaNotas", "Loja fechada hoje"), MouseButton.SECONDARY);
        // The label would also match elsewhere, so the lookup is limited to a labelled node inside
        // a popup window, which is the context menu.
        robo.clickOn(robo.lookup(texto("mensagem", "BOTAO.ENVIAR"))
                .match(n -> n instanceof Labeled && n.getScene().getWindow() instanceof PopupWindow).<Node>query());
        esperar(() -> visivel(no("#txtEnviarSmsConteudo")));
        assertEquals("Loja fechada hoje", ((TextInputControl) no("#txtEnviarSmsConteudo")).getText());
        // The 17 characters of the edited note leave 1513.
        assertEquals("1513", texto("#labelEnviarSmsCaracteresRestantes"));

        robo.clickOn("#subMenuNotas");
        // An empty search with Enter reloads the notes, and the wait lasts until the pagination
        // panel is enabled again.
        escrever("#txtPesquisaNota", "");
        robo.type(KeyCode.ENTER);
        esperar(() -> !no("#painelBotaoPaginacaoNotas").isDisabled());
        robo.clickOn(linha("#tabelaNotas", "Loja fechada hoje"));
        robo.clickOn("#botaoExcluiNota");
        notificado(texto("mensagem_sucesso", "NOTAS.EXCLUIDAS"));
        // The deleted note is looked up on the server by its title.
        assertTrue(notas.findAll().getContent().stream().noneMatch(n -> n.getTitle().equals("Aviso")));
    }

    /**
     * The import button opens the system's file dialog; its location field (Ctrl+L) gets the path
     * pasted from the clipboard (typed letters would meet the dialog's own completion), then Enter.
     * No window manager runs under Xvfb, so nothing hands the keyboard to that dialog: a throwaway
     * stage takes the focus and closes while the dialog is open, after which the keys go to the
     * window under the pointer.
     */
    private static void importarExcel(File excel) {
        robo.interact(() -> {
            // The system clipboard is used on the FX thread inside interact, as JavaFX requires.
            Clipboard.getSystemClipboard().setContent(Map.of(DataFormat.PLAIN_TEXT, excel.getAbsolutePath()));
            Stage foco = new Stage();
            foco.setScene(new Scene(new Pane(), 10, 10));
            foco.show();
            foco.requestFocus();
            // The throwaway stage is hidden one second later, while the file dialog opened by the
            // click below is still showing.
            PauseTransition pausa = new PauseTransition(Duration.seconds(1));
            pausa.setOnFinished(e -> foco.hide());
            pausa.play();
        });
        robo.clickOn("#btnImportaDestinatarioExcel");
        // This wait covers the dialog opening and the one-second pause that closes the throwaway
        // stage.
        robo.sleep(2500);
        // The fixed screen point has to lie inside the file dialog, since the keys reach whichever
        // window is under the pointer.
        robo.moveTo(new Point2D(900, 400));
        // Control is held across both keys: L opens the location field and V pastes the path.
        robo.press(KeyCode.CONTROL).type(KeyCode.L).type(KeyCode.V).release(KeyCode.CONTROL);
        // The pause gives the paste time to land before Enter confirms the path.
        robo.sleep(500);
        robo.type(KeyCode.ENTER);
    }

    @SuppressWarnings("unchecked")
    private static ComboBoxBase<LocalTime> hora() {
        // The cast gives setValue a LocalTime type for the hour control.
        return (ComboBoxBase<LocalTime>) no("#txtEnviarSmsHora");
    }

    private static void pesquisar(String texto) {
        escrever("#txtPesquisaMensagens", texto);
        robo.type(KeyCode.ENTER);
        // The panel is disabled while a search loads, so waiting for it to be enabled means the
        // rows are current.
        esperar(() -> !no("#painelMensagensEnviadas").isDisabled());
    }

    /** The cell of the table that shows the text (the panels overlap, so a bare text lookup may find a hidden one). */
    private static Node linha(String tabela, String texto) {
        // The lookup is scoped to the table, so it only finds the text in that table's cells.
        return robo.from(no(tabela)).lookup(texto).query();
    }

    private static Node botaoDaPrimeiraLinha(String tabela) {
        // Only the row with index 0 is kept, and its button is returned.
        return robo.lookup(tabela + " .table-row-cell").match(linha -> ((TableRow<?>) linha).getIndex() == 0)
                .lookup(".button").query();
    }

    /**
     * Waits for the notification, then closes it and gives the focus back to the main window, so
     * that the notification neither covers what the next step clicks nor takes what it types.
     */
    private static void notificado(String texto) {
        esperarNotificacao(texto);
        robo.interact(() -> {
            // Every open notification window is hidden, not only the newest one.
            robo.lookup("#mensagem").queryAll().forEach(n -> n.getScene().getWindow().hide());
            no("#panelAmbienteDeTrabalho").getScene().getWindow().requestFocus();
        });
    }

    private static void adicionar(String destinatario) {
        escrever("#txtEnviarSmsDestinatario", destinatario);
        // Enter is what turns the typed text into a recipient.
        robo.type(KeyCode.ENTER);
    }

    /** The shown text of each recipient chip, newest first. */
    private static List<String> destinatarios() {
        // Chips with no children are left out, so only filled chips are counted and listed.
        return ((Pane) no("#painelDestinatariosAdicionados")).getChildren().stream()
                .map(c -> (PainelDestinatario) c).filter(c -> !c.getChildren().isEmpty())
                .map(PainelDestinatario::getValue).collect(Collectors.toList());
    }

    private static Pane chip(String valor) {
        return ((Pane) no("#painelDestinatariosAdicionados")).getChildren().stream()
                .map(c -> (PainelDestinatario) c).filter(c -> c.getValue().equals(valor)).findFirst().get();
    }

    private static int linhas(String tabela) {
        // The count covers the table's items, not only the rows drawn on screen.
        return ((TableView<?>) no(tabela)).getItems().size();
    }

    private static Node no(String id) {
        return robo.lookup(id).query();
    }

    private static String texto(String id) {
        return ((Labeled) no(id)).getText();
    }

    private static String texto(String bundle, String chave) {
        // Bundle texts are always read in Portuguese, the language this window is expected to use.
        return ResourceBundle.getBundle("ao.it.mimo.desktop.bundles." + bundle, new Locale("pt")).getString(chave);
    }
}
