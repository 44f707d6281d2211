package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Reads the purchase settings from the application properties (the JAD). "SMS-<k>" holds a
 * comma-separated list, "SMS-<k>-<version>" the text and the number of one message.
 */
public final class ConfigReader {

	private MIDlet midlet;

	public ConfigReader(MIDlet midlet) {
		this.midlet = midlet;
	}

	public final String[] read(int key) {
		return split(midlet.getAppProperty("SMS-" + key));
	}

	public final String[] read(int key, int version) {
		return split(midlet.getAppProperty("SMS-" + key + "-" + version));
	}

	public final String readRegion() { return midlet.getAppProperty("SMS-Region"); }
	public final String readPlatform() { return midlet.getAppProperty("SMS-Platform"); }
	public final String readDeviceId() { return midlet.getAppProperty("SMS-Device"); }
	public final String readSessionToken() { return midlet.getAppProperty("SMS-Session"); }
	public final String readUserTag() { return midlet.getAppProperty("SMS-User"); }
	public final String readChannel() { return midlet.getAppProperty("SMS-Channel"); }

	public final int readAuthMode() {
		String mode = midlet.getAppProperty("SMS-Mode");
		// A missing SMS-Mode gives 0. A value that is not a number after trimming throws
		// NumberFormatException.
		return mode == null ? 0 : Integer.parseInt(mode.trim());
	}

	// A missing property gives two null entries, the most any caller reads.
	private static String[] split(String value) {
		if (value == null) return new String[2];
		int count = 1;
		// There is one part per comma plus one, so "a,,b" gives three parts with an empty middle
		// one.
		for (int i = value.indexOf(','); i != -1; i = value.indexOf(',', i + 1)) count++;
		String[] parts = new String[count];
		int start = 0;
		for (int i = 0; i < count; i++) {
			// The last part runs to the end of the string, so a trailing comma yields an empty
			// last entry.
			int end = i == count - 1 ? value.length() : value.indexOf(',', start);
			parts[i] = value.substring(start, end).trim();
			start = end + 1;
		}
		return parts;
	}
}
