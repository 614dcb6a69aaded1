package ao.it.mimo.desktop.validator;

/**
 * Validador de mensagens
 *
 */
public class MensagemValidator {
    /**
     * alfa numérico
     */
    private static final String ALFA_NUMERICO = "[a-zA-Z0-9 àÉéèùìòÇÖÑÄÜàäèéñöÉüÅ]+";

    /**
     * sinais de ponctuação
     */
    private static final String SINAIS_DE_PONTUACAO = "[;:!,]";

    /**
     * sinais especiais
     */
    private static final String SINAIS_ESPECIAIS = "[Æ¤€¡Øæø¿ßΦΠΣΩΨΓΘΔ]";

    /**
     * sinais de símbolos
     */
    private static final String SIMBOLOS = "[-_<>=%#\"'~@£§$&/]";

    /**
     * sinais de símbolos de Expressão Regular
     */
    private static final String SIMBOLOS_ER = "[\\n\\?\\.\\*\\+\\\\(\\)\\[\\]\\{\\}\\^\\|]+";

    /**
     * The inner classes sit inside one outer class, so they form a single union; any mix of these
     * characters matches, newline included.
     */
    private static final String CARACTERES_UNICODE = "["+ALFA_NUMERICO+SINAIS_DE_PONTUACAO+SIMBOLOS+SIMBOLOS_ER+SINAIS_ESPECIAIS+"]+";

    /**
     * Verifica se a mensagem contém caracteres fora do conjunto permitido
     * @param mensagem mensagem a ser verificada
     * @return true se a mensagem contém algum caracter fora do conjunto, false caso contrário
     */
    public static boolean isBinary(String mensagem){
        // matches needs the whole message to fit, so one character outside the set returns true,
        // and so does an empty message.
        return !mensagem.matches(CARACTERES_UNICODE);
    }
}
