package ao.it.mimo.desktop.validator;

/**
 * Validador de números
 *
 */
public class NumeroValidator {


    /**
     * Verifica se valor é um número
     * @param valor valor a ser verificado se é número
     * @return true se valor é número, false caso contrário
     */
    public static boolean isNumero(String valor){
        // The whole string must be ASCII digits; an empty string returns false.
        return valor.matches("\\d+");
    }

    /**
     * Verifica se valor é um código OTP
     * @param otp valor
     * @return true se valor é um código OTP, false caso contrário
     */
    public static boolean isCodigoOtp(String otp) {
        // Exactly six digits with leading zeros kept, e.g. "012345".
        return otp.matches("\\d{6}");
    }

    /**
     * Verifica se código é um código de recarga
     * @param codigo valor a ser verificado
     * @return true se código pode ser um código de recarga
     */
    public static boolean isCodigoDeRecarga(String codigo) {
        // Exactly 14 digits; spaces or dashes make it fail.
        return codigo.matches("\\d{14}");
    }
}
