package ao.it.mimo.desktop.validator;

/**
 * Validador de email
 *
 */
public class EmailValidator {

    /**
     * Valida se valor é um endereço de email
     * @param valor valor a ser validado
     * @return true se valor é um email, false caso contrário
     */
    public static boolean isEmail(String valor) {
        // One "@" with a local part before it and a dotted domain after it, e.g. "ana@mimo.ao".
        return valor.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }
}
