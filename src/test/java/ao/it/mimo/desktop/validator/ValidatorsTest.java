/*
 * Checks the static predicates of four validators by feeding literal inputs and asserting true or
 * false, so each case marks a bound of a rule: phone numbers with or without the 244 code,
 * password length after trimming, digit strings of any length or of six or fourteen characters,
 * and the shape of an e-mail address.
 */
package ao.it.mimo.desktop.validator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The rules the login window (and the other screens) rest on. */
class ValidatorsTest {

    @Test
    void telefoneAceitaNoveDigitosComecadosPor9ComOuSemIndicativo() {
        assertTrue(TelefoneValidator.isTelefone("923456789"));
        // The 244 code is accepted with either a + or a 00 prefix ahead of the nine digits.
        assertTrue(TelefoneValidator.isTelefone("+244923456789"));
        assertTrue(TelefoneValidator.isTelefone("00244923456789"));
        // A leading 8 fails, as does a valid local number behind another country code (351).
        assertFalse(TelefoneValidator.isTelefone("823456789"));
        assertFalse(TelefoneValidator.isTelefone("92345678"));
        assertFalse(TelefoneValidator.isTelefone("+351923456789"));
    }

    @Test
    void passwordTemDe6A25CaracteresSemContarEspacosDasPontas() {
        assertTrue(PasswordValidator.isPasswordValida("abcdef"));
        assertTrue(PasswordValidator.isPasswordValida("a".repeat(25)));
        assertFalse(PasswordValidator.isPasswordValida("a".repeat(26)));
        // Trimmed, this keeps five characters, one below the minimum of six, although the raw
        // string has eight.
        assertFalse(PasswordValidator.isPasswordValida("  abcde "));
        assertTrue(PasswordValidator.equals(" segredo1", "segredo1 "));
        assertFalse(PasswordValidator.equals("segredo1", "segredo2"));
    }

    @Test
    void numerosCodigoOtpDe6ECodigoDeRecargaDe14Digitos() {
        assertTrue(NumeroValidator.isNumero("120"));
        assertFalse(NumeroValidator.isNumero(""));
        assertFalse(NumeroValidator.isNumero("12a"));
        // The leading zero is kept as a character, so the length check counts six.
        assertTrue(NumeroValidator.isCodigoOtp("012345"));
        assertFalse(NumeroValidator.isCodigoOtp("12345"));
        assertFalse(NumeroValidator.isCodigoOtp("1234567"));
        assertTrue(NumeroValidator.isCodigoDeRecarga("12345678901234"));
        // A space in place of one digit fails, even at the required length of 14.
        assertFalse(NumeroValidator.isCodigoDeRecarga("1234567 901234"));
    }

    @Test
    void emailPedeUmaArrobaEUmDominioComPonto() {
        assertTrue(EmailValidator.isEmail("ana@mimo.ao"));
        assertFalse(EmailValidator.isEmail("ana@mimo"));
        assertFalse(EmailValidator.isEmail("@mimo.ao"));
        assertFalse(EmailValidator.isEmail("ana silva@mimo.ao"));
        assertFalse(EmailValidator.isEmail("ana@x@mimo.ao"));
    }
}
