/*
 * Drives the contacts and groups screen end to end and checks each result on the platform rather
 * than in the tables. The setup creates one account, seeds 15 groups and three contacts through
 * services that hold their own token, logs in through the window and takes the screen's controller
 * from a table cell factory. Tests share state in their fixed order: contacts and groups made by
 * one are counted by later ones, and each ends by clearing its search or closing its form. Excel
 * imports skip the native file dialog by setting controller fields and calling its private method
 * by reflection, on the FX thread.
 */
package ao.it.mimo.desktop.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ao.it.mimo.api.domain.Contact;
import ao.it.mimo.api.domain.Group;
import ao.it.mimo.api.service.AutheticationService;
import ao.it.mimo.api.service.ContactService;
import ao.it.mimo.api.service.GroupService;
import ao.it.mimo.api.service.ServiceFactory;
import ao.it.mimo.desktop.ProgramaTeste;
import ao.it.mimo.desktop.file.ExcelUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Contacts screen, jobs C1 to C3, after one login. The stand-in's services (with a token of their own) seed the
 * account and check what the screen saved.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ContactosControllerTest extends ProgramaTeste {

    /**
     * Logged in with the setup's own token, so helpers read saved contacts and groups from the
     * platform whatever the screen shows.
     */
    private static ContactService contactos;
    private static GroupService grupos;
    /**
     * Set once after the contacts table appears; tests read its non-private fields such as
     * popupListaContactosRemovidos and ficheiroExcelImportado directly.
     */
    private static ContactosController controlador;

    @BeforeAll
    static void entrarNosContactos() throws Exception {
        String telefone = novoTelefone();
        criarConta(telefone, "Carla Teste", "segredo1");
        // A second session for the same account, taken before the window login, so seeding and
        // checks do not go through the screen.
        String token = new AutheticationService().login(telefone, "segredo1");
        contactos = ServiceFactory.createContactService(token);
        grupos = ServiceFactory.createGroupService(token);
        // 15 groups: the groups page holds 14, so "Grupo 15" is on the second page.
        for (int i = 1; i <= 15; i++) {
            // The %02d gives names such as "Grupo 01", which the tests type into the group fields.
            grupos.add(new Group(String.format("Grupo %02d", i)));
        }
        // All three names start with "Car", so the searches for "Carlos" and "Carina" each leave a
        // single row.
        contactos.add(new Contact("Carla Um", "244", "931000001", null));
        contactos.add(new Contact("Carlos Dois", "244", "931000002", null));
        contactos.add(new Contact("Carina Tres", "244", "931000003", null));
        entrar(telefone, "segredo1");
        robo.clickOn("#CONTACTOS");
        // Waiting for the three seeded rows, not only for the table, means the first page of
        // contacts has loaded before the controller is taken.
        esperar(() -> mostrado("#tabelaContactos") && linhas("#tabelaContactos") == 3);
        // Must come after the table is shown, since controladorDoEcra reads the table's fourth
        // column.
        controlador = controladorDoEcra();
    }

    @Test
    @Order(1)
    void adicionaPesquisaEditaTiraDoGrupoEExcluiUmContacto() throws Exception {
        robo.clickOn(texto("contacto_grupo", "BOTAO.ADICIONAR_CONTACTO"));
        digitar("#txtTelefoneAdicionaContacto", "923111222");
        robo.clickOn("#botaoAdicionaContacto");
        // A save with a phone but no name must be refused with the name error notification.
        esperarNotificacao(texto("mensagem_erro", "CONTACTOS.NOME"));
        digitar("#txtNomeAdicionaContacto", "Ana Silva");
        adicionarChip("#txtGrupoAdicionaContacto", "#painelGruposAdicionadosNoContacto", "Grupo 01");
        robo.clickOn("#botaoAdicionaContacto");
        // Three seeded contacts plus this one make four rows; the platform is checked as well so
        // the save itself is proven.
        esperar(() -> contacto("923111222") != null && linhas("#tabelaContactos") == 4);
        assertEquals(Arrays.asList("Grupo 01"), contacto("923111222").getGroups());

        digitar("#txtPesquisaContacto", "Ana");
        robo.type(KeyCode.ENTER);
        esperar(() -> linhas("#tabelaContactos") == 1);
        // The single row's button, in the details column, opens the edit form for the contact.
        robo.clickOn(robo.lookup("#tabelaContactos .button").queryButton());
        esperar(() -> mostrado("#botaoEditaContacto"));
        assertEquals(Arrays.asList("Grupo 01"), chips("#painelGruposAdicionadosNoContacto"));
        digitar("#txtNomeAdicionaContacto", "Ana Editada");
        // Chip 0 is "Grupo 01", the only chip; its X drops the group from the contact.
        robo.clickOn(xDoChip("#painelGruposAdicionadosNoContacto", 0));
        robo.clickOn("#botaoEditaContacto");
        esperar(() -> "Ana Editada".equals(contacto("923111222").getName()));
        assertEquals(Collections.emptyList(), contacto("923111222").getGroups());

        esperar(() -> robo.lookup("Ana Editada").tryQuery().isPresent());
        // Clicking the name ticks the row, which the Delete button then acts on.
        robo.clickOn("Ana Editada");
        robo.clickOn("#botaoExcluiContactos");
        esperar(() -> contacto("923111222") == null);
        // Clears the search so the next tests see every contact again.
        pesquisar("#txtPesquisaContacto", "");
    }

    @Test
    @Order(2)
    void contactoNovoEntraSoNosSeusGruposMesmoNoutraPaginaDeGrupos() throws Exception {
        // Each call leaves the form closed and the contact saved, so the second call starts from
        // the table.
        adicionarContactoNoGrupo("Bruno Costa", "923111333", "Grupo 02");
        // "Grupo 15" is not on the groups page loaded; it must still be accepted.
        adicionarContactoNoGrupo("Rita Costa", "923111444", "Grupo 15");
        // Each contact is in only the group typed for it, not in both.
        assertEquals(Arrays.asList("Grupo 02"), contacto("923111333").getGroups());
        assertEquals(Arrays.asList("Grupo 15"), contacto("923111444").getGroups());
    }

    @Test
    @Order(3)
    void pesquisarLimpaOsContactosMarcados() {
        robo.clickOn("Carla Um");
        // Delete is enabled once a row is ticked.
        assertFalse(robo.lookup("#botaoExcluiContactos").queryButton().isDisable());
        pesquisar("#txtPesquisaContacto", "Carlos");
        // The ticked row is no longer shown, so Delete must not reach it.
        assertTrue(robo.lookup("#botaoExcluiContactos").queryButton().isDisable());
        pesquisar("#txtPesquisaContacto", "");
    }

    @Test
    @Order(4)
    void criaEditaEExcluiUmGrupoComMembros() throws Exception {
        // Switches to the groups tab, where the group form with its two contact lists lives.
        robo.clickOn("#subMenuGrupos");
        robo.clickOn(texto("contacto_grupo", "BOTAO.ADICIONAR_GRUPO"));
        // Nothing picked yet, so nothing can be taken back.
        assertTrue(robo.from(robo.lookup("#painelTabelasContactoDoGrupo")).lookup("<<").queryButton().isDisable());
        Node disponiveis = robo.lookup("#listContactosRemovidos").query();
        robo.clickOn(disponiveis, MouseButton.SECONDARY);
        // A right click on the available list opens its context popup.
        assertTrue(controlador.popupListaContactosRemovidos.isShowing());
        // Escape closes the popup so the following clicks reach the list.
        robo.type(KeyCode.ESCAPE);
        // Two contacts picked at once move together.
        robo.clickOn(robo.from(disponiveis).lookup("Carla Um").queryLabeled());
        robo.press(KeyCode.CONTROL).clickOn(robo.from(disponiveis).lookup("Carlos Dois").queryLabeled()).release(KeyCode.CONTROL);
        robo.clickOn(robo.from(robo.lookup("#painelTabelasContactoDoGrupo")).lookup(">").queryButton());
        esperar(() -> itens("#listContactosAdicionados").size() == 2);
        // Moved contacts leave the available list, so no contact is in both lists.
        assertTrue(Collections.disjoint(itens("#listContactosAdicionados"), itens("#listContactosRemovidos")));
        robo.clickOn("#botaoAdicionaGrupo");
        // A save with members but no name is refused with the group name error.
        esperarNotificacao(texto("mensagem_erro", "GRUPO.NOME"));
        digitar("#txtNomeAdicionaGrupo", "Amigos");
        robo.clickOn("#botaoAdicionaGrupo");
        esperar(() -> grupo("Amigos") != null);
        // membros sorts phones, so the two seeded contacts compare in this order whatever the
        // platform returns.
        assertEquals(Arrays.asList("931000001", "931000002"), membros("Amigos"));

        pesquisar("#txtPesquisaGrupo", "Amigos");
        robo.clickOn(robo.lookup("#tabelaGrupos .button").queryButton());
        // The edit form is ready only once its added list holds the group's two members.
        esperar(() -> mostrado("#botaoEditaGrupo") && itens("#listContactosAdicionados").size() == 2);
        digitar("#txtNomeAdicionaGrupo", "Amigos Novos");
        robo.clickOn(robo.from(robo.lookup("#listContactosAdicionados")).lookup("Carla Um").queryLabeled());
        // "<" sends the picked member back to the available list, leaving only Carlos Dois.
        robo.clickOn(robo.from(robo.lookup("#painelTabelasContactoDoGrupo")).lookup("<").queryButton());
        robo.clickOn("#botaoEditaGrupo");
        esperar(() -> grupo("Amigos Novos") != null);
        assertEquals(Arrays.asList("931000002"), membros("Amigos Novos"));

        pesquisar("#txtPesquisaGrupo", "Amigos");
        robo.clickOn("Amigos Novos[1]");
        // Deletes the group ticked by the click on its name.
        robo.clickOn("#botaoExcluiGrupos");
        esperar(() -> grupo("Amigos Novos") == null);

        // ">>" empties the available list; the next new group must pick from it again once it is refilled.
        for (String nome : Arrays.asList("Todos", "Todos Outra Vez")) {
            robo.clickOn(texto("contacto_grupo", "BOTAO.ADICIONAR_GRUPO"));
            // Five contacts are available: the three seeded plus Bruno Costa and Rita Costa, as
            // Ana was deleted in the first test.
            esperar(() -> itens("#listContactosRemovidos").size() == 5);
            robo.clickOn(robo.from(robo.lookup("#painelTabelasContactoDoGrupo")).lookup(">>").queryButton());
            // ">>" moves all five at once, with no selection needed.
            esperar(() -> itens("#listContactosAdicionados").size() == 5);
            digitar("#txtNomeAdicionaGrupo", nome);
            robo.clickOn("#botaoAdicionaGrupo");
            esperar(() -> grupo(nome) != null);
            // The second pass shows the available list was filled again after the first group
            // emptied it.
            assertEquals(5, membros(nome).size());
        }
        pesquisar("#txtPesquisaGrupo", "");
        // Returns to the contacts tab, where the next test starts.
        robo.clickOn("#subMenuContactos");
    }

    @Test
    @Order(5)
    void importaUmXlsxEUmXlsParaUmGrupo() throws Exception {
        // The third row's phone, 12345, is too short to be kept, so only two rows reach the
        // preview table.
        File xlsx = ficheiro("contactos.xlsx", "Dina Lopes", "923222001", "Edu Lopes", "923222002", "Sem Numero", "12345");
        importar(xlsx);
        assertEquals(2, linhas("#tabelaContactosImportados"));
        // Saves this first import with no group chip.
        robo.clickOn(texto("contacto_grupo", "BOTAO.SALVAR"));
        esperar(() -> contacto("923222001") != null && contacto("923222002") != null);

        File xls = ficheiro("contactos.xls", "Fabio Reis", "923222003", "Gina Reis", "923222004");
        importar(xls);
        adicionarChip("#txtNomeGrupoContacosImportados", "#painelGruposImportadosNoContacto", "Clientes");
        robo.clickOn(texto("contacto_grupo", "BOTAO.SALVAR"));
        // Saving an import with a group chip creates that group, with the two imported contacts as
        // its members.
        esperar(() -> grupo("Clientes") != null && membros("Clientes").size() == 2);
        assertEquals(Arrays.asList("923222003", "923222004"), membros("Clientes"));
        // The first import's contacts stay out of "Clientes", so the chip applies only to the file
        // saved with it.
        assertEquals(Collections.emptyList(), contacto("923222001").getGroups());
    }

    @Test
    @Order(6)
    void importacaoCanceladaNaoDeixaGruposNemContactosParaDepois() throws Exception {
        File xls = ficheiro("cancelado.xls", "Hugo Pinto", "923333001", "Ines Pinto", "923333002");
        importar(xls);
        adicionarChip("#txtNomeGrupoContacosImportados", "#painelGruposImportadosNoContacto", "Fornecedores");
        // Cancel closes the preview with the chip still on it, which the lines below check was not
        // kept.
        robo.clickOn(texto("contacto_grupo", "BOTAO.CANCELAR"));
        importar(xls);
        // Reopening the preview for the same file shows no chip from the cancelled attempt.
        assertEquals(Collections.emptyList(), chips("#painelGruposImportadosNoContacto"));
        robo.clickOn(texto("contacto_grupo", "BOTAO.CANCELAR"));

        robo.clickOn("#subMenuGrupos");
        robo.clickOn(texto("contacto_grupo", "BOTAO.ADICIONAR_GRUPO"));
        digitar("#txtNomeAdicionaGrupo", "Vizinhos");
        robo.clickOn("#botaoAdicionaGrupo");
        esperar(() -> grupo("Vizinhos") != null);
        // A group saved with nobody picked gets no members, so the cancelled import's contacts
        // were not queued for it.
        assertEquals(Collections.emptyList(), membros("Vizinhos"));
        robo.clickOn("#subMenuContactos");
    }

    @Test
    @Order(7)
    void excelNoFormularioDoGrupoSoLevaAsLinhasQueFicamNaLista() throws Exception {
        robo.clickOn("#subMenuGrupos");
        robo.clickOn(texto("contacto_grupo", "BOTAO.ADICIONAR_GRUPO"));
        // The two rows go straight into the form's added list, as they would from the file
        // chooser.
        carregarNoGrupo(ficheiro("grupo.xls", "Joana Excel", "923444001", "Luis Excel", "923444002"));
        // A row taken back out of the group before saving is not sent with it.
        robo.clickOn(robo.from(robo.lookup("#listContactosAdicionados")).lookup("Luis Excel").queryLabeled());
        robo.clickOn(robo.from(robo.lookup("#painelTabelasContactoDoGrupo")).lookup("<").queryButton());
        // One row is left in the added list, and only its phone must reach the platform.
        esperar(() -> itens("#listContactosAdicionados").size() == 1);
        digitar("#txtNomeAdicionaGrupo", "Do Excel");
        robo.clickOn("#botaoAdicionaGrupo");
        esperar(() -> grupo("Do Excel") != null);
        // Only Joana Excel is a member; Luis Excel, taken back out, was not saved at all.
        assertEquals(Arrays.asList("923444001"), membros("Do Excel"));

        // The rows of a file loaded into a cancelled form are no saved contacts to pick for the next group.
        robo.clickOn(texto("contacto_grupo", "BOTAO.ADICIONAR_GRUPO"));
        // The available list is read again from the platform after the save.
        esperar(() -> itens("#listContactosRemovidos").stream().noneMatch(c -> "923444002".equals(c.getPhone())));
        // This file is loaded into a form that is then cancelled, so its row must not become a
        // pickable contact.
        carregarNoGrupo(ficheiro("cancelado.xls", "Maria Excel", "923444003"));
        cancelar("#painelAdicionaGrupo");
        robo.clickOn(texto("contacto_grupo", "BOTAO.ADICIONAR_GRUPO"));
        // Maria Excel's phone is not among the contacts the next group can pick from.
        assertTrue(itens("#listContactosRemovidos").stream().noneMatch(c -> "923444003".equals(c.getPhone())));
        cancelar("#painelAdicionaGrupo");
        robo.clickOn("#subMenuContactos");
    }

    /** Last, as it ends the screen's session on the platform. */
    @Test
    @Order(8)
    void grupoDoContactoFicaQuandoOPlataformaNaoOTira() throws Exception {
        // Puts Carina into "Grupo 03" through the platform, so her edit form shows that chip.
        grupos.addContactsToGoups(Arrays.asList("931000003"), Arrays.asList("Grupo 03"));
        pesquisar("#txtPesquisaContacto", "Carina");
        robo.clickOn(robo.lookup("#tabelaContactos .button").queryButton());
        esperar(() -> mostrado("#botaoEditaContacto") && chips("#painelGruposAdicionadosNoContacto").contains("Grupo 03"));
        // Snapshot of the chips, taken before the screen's session ends, to compare with after the
        // click.
        List<String> antes = chips("#painelGruposAdicionadosNoContacto");
        Field token = ContactosController.class.getDeclaredField("token");
        token.setAccessible(true);
        // Reads the controller's private token by reflection and logs it out, so the screen's next
        // platform call fails.
        new AutheticationService().logout((String) token.get(controlador));
        // antes.indexOf finds the chip for "Grupo 03" among the others shown.
        robo.clickOn(xDoChip("#painelGruposAdicionadosNoContacto", antes.indexOf("Grupo 03")));
        // The call failed, so the contact is still in the group and its chip stays.
        assertEquals(antes, chips("#painelGruposAdicionadosNoContacto"));
        // Closes the form left open, as the screen's session is now gone.
        cancelar("#painelAdicionaContacto");
    }

    // ----- helpers

    /**
     * Types into the field after giving its window the focus, which a notification window takes when it opens
     * (with no window manager, as under Xvfb, a click does not give it back).
     */
    private static void digitar(String id, String texto) {
        robo.interact(() -> robo.lookup(id).query().getScene().getWindow().requestFocus());
        // Waiting until the window really has the focus keeps the keystrokes that escrever sends
        // from going to another window.
        esperar(() -> robo.lookup(id).query().getScene().getWindow().isFocused());
        escrever(id, texto);
    }

    private static void adicionarContactoNoGrupo(String nome, String telefone, String grupo) {
        robo.clickOn(texto("contacto_grupo", "BOTAO.ADICIONAR_CONTACTO"));
        digitar("#txtNomeAdicionaContacto", nome);
        digitar("#txtTelefoneAdicionaContacto", telefone);
        adicionarChip("#txtGrupoAdicionaContacto", "#painelGruposAdicionadosNoContacto", grupo);
        // Exactly one chip, for this group, must be on the form before it is saved.
        assertEquals(Arrays.asList(grupo), chips("#painelGruposAdicionadosNoContacto"));
        robo.clickOn("#botaoAdicionaContacto");
        // Also waits for the form to close (its Add button hidden), so the next step starts from
        // the table.
        esperar(() -> contacto(telefone) != null && !mostrado("#botaoAdicionaContacto"));
    }

    /** Types the group name and Enter; a second Enter when the first one only took the autocompletion suggestion. */
    private static void adicionarChip(String campo, String painel, String grupo) {
        digitar(campo, grupo);
        robo.type(KeyCode.ENTER);
        if (!chips(painel).contains(grupo)) {
            robo.type(KeyCode.ENTER);
        }
        // Waits for the chip either way, since the second Enter may take effect only after a
        // redraw.
        esperar(() -> chips(painel).contains(grupo));
    }

    /**
     * What importarContactosDoExcel does once its FileChooser (a native dialog that tests cannot drive) has
     * returned the file: it keeps the file, reads it with ExcelUtil and shows the preview dialog.
     */
    private static void importar(File ficheiro) {
        // Runs on the FX thread, as it changes the controller and opens the preview dialog.
        robo.interact(() -> {
            try {
                controlador.ficheiroExcelImportado = ficheiro;
                Field contactosExcel = ContactosController.class.getDeclaredField("contactosExcel");
                contactosExcel.setAccessible(true);
                // contactosExcel is private, so it is filled by reflection with the rows ExcelUtil
                // reads from the file.
                contactosExcel.set(controlador, new ExcelUtil().carregarContactos(ficheiro));
                Method mostrar = ContactosController.class.getDeclaredMethod("adicionarContactosImportadosNaTabela");
                mostrar.setAccessible(true);
                mostrar.invoke(controlador);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        // The preview is open once its table is shown.
        esperar(() -> mostrado("#tabelaContactosImportados"));
    }

    /**
     * What adicionarContactosAPartirDoExcel does once its FileChooser has returned the file: it reads the file
     * into contactosExcel and adds the contacts to the group's added list.
     */
    private static void carregarNoGrupo(File ficheiro) {
        robo.interact(() -> {
            try {
                List<Contact> lidos = new ExcelUtil().carregarContactos(ficheiro);
                Field contactosExcel = ContactosController.class.getDeclaredField("contactosExcel");
                contactosExcel.setAccessible(true);
                contactosExcel.set(controlador, lidos);
                // itens gives the ListView's own item list, so adding to it fills the visible
                // added list.
                itens("#listContactosAdicionados").addAll(lidos);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Clicks the Cancel button of the form (the Sender ID screen has one too). */
    private static void cancelar(String formulario) {
        // Looking only inside the form finds that form's Cancel button and not one on another
        // screen.
        robo.clickOn(robo.from(robo.lookup(formulario)).lookup(texto("contacto_grupo", "BOTAO.CANCELAR")).<Node>query());
    }

    /** The controller of the loaded screen, reached through the outer instance of its details-column cell factory. */
    private static ContactosController controladorDoEcra() throws Exception {
        TableView<?> tabela = robo.lookup("#tabelaContactos").queryAs(TableView.class);
        // Column 3 is the details column; its cell factory is an object of a class with a field
        // holding the controller.
        Object fabrica = tabela.getColumns().get(3).getCellFactory();
        for (Field campo : fabrica.getClass().getDeclaredFields()) {
            // The first declared field of type ContactosController is taken as the controller.
            if (campo.getType() == ContactosController.class) {
                campo.setAccessible(true);
                return (ContactosController) campo.get(fabrica);
            }
        }
        // Reached when no field of the factory has the controller's type.
        throw new IllegalStateException("controller not found");
    }

    /** Searches and waits for the table to be filled again. */
    private static void pesquisar(String campo, String texto) {
        // Only #txtPesquisaGrupo maps to the groups table; any other field is taken as the
        // contacts search.
        String tabela = campo.equals("#txtPesquisaGrupo") ? "#tabelaGrupos" : "#tabelaContactos";
        // Keeps the table's current item list so the wait below can tell when a new one is set.
        Object antes = robo.lookup(tabela).queryAs(TableView.class).getItems();
        digitar(campo, texto);
        robo.type(KeyCode.ENTER);
        // Compares by identity: the wait ends when the table holds a different list object and the
        // loading label is hidden, and it depends on the screen setting a new list after each
        // search.
        esperar(() -> robo.lookup(tabela).queryAs(TableView.class).getItems() != antes && !robo.lookup("#labelLoading").query().isVisible());
    }

    private static int linhas(String tabela) {
        // Counts the items of the table's current page, not all the account's contacts.
        return robo.lookup(tabela).queryAs(TableView.class).getItems().size();
    }

    private static List<Contact> itens(String lista) {
        @SuppressWarnings("unchecked")
        ListView<Contact> vista = robo.lookup(lista).queryAs(ListView.class);
        // The live list of the view, so changes to it show on screen.
        return vista.getItems();
    }

    /** The group names of the chips in the FlowPane. */
    private static List<String> chips(String painel) {
        // Each non-empty chip is a Pane whose first child is a Pane with the name Label at index 0
        // and the X label at index 1; empty Panes are skipped.
        return robo.lookup(painel).queryAs(FlowPane.class).getChildren().stream()
                .filter(chip -> !((Pane) chip).getChildren().isEmpty())
                .map(chip -> ((Label) ((Pane) ((Pane) chip).getChildren().get(0)).getChildren().get(0)).getText())
                .collect(Collectors.toList());
    }

    /** The X label that removes the chip. */
    private static Node xDoChip(String painel, int indice) {
        // indice counts the FlowPane's children as they are, with no empty Panes skipped.
        Pane chip = (Pane) robo.lookup(painel).queryAs(FlowPane.class).getChildren().get(indice);
        return ((Pane) chip.getChildren().get(0)).getChildren().get(1);
    }

    private static Contact contacto(String telefone) throws Exception {
        // Looks only in the content of findAll's result and gives null when the phone is not
        // there, which the tests read as deleted or not saved.
        return contactos.findAll().getContent().stream().filter(c -> telefone.equals(c.getPhone())).findFirst().orElse(null);
    }

    private static Group grupo(String nome) throws Exception {
        // Null when no group in the result has the name, which the tests read as deleted or not
        // saved.
        return grupos.findAll(true).getContent().stream().filter(g -> nome.equals(g.getName())).findFirst().orElse(null);
    }

    private static List<String> membros(String nome) throws Exception {
        // Phones sorted as strings, so asserts compare members without depending on the platform's
        // order.
        return grupos.findOne(nome).getContacts().stream().map(Contact::getPhone).sorted().collect(Collectors.toList());
    }

    private static String texto(String bundle, String chave) {
        // Reads the Portuguese bundle, so buttons and notifications are matched by the text they
        // show.
        return ResourceBundle.getBundle("ao.it.mimo.desktop.bundles." + bundle, new Locale("pt")).getString(chave);
    }

    /** An Excel file (by its suffix) with rows name, 244, phone. */
    private static File ficheiro(String nome, String... nomesETelefones) throws Exception {
        // A new temporary directory for each file, so the two files named "cancelado.xls" do not
        // collide.
        File ficheiro = Files.createTempDirectory("contactos").resolve(nome).toFile();
        // A name ending in .xlsx gives an XSSF workbook, and any other name gives the older HSSF
        // format.
        try (Workbook livro = nome.endsWith(".xlsx") ? new XSSFWorkbook() : new HSSFWorkbook();
                OutputStream saida = new FileOutputStream(ficheiro)) {
            Sheet folha = livro.createSheet();
            for (int i = 0; i < nomesETelefones.length; i += 2) {
                // Each name and phone pair fills one row: pairs 0 to 1, 2 to 3 and 4 to 5 go to
                // rows 0, 1 and 2.
                Row linha = folha.createRow(i / 2);
                linha.createCell(0).setCellValue(nomesETelefones[i]);
                // The country code column always holds "244", as in the seeded contacts.
                linha.createCell(1).setCellValue("244");
                linha.createCell(2).setCellValue(nomesETelefones[i + 1]);
            }
            livro.write(saida);
        }
        return ficheiro;
    }
}
