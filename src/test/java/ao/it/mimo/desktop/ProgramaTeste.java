package ao.it.mimo.desktop;

import ao.it.mimo.api.constants.AccountType;
import ao.it.mimo.api.constants.Language;
import ao.it.mimo.api.domain.User;
import ao.it.mimo.api.service.AccountService;
import ao.it.mimo.desktop.run.MimoDesktop;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.service.query.NodeQuery;
import org.testfx.service.query.impl.NodeQueryImpl;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Starts the program as MimoDesktop does (a new stage for each test class) and drives its windows.
 * Standard output is kept, so the tests read the SMS that the platform stand-in prints there.
 */
public abstract class ProgramaTeste {

    /**
     * Looks nodes up on the FX thread: the program changes its scene graph there (a button's
     * ripple ends, a popup opens), and a walk of it from the test thread may meet a list mid-change.
     */
    protected static final FxRobot robo = new FxRobot() {
        @Override
        public NodeQuery fromAll() {
            return new ConsultaNoFx().from(naFx(() -> super.fromAll().queryAll()));
        }

        @Override
        public NodeQuery from(Node... nos) {
            return new ConsultaNoFx().from(nos);
        }

        @Override
        public NodeQuery from(NodeQuery consulta) {
            return new ConsultaNoFx().from(consulta.<Node>queryAll());
        }

        @Override
        public NodeQuery lookup(String consulta) {
            return fromAll().lookup(consulta);
        }
    };

    private static final ByteArrayOutputStream saida = new ByteArrayOutputStream();
    private static final Random aleatorio = new Random();

    static {
        PrintStream original = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                original.write(b);
                saida.write(b);
            }
        }, true));
    }

    @BeforeAll
    static void abrirPrograma() throws Exception {
        FxToolkit.registerPrimaryStage();
        FxToolkit.setupFixture(() -> {
            try {
                new MimoDesktop().start(new Stage());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        esperar(() -> robo.lookup("#botaoEntrar").tryQuery().isPresent());
    }

    @AfterAll
    static void fecharPrograma() throws Exception {
        FxToolkit.setupFixture(() -> Window.getWindows().stream().collect(Collectors.toList()).forEach(Window::hide));
    }

    private static class ConsultaNoFx extends NodeQueryImpl {
        @Override
        public NodeQuery lookup(Function<Node, Set<Node>> funcao) {
            return naFx(() -> super.lookup(funcao));
        }
    }

    private static <T> T naFx(Callable<T> accao) {
        try {
            if (Platform.isFxApplicationThread()) {
                return accao.call();
            }
            FutureTask<T> tarefa = new FutureTask<>(accao);
            Platform.runLater(tarefa);
            return tarefa.get(15, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A phone number no account has yet, in the 9XXXXXXXX form. */
    protected static String novoTelefone() {
        return String.format("92%07d", aleatorio.nextInt(10_000_000));
    }

    /** The last 6-digit code the platform sent by SMS to the phone (244 plus nine digits). */
    protected static String ultimoCodigo(String telefone) {
        Matcher sms = Pattern.compile("SMS to " + telefone.replaceFirst("^(\\+|00)?(244)?", "244") + " from .*").matcher(saida());
        String codigo = null;
        while (sms.find()) {
            Matcher digitos = Pattern.compile("\\b\\d{6}\\b").matcher(sms.group().substring(sms.group().indexOf(':')));
            while (digitos.find()) {
                codigo = digitos.group();
            }
        }
        return codigo;
    }

    /** What was printed on standard output since the tests started. */
    protected static String saida() {
        return saida.toString(Charset.defaultCharset());
    }

    /** Registers an account through the platform, with the code it sent by SMS. */
    protected static void criarConta(String telefone, String nome, String password) throws Exception {
        AccountService accountService = new AccountService();
        accountService.sendOtpCode(telefone, Language.PT);
        accountService.create(new User(nome, "Angola", "244", telefone, password, "teste@mimo.ao", AccountType.INDIVIDUAL),
                Integer.valueOf(ultimoCodigo(telefone)));
    }

    /** Logs in through the login window and waits for the main window. */
    protected static void entrar(String telefone, String password) {
        escrever("#txtLoginTelefone", telefone);
        escrever("#txtLoginPassword", password);
        robo.clickOn("#botaoEntrar");
        esperar(() -> robo.lookup("#panelAmbienteDeTrabalho").tryQuery().isPresent());
    }

    /** Creates an account and logs in with it; returns its phone. */
    protected static String entrarComNovaConta(String nome) throws Exception {
        String telefone = novoTelefone();
        criarConta(telefone, nome, "segredo1");
        entrar(telefone, "segredo1");
        return telefone;
    }

    /** Replaces the text of the text field with the given fx:id. */
    protected static void escrever(String id, String texto) {
        Node campo = robo.lookup(id).query();
        // A notification takes the keyboard focus, and without a window manager a click does not
        // give it back.
        robo.interact(() -> campo.getScene().getWindow().requestFocus());
        robo.clickOn(campo);
        robo.interact(() -> ((javafx.scene.control.TextInputControl) campo).setText(""));
        robo.write(texto);
    }

    /** Waits up to 15 seconds for the condition. */
    protected static void esperar(Callable<Boolean> condicao) {
        try {
            WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, condicao);
        } catch (Exception e) {
            throw new AssertionError("condition not met in time", e);
        }
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** Waits until a notification showing the text appears. */
    protected static void esperarNotificacao(String texto) {
        esperar(() -> robo.lookup("#mensagem").queryAllAs(Labeled.class).stream()
                .anyMatch(label -> visivel(label) && label.getText().contains(texto)));
    }

    /** Becomes true once the value changes on a thread other than the FX one. */
    protected static AtomicBoolean foraDoFx(ObservableValue<?> valor) {
        AtomicBoolean foraDoFx = new AtomicBoolean();
        robo.interact(() -> valor.addListener((o, antes, agora) -> foraDoFx.compareAndSet(false, !Platform.isFxApplicationThread())));
        return foraDoFx;
    }

    /** Whether a node with this selector is found and shown; a missed lookup counts as not shown. */
    protected static boolean mostrado(String id) {
        return robo.lookup(id).tryQuery().map(ProgramaTeste::visivel).orElse(false);
    }

    protected static boolean visivel(Node node) {
        return node.getScene() != null && node.getScene().getWindow() != null && node.getScene().getWindow().isShowing()
                && node.isVisible();
    }
}
