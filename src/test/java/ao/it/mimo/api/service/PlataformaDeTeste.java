package ao.it.mimo.api.service;

/**
 * The tests' only way to the platform stand-in's seams: billing paid and a sender ID request
 * approved, neither of which the program itself can do.
 */
public class PlataformaDeTeste {

    public static void definirPago(boolean pago) {
        PlatformState.billingPaid = pago;
    }

    public static void aprovarSenderId(String telefone, String sender) {
        PlatformState.approveSenderIdRequest(telefone, sender);
    }
}
