/*
 * Holds the classpath paths of the FXML layouts, one per window, written with slashes as resource
 * lookups expect.
 */
package ao.it.mimo.desktop.constantes;

public class UriUtil {
    public static String JANELA_MENSAGENS = "ao/it/mimo/desktop/fxml/mensagens.fxml";
    public static String JANELA_SENDER_ID = "ao/it/mimo/desktop/fxml/senderid.fxml";
    public static String JANELA_CONTACTOS = "ao/it/mimo/desktop/fxml/contactos.fxml";
    public static String JANELA_CREDITOS = "ao/it/mimo/desktop/fxml/creditos.fxml";
    public static String JANELA_CONFIGURAR_CONTA = "ao/it/mimo/desktop/fxml/configurarconta.fxml";
}
