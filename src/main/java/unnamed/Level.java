/*
 * Builds a race track from a grid table and follows the player along it. load reads the grid,
 * makes a TrackNode for each non-zero cell, and picks the node at the start cell. It then links
 * nodes into a doubly linked chain, each time finding the node that lies one step along the
 * current node's exit direction, and numbers them by rank. During the race, updateDirection moves
 * the player's node along the chain and sets a turn angle from the upcoming node's type. The side
 * field picks which way the chain is driven.
 */
package unnamed;

import java.util.Vector;

public final class Level extends GameUtil {

	public Car player;

	public TrackNode currentNode;

	private Vector nodes;

	public float startX;

	public float startZ;

	public Vector3 startDir;

	public short nodeIndex;

	public byte turnAngle;

	private byte side;

	public final void release() {
		
		this.currentNode.prev.next = null;
		this.currentNode.prev = null;

		this.currentNode.dispose();
		this.currentNode = null;
		this.player = null;
	}

	public final boolean load( byte type, byte level, byte side, short startX, short startY ) {

		this.side = side;

		DataLoader loader = DataLoader.getInstance();

		// For example, type 1 and level 2 read dataPaths[3] + "track12" as a 2d table.
		if ( ((DataLoader) loader).loadResource( dataPaths[3] + "track" + type + level, "2d" ) ) {	
			
			short[][] data = loader.table2d;
			loader.reset();
			
			// startX and startY must name a non-zero cell, because the start node is used straight
			// away. The start gets rank 0, expandNode numbers the following nodes 1, 2 and so on,
			// and the pool vector is dropped once linking is done.
			this.currentNode = this.buildNodes( data, startX, startY );
			this.nodeIndex = 0;
			this.currentNode.rank = this.nodeIndex;
			expandNode( this.currentNode );
			this.nodes = null;
			System.gc();
			return true;
		}

		return false;
	}

	/**
	 * Advances the player to the neighbouring node once its position is in that node's range. On
	 * the right side the chain is walked through prev instead of next, so progress counts nodes
	 * the same way on both sides.
	 */
	public final void updateDirection() {

		TrackNode node = this.player.node;

		if ( this.isRightSide() ) {

			if ( this.player.reversed ) {

				if ( node.next.isInRange( this.player.getPosition() ) ) {
					this.player.setNode( node.next );
					this.player.progress--;
				}

			} else {

				if ( node.prev.isInRange( this.player.getPosition() ) ) {
					this.player.setNode( node.prev );
					this.player.progress++;
				}
			}

		} else {

			if ( this.player.reversed ) {
				if ( node.prev.isInRange( this.player.getPosition() ) ) {
					this.player.setNode( node.prev );
					this.player.progress--;
				}
			} else {
				if ( node.next.isInRange( this.player.getPosition() ) ) {
					this.player.setNode( node.next );
					this.player.progress++;
				}
			}
		}

		// While reversed, turnAngle keeps its previous value.
		if ( !this.player.reversed ) {
			
			// turn angle depends on the type of the upcoming node
			TrackNode next = this.player.node;
			next = this.isRightSide() ? next.prev : next.next;

			// On the left side, types 7 to 12 give 60, 13 to 18 give 90, 19 to 24 give -60 and 25
			// to 30 give -90; the right side flips each sign. For example, type 15 on the left
			// gives 90.
			if ( next.type > 6 && next.type <= 12 ) {
				
				this.turnAngle = ( byte ) ( this.isRightSide() ? -60 : 60 );
			
			} else if ( next.type > 12 && next.type <= 18 ) {
			
				this.turnAngle = ( byte ) ( this.isRightSide() ? -90 : 90 );
			
			} else if ( next.type > 18 && next.type <= 24 ) {

				this.turnAngle = ( byte ) ( this.isRightSide() ? 60 : -60 );

			} else if ( next.type > 24 && next.type <= 30 ) {

				this.turnAngle = ( byte ) ( this.isRightSide() ? 90 : -90 );
				
			} else {

				this.turnAngle = 0;
			}
			
		}
	}

	public final boolean isRightSide() {

		return this.side == 1;
	}

	private TrackNode buildNodes( short[][] data, short startX, short startY ) {

		this.nodes = new Vector();

		TrackNode start = null;

		// Rows are y and columns are x; a cell's value becomes the node type, and 0 means no node.
		for ( int y = 0, x = 0; y < data.length; y++ ) {

			for ( x = 0; x < data[y].length; x++ ) {

				if ( data[ y ][ x ] != 0 ) {

					TrackNode node = new TrackNode( data[ y ][ x ] );
					node.setGridPosition( y, x );
					this.nodes.addElement( node );

					if ( y == startY && x == startX ) {

						this.startX = node.x;
						this.startZ = node.z;

						// The right side uses setLength(-1) on the facing, matching the prev-ward
						// walk in updateDirection.
						if ( this.isRightSide() ) this.startDir = node.facing.setLength( -1 );
						else this.startDir = node.facing;

						start = node;
					}
				}
			}
		}

		return start;
	}

	private void expandNode( TrackNode node ) {

		TrackNode nextNode = node.next;

		// Only a node that has no next link yet is extended.
		if ( nextNode == null ) {

			nextNode = null;

			Vector3 facing = new Vector3();
			// Each group of five types shares one exit heading in degrees: 180, 120, 60, 0, 300 or
			// 240. These are six directions 60 degrees apart. A type not listed leaves facing as
			// constructed.
			switch ( node.type ) {

			case 1:
			case 7:
			case 13:
			case 23:
			case 30:
				facing.set( 0, 0,-1 );
				break;

			case 2:
			case 8:
			case 14:
			case 24:
			case 25:
				facing.set( MathUtil.sin( 120 ), 0, MathUtil.cos( 120 ) );
				break;

			case 3:
			case 9:
			case 15:
			case 19:
			case 26:
				facing.set( MathUtil.sin( 60 ), 0, MathUtil.cos( 60 ) );
				break;

			case 4:
			case 10:
			case 16:
			case 20:
			case 27:
				facing.set( 0, 0, 1 );
				break;

			case 5:
			case 11:
			case 17:
			case 21:
			case 28:
				facing.set( MathUtil.sin( 300 ), 0, MathUtil.cos( 300 ) );
				break;

			case 6:
			case 12:
			case 18:
			case 22:
			case 29:
				facing.set( MathUtil.sin( 240 ), 0, MathUtil.cos( 240 ) );
				break;
			}

			// The probe point lies about 0.866 × size ahead of the node's centre; for a size of 10
			// that is about 8.66 units.
			Vector3 target = node.body.position.add( facing.scale( node.size * MathUtil.cos( 30 ) ) );

			// Linear search over the still unlinked nodes. The first node whose range holds the
			// probe is removed from the pool, so it can't be linked twice, and recursion continues
			// from it. The recursion depth therefore grows with track length, and the chain ends
			// when no node matches.
			for ( int i = 0; i < this.nodes.size(); i++ ) {

				TrackNode next = ( TrackNode ) this.nodes.elementAt( i );

				if ( next.isInRange( target ) ) {

					this.nodes.removeElement( next );
					node.next = next;
					next.prev = node;
					this.nodeIndex++;
					next.rank = this.nodeIndex;
					expandNode( next );
					break;
				}
			}
		}
	}
}
