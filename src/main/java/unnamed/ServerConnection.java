package unnamed;

import billing.SmsGateway;

/**
 * Sends one purchase SMS at a time through the billing gateway on a worker thread and reports
 * the gateway's answer to the scene that asked.
 */
public final class ServerConnection implements Runnable {

	public String baseUrl;

	private GameCallback callback;
	private String number;
	private String text;

	/**
	 * Fails with ClassNotFoundException where the device has no billing gateway.
	 */
	public ServerConnection(GameCallback callback) throws ClassNotFoundException {
		// Loading the class here means a device without the gateway fails at construction, not
		// later on the worker thread.
		Class.forName("billing.SmsGateway");
		this.callback = callback;
	}

	/**
	 * Returns at once; the answer reaches the callback from the worker thread afterwards.
	 */
	public final boolean send(String number, String text, Object ref) {
		this.number = number;
		this.text = text;
		new Thread(this).start();
		return true;
	}

	public final void run() {
		// The number is appended to baseUrl. The callback is told "paid" or "unpaid" from the
		// gateway's boolean.
		boolean paid = SmsGateway.send(baseUrl + number, text);
		callback.onSmsResult(number, text, paid ? "paid" : "unpaid", paid);
	}
}
