package ao.it.mimo.desktop.validator;

public class PasswordValidator {
    /**
     * Valida se password é válida
     * @param password password para validar
     * @return true se password é válida, false caso contrário
     */
    public static boolean isPasswordValida(String password) {
        // Length is counted after trimming, so "  abcde " has 5 characters and fails; '.' also
        // rejects line breaks.
        return password.trim().matches(".{6,25}");
    }

    /**
     * Surrounding spaces are ignored, consistent with the trim in isPasswordValida.
     */
    public static boolean equals(String password, String outraPassword) {
        return password.trim().equals(outraPassword.trim());
    }
}
