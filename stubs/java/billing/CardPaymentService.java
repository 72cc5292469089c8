// Stand-in for the card payment (billing) service that PaymentCard charges. The real service is
// an outside payment gateway that can't be had here; as a billing check stays in force, this
// stand-in answers every charge unpaid, so no card payment ever succeeds through it.
package billing;

public class CardPaymentService {

	/** Charges amount to the card; true only when the payment went through. Here: never. */
	public boolean charge(String amount, String cardNumber, String holder, String expiry, String cvc) {
		return false;
	}
}
