/*
 * Holds the base names of resource bundles in dotted form, the form ResourceBundle.getBundle
 * takes.
 */
package ao.it.mimo.desktop.constantes;

public class UriResource {
    
    public static String CONFIGURACOES = "ao.it.mimo.desktop.bundles.configuraconta";
    public static String INDEX = "ao.it.mimo.desktop.bundles.index";
    public static String LAYOUT = "ao.it.mimo.desktop.bundles.layout";
    public static String MENSAGEM = "ao.it.mimo.desktop.bundles.mensagem";
    /**
     * Shares its base name with MENSAGEM, so both load the same bundle.
     */
    public static String NOTA = "ao.it.mimo.desktop.bundles.mensagem";
    public static String SENDERID = "ao.it.mimo.desktop.bundles.senderid";
    public static String CONTACTO = "ao.it.mimo.desktop.bundles.contacto_grupo";
    /**
     * Points at the contacto bundle, while CONTACTO points at contacto_grupo.
     */
    public static String GRUPO = "ao.it.mimo.desktop.bundles.contacto";
    public static String CREDITO = "ao.it.mimo.desktop.bundles.credito";
}
