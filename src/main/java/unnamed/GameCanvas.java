/*
 * Runs the game on one full-screen canvas. Creating it records the screen size, makes the RaceGame
 * singleton the current screen, and starts a thread running a fixed-rate loop. Each pass measures
 * the elapsed milliseconds, passes them to the game's update, requests a repaint, then sleeps out
 * the rest of the frame. Key and pointer events go to whichever FlagListener is current. The loop
 * ends once the game state is 1 or lower, or when an exception escapes it; the canvas then clears
 * the screen and destroys the MIDlet.
 */
package unnamed;

import Game.MIDlet3D;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

	private static GameCanvas instance = null;

	public MIDlet3D midlet;

	private Thread gameThread;

	private FlagListener currentScreen;

	private RaceGame game;

	private long lastTime;

	private short frameDelta;

	private short frameDelay;

	/**
	 * Builds the shared canvas only on the first call, so any later argument is ignored.
	 */
	public final static GameCanvas create( MIDlet3D midlet ) {

		if ( instance == null ) instance = new GameCanvas( midlet );

		return instance;
	}

	public final static GameCanvas getInstance() {

		return instance;
	}

	private GameCanvas( MIDlet3D midlet ) {

		super.setFullScreenMode( true );

		this.midlet = midlet;

		// Target frame length in milliseconds: 100 gives about ten updates a second.
		this.frameDelay = 100;

		this.game = RaceGame.getInstance();

		GameUtil.setScreenSize( ( short ) super.getWidth(), ( short ) super.getHeight() );

		this.setScreen( this.game );

		// The thread starts last because run reads game.state at once, and the game and screen
		// must already be set.
		this.gameThread = new Thread( this );
		this.gameThread.start();
	}

	public final void openUrl( String url ) {

		 try {

			 this.midlet.platformRequest( url );

			 this.midlet.destroyApp( true );

		} catch ( Exception e ) {

			e.printStackTrace();
		}
	}

	public final void setScreen( FlagListener screen ) {

		// The old screen is hidden before the new one is shown; passing null leaves no current
		// screen, so input events are dropped.
		if ( this.currentScreen != null ) {

			this.currentScreen.setVisible( false );
			this.currentScreen = null;
		}

		if ( screen != null ) {

			screen.setVisible( true );
			this.currentScreen = screen;
		}
	}

	public final void run() {

		this.lastTime = GameUtil.now();

		try {

			while ( this.game.state > 1 ) {

				// For example, if the last pass began 120 ms ago, update receives 120.
				this.frameDelta = ( short ) ( GameUtil.now() - this.lastTime );
				this.lastTime = GameUtil.now();

				this.game.update( this.frameDelta );

				this.repaint();

				// This is the time spent in update and the repaint request. If it took 30 ms, the
				// thread sleeps 70; an overrun still sleeps 1 ms so other threads can run.
				long diff = GameUtil.now() - this.lastTime;

				if ( diff < this.frameDelay ) {

					Thread.sleep( this.frameDelay - diff );

				} else Thread.sleep( 1 );
			}

		} catch ( Exception e ) {

			e.printStackTrace();
		}

		// Reached after a normal exit and after an exception alike.
		this.setScreen( null );

		this.midlet.destroyApp( true );
	}

	public final void paint( Graphics g ) {

		if ( this.game.state > 1 ) {

			this.game.render( g );

		}
	}

	public final void hideNotify() {

		// Hiding the canvas pauses the game unless an SMS is pending.
		if ( !GameScene.smsPending ) this.game.pauseGame();
	}

	public final void keyPressed( int keyCode ) {

		if ( this.currentScreen != null ) this.currentScreen.keyPressed( keyCode );
	}

	public final void keyReleased( int keyCode ) {

		if ( this.currentScreen != null ) this.currentScreen.keyReleased( keyCode );
	}

	public final void pointerPressed( int x, int y ) {

		if ( this.currentScreen != null ) this.currentScreen.pointerPressed( x, y );	
	}

	public final void pointerReleased( int x, int y ) {

		if ( this.currentScreen != null ) this.currentScreen.pointerReleased( x, y );
	}

	public final void pointerDragged( int x, int y ) {}
}
