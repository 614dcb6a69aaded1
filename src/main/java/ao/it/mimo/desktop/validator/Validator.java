package ao.it.mimo.desktop.validator;

public class Validator {
    /**
     * valida se String está vazio
     * @param valor string a ser validada
     * @return true se String está vazio, false caso contrário
     */
    public static boolean isEmpty(String valor){
        // Strings of only whitespace count as empty; a null value throws NullPointerException.
        return valor.trim().isEmpty();
    }
}
