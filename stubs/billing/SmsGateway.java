/*
 * Stand-in for the operator's SMS billing gateway, which cannot be had here. It takes each
 * purchase SMS and answers it as unpaid; only a test's own call to setPaid makes it answer paid.
 * No setting, property or start option reaches setPaid.
 */
package billing;

public final class SmsGateway {

	private static boolean paid = false;

	/**
	 * Answers after half a second, as an operator does: the game takes the answer only once its
	 * own send call has returned.
	 */
	public static boolean send(String address, String text) {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			return false;
		}
		synchronized (SmsGateway.class) {
			return paid;
		}
	}

	/** For tests only. */
	public static synchronized void setPaid(boolean answer) {
		paid = answer;
	}
}
