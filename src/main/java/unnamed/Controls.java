package unnamed;

/**
 * String ids of the music volume settings 0 to 3, shown by the pause menus.
 */
public final class Controls {

	/**
	 * These are indexed by the volume setting 0 to 3, so four entries are needed.
	 */
	public static int[] volumeTextIds = { 246, 247, 248, 249 };
}
