package Game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import PribeNex.PribeNex_2;
import unnamed.GameCanvas;
import unnamed.GameScene;
import unnamed.RaceGame;

public class MIDlet3D extends MIDlet {

	/**
	 * Runs again on every resume: GameCanvas.create is called each time, but the check below makes
	 * the SDK only once.
	 */
	protected void startApp() {

		Display.getDisplay( this ).setCurrent( GameCanvas.create( this ) );

		// The community SDK is made once; it takes its server from the PribeNex-Server property.
		if ( GameScene.pribeNex == null ) GameScene.pribeNex = new PribeNex_2( this, GameCanvas.getInstance() );
	}

	protected void pauseApp() {

		RaceGame.getInstance().pauseGame();
	}

	public void destroyApp( boolean unconditional ) {

		this.notifyDestroyed();
	}
}
