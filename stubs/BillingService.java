/**
 * Stand-in for the operator's SMS billing service, which can't be had here. It sends no SMS and answers unpaid;
 * only a test's own call to setPaid makes it answer paid.
 */
public final class BillingService {

	private static boolean paid = false;

	public static void setPaid(boolean value) {
		paid = value;
	}

	public static boolean charge(int id) {
		return paid;
	}
}
