/*
 * Static helpers shared by the game: stored screen size, a lazily made small font, a clock-seeded
 * random source, PNG and string-table loading from fixed data folders, and substitution of values
 * into "%s" placeholders. loadStrings reads a table through DataLoader and keeps one column, so
 * the getters and formatters look a string up by its row id. Id 0 always yields an empty string.
 * Failures are printed, and the last message and exception text are kept in errors.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public abstract class GameUtil {

	/**
	 * Order matters: loadImage indexes this array by its type byte, and entry 3 is the folder that
	 * string and track tables are read from.
	 */
	public static String[] dataPaths = new String[] {
		"/Data/m3g/", "/Data/map/", "/Data/quest/", "/Data/script/", "/Data/snd/", "/Data/ui/", "/"
	};

	private static short screenWidth;

	private static short screenHeight;

	private static Font font;

	private static Random random;

	private static String[] strings;

	private static String[] errors = new String[] { "", "" };

	public final static void setScreenSize( short width, short height ) {

		screenWidth = width;
		screenHeight = height;
	}

	public final static short getScreenWidth() {

		return screenWidth;
	}

	public final static short getScreenHeight() {

		return screenHeight;
	}

	public final static Font getFont() {
		// Face 0 and style 0 are the MIDP system face and plain style.
		if ( font == null ) font = Font.getFont( 0, 0, Font.SIZE_SMALL );

		return font;
	}

	public final static long now() {

		return System.currentTimeMillis();
	}

	public final static int randomInt( int bound ) {

		// Seeded from the clock on first use; bound must be positive.
		if ( random == null ) random = new Random( now() );
		return random.nextInt( bound );
	}

	public final static boolean loadStrings( String path ) {

		DataLoader loader = DataLoader.getInstance();

		// Only column 1 of each row is kept, so a string's id is its row index in the table.
		if ( ( ( DataLoader ) loader ).loadResource( dataPaths[ 3 ] + path, "cwa" ) ) {

			Object[][] data = loader.getCells();
			loader.reset();

			GameUtil.strings = new String[ data.length ];

			for ( int i = 0; i < data.length; i++ )
				GameUtil.strings[ i ] = ( String ) data[ i ][ 1 ];

			return true;
		}

		return false;
	}

	public final static int getStringWidth( int id ) {

		return measureWidth( GameUtil.getString( id ) );
	}

	public final static int measureWidth( String string ) {

		return getFont().stringWidth( string );
	}

	public final static String getString( int id ) {

		// Id 0 is answered without touching the table, so it also works before any table is
		// loaded.
		if ( id == 0 ) return "";

		return strings[ id ];
	}

	public final static String formatInt( int id, int arg ) {

		if ( id == 0 ) return "";

		// Only the first "%s" is replaced. For example, "Lap %s/3" with 2 gives "Lap 2/3".
		int index = GameUtil.getString( id ).indexOf( "%s" );

		if ( index == -1 ) return GameUtil.getString( id );

		return GameUtil.getString( id ).substring( 0, index ) + arg + GameUtil.getString( id ).substring( index + 2 );
	}

	public final static String formatString( int id, String arg ) {

		if ( id == 0 ) return "";

		int index = GameUtil.getString( id ).indexOf( "%s" );

		if ( index == -1 ) return GameUtil.getString( id );

		return GameUtil.getString( id ).substring( 0, index ) + arg + GameUtil.getString( id ).substring( index + 2 );
	}

	public final static String formatInts( int id, int[] args ) {

		if ( id == 0 ) return "";

		String string = "";
		int fromIndex = 0;
		int toIndex = 1;
		// The first placeholder takes args[1] and the second takes args[0], so args needs at least
		// two entries. For example, "%s of %s" with {3, 5} gives "5 of 3".
		int index = GameUtil.getString( id ).indexOf( "%s", 0 );

		if ( index == -1 ) return GameUtil.getString( id );

		while ( index != -1 ) {

			string += GameUtil.getString( id ).substring( fromIndex, index ) + args[ toIndex ];
			toIndex--;
			fromIndex = index + 2;
			index = GameUtil.getString( id ).indexOf( "%s", fromIndex );
		}

		return string + GameUtil.getString( id ).substring( fromIndex );
	}

	public final static String formatStrings( int id, String[] args ) {

		if ( id == 0 ) return "";

		String string = "";
		int fromIndex = 0;
		int toIndex = 0;
		int index = GameUtil.getString( id ).indexOf( "%s", 0 );

		if ( index == -1 ) return GameUtil.getString( id );

		while ( index != -1 ) {

			// Arguments are used in order, args[0] first, so args needs one entry per placeholder.
			string += GameUtil.getString( id ).substring( fromIndex, index ) + args[ toIndex ];
			toIndex++;
			fromIndex = index + 2;
			index = GameUtil.getString( id ).indexOf( "%s", fromIndex );
		}

		return string + GameUtil.getString( id ).substring( fromIndex );
	}

	public final static Image loadImage( byte type, String name ) {

		Image image = null;

		try { 

			// On failure the error is logged and null is returned, so callers must check for null.
			image = Image.createImage( dataPaths[ type ] + name + ".png" );

		} catch ( Exception e ) {

			GameUtil.logError( e, dataPaths[ type ] + name + ".png error!!!" );
		}

		return image;
	}

	public final static void logError( Throwable e, String information ) {

		// errors[0] holds the last message and errors[1] the last exception text; a null input
		// stores "".
		if ( information != null ) {
			
			errors[ 0 ] = information;
			System.out.println( errors[ 0 ] );
		
		} else {
			
			errors[ 0 ] = "";
			System.out.println( errors[ 0 ] );
		}

		if ( e != null ) {
			
			e.printStackTrace();
			errors[ 1 ] = e.toString();

		} else errors[ 1 ] = "";
	}
}
