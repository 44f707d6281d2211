/*
 * Places one track piece on a hexagonal grid and answers pointer hit tests against it.
 * setGridPosition turns a row and column into the cell centre (x, z). It then uses type to pick an
 * entry point position, a heading angle for body, a facing direction and a target point offset
 * sideways from position. isInSector tests whether a pointer lies on the piece's lane for that
 * type. Nodes link through prev and next, and setGridPosition must run before the hit tests and
 * target getters, which read what it sets.
 */
package unnamed;

public final class TrackNode extends GameUtil {

	/**
	 * Selects the piece layout in setGridPosition and isInSector; values outside 1..30 match no
	 * case there, and isInSector then reports a hit anywhere.
	 */
	public byte type;
	public float x;
	public float z;
	private int angle;
	
	/**
	 * Hex grid spacing from size 100: columns are 150 apart, rows are size·cos(30) apart, and odd
	 * rows are shifted by half of each.
	 */
	private float colSpacing;
	private float rowSpacing;
	private float colOffset;
	private float rowOffset;

	public float size;
	/**
	 * Inset that narrows each hit band in isInSector on both sides.
	 */
	private float margin;
	
	public TrackNode prev;
	public TrackNode next;
	
	/**
	 * Entry point for the current type; body.position holds the cell centre instead.
	 */
	public Vector3 position;//world pos
	/**
	 * Point the piece leads to; for types up to 6 it is the same Vector3 object as position.
	 */
	public Vector3 target;
	public Vector3 facing;
	
	public Model3D body;
	
	public short rank;

	
	public TrackNode(int typ) {
		type = (byte)typ;
		margin = 1.5f;
		size = 100f;
		colSpacing = (size / 2) + size;
		rowSpacing = size * MathUtil.cos(30);
		colOffset = colSpacing / 2;
		rowOffset = rowSpacing / 2;
		facing = new Vector3();
		
		body = new Model3D();
	}
	
	/**
	 * Disposes every following node recursively before this node's body, so calling it on the head
	 * clears the whole chain; recursion depth grows with chain length.
	 */
	public final void dispose() {
		prev = null;
		if (next != null) {
			next.dispose();
			next = null;
		}
		body.dispose();
		body = null;
	}
	
	/**
	 * Even rows start at x 0; odd rows are shifted by half a column and half a row. For row 3, col
	 * 2: x = 75 + 2·150 = 375 and z = rowOffset + 1·rowSpacing.
	 */
	public final void setGridPosition(int row, int col) {
		Vector3 off = null;
		float unit = size / 4;
		
		if (row % 2 == 0) {
			x = col * colSpacing;
			z = (row / 2) * rowSpacing;
		} else {
			x = colOffset + (col * colSpacing);
			z = rowOffset + ((row / 2) * rowSpacing);
		}

		//initial position
		switch (type) {
		case 1: case 4: {
			position = new Vector3(x, 0, z);
			angle = -60;
			break;
		}
		case 2: case 5: {
			position = new Vector3(x, 0, z);
			angle = 60;
			break;
		}
		case 3: case 6: {
			position = new Vector3(x, 0, z);
			angle = 0;
			break;
		}
		case 7: case 19: {
			position = new Vector3(x + (unit * 3), 0, z - (unit * MathUtil.cos(30) * 2) );
			angle = 120;
			break;
		}
		case 8: case 20: {
			position = new Vector3(x + (unit * 3), 0, z + (unit * MathUtil.cos(30) * 2) );
			angle = 60;
			break;
		}
		case 9: case 21: {
			position = new Vector3(x, 0, z + (size * MathUtil.cos(30)) );
			angle = 0;
			break;
		}
		case 10: case 22: {
			position = new Vector3(x - (unit * 3), 0, z + (unit * MathUtil.cos(30) * 2) );
			angle = -60;
			break;
		}
		case 11: case 23: {
			position = new Vector3(x - (unit * 3), 0, z - (unit * MathUtil.cos(30) * 2) );
			angle = -120;
			break;
		}
		case 12: case 24: {
			position = new Vector3(x, 0, z - (size * MathUtil.cos(30)) );
			angle = 180;
			break;
		}
		case 13: case 25: {
			position = new Vector3(x + unit, 0, z - (unit * MathUtil.cos(30) * 2) );
			angle = 120;
			break;
		}
		case 14: case 26: {
			position = new Vector3(x + (unit * 2), 0, z  );
			angle = 60;
			break;
		}
		case 15: case 27: {
			position = new Vector3(x + unit, 0, z + (unit * MathUtil.cos(30) * 2) );
			angle = 0;
			break;
		}
		case 16: case 28: {
			position = new Vector3(x - unit, 0, z + (unit * MathUtil.cos(30) * 2) );
			angle = -60;
			break;
		}
		case 17: case 29: {
			position = new Vector3(x - (unit * 2), 0, z  );
			angle = -120;
			break;
		}
		case 18: case 30: {
			position = new Vector3(x - unit, 0, z - (unit * MathUtil.cos(30) * 2) );
			angle = 180;
			break;
		}
		default: break;
		}

		//facing direction
		switch (type) {
		case 1: case 14: case 29: {
			facing.set(0, 0, -1);
			break;
		}
		case 2: case 15: case 30: {
			facing.set(MathUtil.sin(120), 0, MathUtil.cos(120));
			break;
		}
		case 3: case 16: case 25: {
			facing.set(MathUtil.sin(60), 0, MathUtil.cos(60));
			break;
		}
		case 4: case 17: case 26: {
			facing.set(0, 0, 1);
			break;
		}
		case 5: case 18: case 27: {
			facing.set(MathUtil.sin(300), 0, MathUtil.cos(300));
			break;
		}
		case 6: case 13: case 28: {
			facing.set(MathUtil.sin(240), 0, MathUtil.cos(240));
			break;
		}
		case 7: case 22: {
			facing.set(MathUtil.sin(210), 0, MathUtil.cos(210));
			break;
		}
		case 8: case 23: {
			facing.set(MathUtil.sin(150), 0, MathUtil.cos(150));
			break;
		}
		case 9: case 24: {
			facing.set(1, 0, 0);
			break;
		}
		case 10: case 19: {
			facing.set(MathUtil.sin(30), 0, MathUtil.cos(30));
			break;
		}
		case 11: case 20: {
			facing.set(MathUtil.sin(330), 0, MathUtil.cos(330));
			break;
		}
		case 12: case 21: {
			facing.set(-1, 0, 0);
			break;
		}
		default: break;
		}
		
		// Types 1..6 use position itself. Types 7..12 and 13..18 step 75 or 25 along unitY ×
		// facing, while 19..24 and 25..30 step the same amounts along facing × unitY, the opposite
		// side.
		if (type <= 6) {
			target = position;
		} else
		if (type <= 12) {
			off = Vector3.unitY.cross(facing);
			target = position.add( off.scale(75) );
		} else
		if (type <= 18) {
			off = Vector3.unitY.cross(facing);
			target = position.add( off.scale(25) );
		} else
		if (type <= 24) {
			off = facing.cross(Vector3.unitY);
			target = position.add( off.scale(75) );
		} else
		if (type <= 30) {
			off = facing.cross(Vector3.unitY);
			target = position.add( off.scale(25) );
		}
		
		// The model sits at the cell centre and turns by angle; position only affects target and
		// the ring tests.
		body.position.set(x, 0, z);
		body.setHeading(angle);
		body.update();
	}

	/**
	 * True when the pointer is closer than half of size, 50 units, to body.
	 */
	public final boolean isInRange(Vector3 mouse) {
		if ( body.distanceTo(mouse) * 2 < size ) {
			return true;
		}
		return false;
	}
	
	/**
	 * With size 100 and margin 1.5, circuit is 25. Straight types 1..6 accept x within ±23.5 of
	 * the centre, after rotating the pointer about body by -60 or 60 for the slanted ones. Types
	 * 7..12 and 19..24 accept distances from position between 51.5 and 98.5, and 13..18 and 25..30
	 * accept distances between 1.5 and 48.5.
	 */
	public final boolean isInSector(Vector3 mouse) {
		float circuit = size / 4;

		switch (type) {
		case 1: case 4: {
			if (mouse.x < x + circuit - margin && mouse.x > x - circuit + margin) {
				return true;
			}
			break;
		}
		case 2: case 5: {
			Vector3 m = mouse.subtract(body.position);
			m = m.rotate(-60);
			Vector3 mm = body.position.add(m);
			if (mm.x < x + circuit - margin && mm.x > x - circuit + margin) {
				return true;
			}
			break;
		}
		case 3: case 6: {
			Vector3 m = mouse.subtract(body.position);
			m = m.rotate(60);
			Vector3 mm = body.position.add(m);
			if (mm.x < x + circuit - margin && mm.x > x - circuit + margin) {
				return true;
			}
			break;
		}
		case 7: case 8: case 9: case 10: case 11: case 12:
		case 19: case 20: case 21: case 22: case 23: case 24: {
			float d = mouse.subtract(position).length();
			if (d > circuit * 2 + margin && d < size - margin) {
				return true;
			}
			break;
		}
		case 13: case 14: case 15: case 16: case 17: case 18:
		case 25: case 26: case 27: case 28: case 29: case 30: {
			float d = mouse.subtract(position).length();
			if (d > margin && d < circuit * 2 - margin) {
				return true;
			}
			break;
		}
		default: return true;
		} 

		
		return false;
	}
	
	/**
	 * Reads target as last set by setGridPosition.
	 */
	public final float getTargetX() {
		return target.x;
	}
	
	public final float getTargetZ() {
		return target.z;
	}
	
}
