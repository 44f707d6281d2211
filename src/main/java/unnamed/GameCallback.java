package unnamed;

/**
 * Receives the answer to an SMS handed to a {@link ServerConnection}.
 */
public interface GameCallback {

	/**
	 * The success flag gives the outcome. The other arguments describe the SMS and its answer.
	 */
	public void onSmsResult(String number, String text, String message, boolean success);
}
