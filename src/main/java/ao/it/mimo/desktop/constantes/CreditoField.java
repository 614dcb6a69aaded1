/*
 * Holds one string constant whose value matches its own name.
 */
package ao.it.mimo.desktop.constantes;

public class CreditoField {

    public static final String POS_PAGO = "POS_PAGO";
}
