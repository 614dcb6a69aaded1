package ao.it.mimo.desktop.validator;

/**
 * Validador de número de telefone
 *
 */
public class TelefoneValidator {

    /**
     * Valida se valor é um número de telefone
     * @param valor valor a ser validado
     * @return true se valor é um número de telefone, false caso contrário
     */
    public static boolean isTelefone(String valor) {
        // Optional 244 country prefix, then 9 plus eight digits, e.g. "+244923456789" or
        // "923456789".
        return valor.matches("(00244|\\+244|244)?9\\d{8}");
    }
}
