/*
 * Holds the limits and display texts of the message screen: two character limits, an empty length,
 * a success text and suffixes added after counts.
 */
package ao.it.mimo.desktop.constantes;

public class MensagemField {

    public static int TAMANHO_MAXIMO_DA_MENSAGEM_COM_CARACTERE_ESPECIAL = 670;
    public static int TAMANHO_MAXIMO_DA_MENSAGEM_SEM_CARACTERE_ESPECIAL = 1530;
    public static int TAMANHO_DA_MENSAGEM_VAZIA = 0;
    public static String CREDITOS = " SMS";
    public static String MENSAGEM_ENVIADA_COM_SUCESSO = "Mensagem enviada com sucesso.";
    /**
     * Added after a message count, so a count of 3 shows as "3 /10 SMS".
     */
    public static String SUFIXO_TOTAL_DE_MENSAGENS = " /10 SMS";
    public static String SUFIXO_CARACTERES_RESTANTES = " Caracteres restantes";

}
