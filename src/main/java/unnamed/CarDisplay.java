package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;

/**
 * Holds the meshes of up to seven car parts, each in its own group, and animates the visible ones
 * each frame.
 */
public final class CarDisplay extends Model3D
{

	private Car           stage;
	public Group[]        partGroups;
	private short[][]     partMeshIds;
	private boolean[]     partVisible;
	private short[]       partFrames;
	// per part: frames of per-mesh scale offsets in percent, -1 hides the mesh
	private byte[][][]    offsets =
	{
		{
			{ 0 }
		},
		{
			{ 0 }
		},
		{
			{ -50, -50, -1 },
			{ 0, 0, 0 },
			{ 30, 30, 10 },
			{ -50, -50, -1 }
		},
		{
			{ 0, -1, -1 },
			{ -1, 0, -1 },
			{ -1, -1, 0 }
		},
		{
			{ 0 }
		},
		{
			{ 0 }
		},
		{
			{ 0,  0 },
			{ 30, 50 }
		}

	};
	private boolean       hidePending;


	// assign meshes appearance texture
	public final void setupAppearances( short[][][] partDefs )
	{
		
		// These arrays are fixed at 7 entries, the same as the offsets table and the hideAllParts
		// loop. A part index of 7 or more fails here even if partDefs is longer.
		this.partVisible = new boolean[ 7 ];
		this.partFrames = new short[ 7 ];
		this.partGroups = new Group[partDefs.length];
		this.partMeshIds = new short[partDefs.length][];
		short count = 0;
		// bug records the last step reached and count the last mesh id, so the log line shows
		// which call threw.
		int bug = -2;
		String pad = null ;
		try
		{

			for(int i1 = 0; i1<partDefs.length; i1++)
			{
			
				this.partGroups[i1] = new Group();
				this.partMeshIds[i1] = new short[partDefs[i1].length];
				for( int i2 = 0; i2<this.partMeshIds[i1].length; i2++)
				{
					
					// Each part definition entry holds the mesh user id at [0] and the text id of
					// the texture name at [1].
					this.partMeshIds[i1][i2] = partDefs[i1][i2][0];
					
					// find the mesh
					
					Mesh mesh = ( Mesh )this.world.find( this.partMeshIds[i1][i2]);
					count = this.partMeshIds[i1][i2];
					
					// current appearance
					
					Appearance appearance = mesh.getAppearance(0);

					// texture name

					pad = RaceGame.getInstance().getTextureName( partDefs[i1][i2][1]);

					bug = -10;
					// load the png and assign it to the appearance's texture
					
					Image image = Image.createImage( dataPaths[0] + pad + ".png" );
					// 100 is Image2D.RGBA, so the PNG's alpha channel is kept.
					Image2D image2D = new Image2D(100, image );
					
					bug = -11;
					
					Texture2D texture = appearance.getTexture(0);
					
					bug = -12;
					
					texture.setImage( image2D );
					// 228 is Texture2D.FUNC_REPLACE: the texture colour replaces the material
					// colour.
					texture.setBlending(228);
					appearance.setTexture( 0, texture);
					
					// color and alpha flags
					
					CompositingMode compositingMode;
					
					(compositingMode = appearance.getCompositingMode()).setBlending(64);
					compositingMode.setColorWriteEnable( true );
					compositingMode.setAlphaWriteEnable( true );
					compositingMode.setDepthTestEnable(  true );
					compositingMode.setDepthWriteEnable( true );					
					appearance.setCompositingMode( compositingMode );
	
					bug = -1;
					
					// assign appearance
					mesh.setAppearance( 0, appearance );
					
					// hide the mesh
					
					mesh.setRenderingEnable( false );
	
					bug = 0;
					
					// detach from parent
					if( mesh.getParent() != null )
					{
						( ( Group )mesh.getParent()).removeChild( mesh );
					}
	
					bug = 1;
					
					// add it to the part group
					this.partGroups[i1].addChild( mesh );
					
	
				}
				// add group into the scene
				bug = 2;
				this.attachChild( this.partGroups[i1]);
				
			}
		}
		catch (Exception e)
		{
			// One failure stops the whole loop, so the parts after it are never built or added.
			System.out.println(" e = " + e + " bug = " + bug + " texName = " + pad + " count = " + count);
		}
		
	}
	

	// animation front end
	public final void updateAnimations(int deltaTime)
	{

		// follow the car's position and heading
		
		this.position = this.stage.getPosition().copy();
		// Both are copied before super.update(), which rebuilds the transform from them.
		this.forward = this.stage.getForward().copy();

		super.update();
		
		for( byte i = 0; i<this.partMeshIds.length; i++)
		{
			// only visible parts other than 0, 1 and 5 are animated
			if ( this.isPartVisible( i ) && (i !=0) && (i !=1) && (i !=5) )
			{
				// part 4 uses the group's keyframe animation
				if( i == 4)
				{
					// For part 4, partFrames holds an animation time, not a frame index into
					// offsets.
					this.partGroups[i].animate( this.partFrames[ i ] );
					
					// loop the animation time
				
					this.partFrames[ i ] += deltaTime;
					
					// The first pass plays times 0 to 800, then repeats from 500 to 800.
					if( this.partFrames[ i ] > 800)
					{
						this.partFrames[ i ] = 500;
					}	
				}
				else
				{
					// parse the meshes of the part
					for(int i1 = 0; i1<this.partMeshIds[i].length; i1++)
					{
						// find the mesh
						short s = this.partMeshIds[i][i1];
						
						Mesh mesh = ( Mesh )this.partGroups[i].find( s );	
						// if offset == -1 disable the mesh
						if( this.offsets[i][this.partFrames[i]][i1] == -1)
						{
							mesh.setRenderingEnable( false );
						}
						// else render the mesh
						else
						{
							mesh.setRenderingEnable( true );
							// set scale according to the offset
							if( i == 2 )
							{
								// Offset -50 scales X and Z to 0.5 and 30 to 1.3; Y stays 1.
								mesh.setScale( (float)(100 + this.offsets[i][this.partFrames[i]][i1] ) / 100, 1.0F,(float)( 100 + this.offsets[i][this.partFrames[i]][i1] ) / 100 );
							}
							else
							if( i == 6 )
							{
								// Part 6 stretches only along Z; offset 50 gives 1.5.
								mesh.setScale( 1.0F, 1.0F, (float)( 100 + this.offsets[i][this.partFrames[i]][i1] ) / 100 );
							}
						}
					}
					
					// increase frame 
					
					this.partFrames[ i ]++;
					
					// part 2 loops frames 1-2; once a hide is pending, the last frame is shown and then the part is hidden
					if( ( i == 2 ) && (this.partFrames[i] > 2) )
					{
						if( this.hidePending )
						{
							// This must run while hidePending is still true, so setPartVisible
							// takes the real hiding path instead of starting another pending hide.
							setPartVisible( i, -1, false );
							this.hidePending = false;
						}
						else
						if(!this.hidePending)
						{
							// Frame 0 is shown only when the part first appears.
							this.partFrames[ i ] = 1;
						}
					}
					// else repeat the animation
					else
					if(this.partFrames[ i ]  == this.offsets[i].length)
					{
						this.partFrames[i]  = 0;
					}
					
				}
				
			}
	
		}
	}


	public CarDisplay()
	{
		super();
	}

	public final void bindStage(Car stage)
	{
		this.stage = stage;
		this.position = this.stage.getPosition().copy();
		this.forward = this.stage.getForward().copy();

		super.update();

	}

	
	public final void enter()
	{
		if( RaceGame.getInstance().soundOn == 1 )
		{
			GameScene.addNode( this );
		}
	}

	public final void exit()
	{
		
		GameScene.removeNode( this );
	}
	

	public final boolean isPartVisible(byte part)
	{
		return this.partVisible[part];
	}
	

	public final void setPartVisible(byte part, int skipIndex, boolean visible)
	{
		// While soundOn is 0, visibility never changes.
		if( RaceGame.getInstance().soundOn == 0)
		{
			return;
		}
		// nothing to do if the visibility is unchanged
		if(this.partVisible[part] == visible)
		{
			return;
		}
		// set part visibility
		this.partVisible[part]  = visible;
		// Any change of visibility restarts the animation from frame 0.
		this.partFrames[part]  = 0;
		
		// parse the meshes of the part
		
		for( int i = 0; i<this.partMeshIds[part].length; i++)
		{
			// find the mesh
			
			Mesh mesh = ( Mesh )this.partGroups[part].find( this.partMeshIds[part][i] );

			// skip mesh with index = skipIndex
			if( skipIndex != i)
			{
				// hiding part 2 for the first time lets its animation finish first

				if( (part == 2 ) && ( visible == false ) && (this.hidePending == false ) )
				{
					this.hidePending = true;
					// Frame 3 is the final row of part 2. The part stays visible so
					// updateAnimations plays that row once, then hides the part.
					this.partFrames[ part ] = 3;
					this.partVisible[ part ] = true;
				}
				else
				{
					mesh.setRenderingEnable(this.partVisible[ part ]);
				}
			}
			
		}
		// a hide done at once ends any pending one
		if( ( part == 2 ) && !this.partVisible[ part ] )
		{
			this.hidePending = false;
		}

	}


	public final void hideAllParts()
	{
		// Starts at 1, so part 0 is never hidden here.
		for(byte b = 1; b < 7;b++ )
		{
			// hide the part
			
			setPartVisible( b, -1, false );
		}
	}

}
