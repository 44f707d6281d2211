/*
 * Base for objects placed in an M3G scene. Each object owns a Group node and keeps position,
 * forward, up and scale, pushing them into the group's translation, transform and scale. Movement
 * methods change a vector and at once reapply only the part it affects, while update reapplies all
 * three. Rotation is about the vertical axis only, taken from the angle between forward and the Z
 * axis.
 */
package unnamed;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

public abstract class SceneObject extends FlagChain {

	public Group group = null;

	public Vector3 position;
	public Vector3 forward;
	public Vector3 up;
	public Vector3 scale;
	public boolean shown;

	public Transform transform = null;

	public SceneObject() {
		
		this.group = new Group();
		this.position = new Vector3( 0, 0, 0 );
		this.forward = new Vector3( 0, 0, 1 );
		this.up = new Vector3( 0, 1, 0 );
		this.transform = new Transform();
		this.scale = new Vector3( 1, 1, 1 );

		this.shown = true;
	}

	/**
	 * Children are removed from index 0 until none remain, then every reference is dropped; the
	 * object can't be used afterwards.
	 */
	public void dispose() {
		
		while ( this.group.getChildCount() > 0 ) this.group.removeChild( this.group.getChild( 0 ) );
		this.group = null;

		if ( this.position != null ) this.position = null;
		if ( this.forward != null ) this.forward = null;
		if ( this.up != null ) this.up = null;
		if ( this.scale != null ) this.scale = null;
		if ( this.transform != null ) this.transform = null;
	}

	public void setShown( boolean shown ) {
		
		this.shown = shown;
	}
	
	public final void update() {
		
		this.applyRotation();
		this.applyScale();
		this.applyTranslation();
	}
	
	public final void moveLeft( float length ) {
		
		// Moves along forward × up, the direction perpendicular to both.
		Vector3 left = this.forward.cross( this.up );
		this.position = this.position.add( left.scale( length ) );
		this.applyTranslation();
	}
	
	public final void moveUp( float length ) {
		
		this.position = this.position.add( this.up.scale( length ) );
		this.applyTranslation();
	}
	
	public final void moveForward( float length ) {
		
		this.position = this.position.add( this.forward.scale( length ) );
		this.applyTranslation();
	}
	
	public final void turn( float angle ) {
		
		// A sideways offset of length tan(angle) added to the unit forward vector, then
		// renormalised, turns it by angle. For example, 45 gives an offset of length 1.
		float m = MathUtil.tan( angle );
		Vector3 axis = this.forward.cross( this.up );
		Vector3 offset = axis.setLength( m );
		this.forward = this.forward.add( offset );
		this.forward.normalize();
		this.applyRotation();
	}
	
	public final void setHeading( int phi ) {
		
		// phi is measured from +Z toward +X, so 90 gives (1, 0, 0); the rotation is rebuilt only
		// when the direction changes.
		Vector3 direction = new Vector3( MathUtil.sin( phi ), 0, MathUtil.cos( phi ) );
		direction.normalize();
		
		if ( !this.forward.equalTo( direction ) ) {
			
			this.forward = direction;
			this.applyRotation();
		}
	}
	
	public final float distanceTo( Vector3 position ) {
		
		return ( this.position.subtract( position ) ).length();
	}

	public final void applyTranslation() {
		
		this.group.setTranslation( this.position.x, this.position.y, this.position.z );
	}
	
	public final void applyRotation() {

		// c is the cosine of forward's angle to Z. The square root loses the sign, so it is taken
		// from forward.x. For example, forward (1, 0, 0) gives c = 0 and s = 1.
		float c = Vector3.unitZ.dot( this.forward );
		float s = ( float ) Math.sqrt( 1 - c * c );
		
		if ( this.forward.x < 0 ) s = -s;
		
		TransformBuilder builder = new TransformBuilder();
		// The generic transform holds only this Y-axis rotation; its fourth row adds no offset,
		// because translation and scale are set as separate M3G components.
		this.group.getTransform( this.transform );
		builder.begin( this.transform );
		
		builder.setRow( 0, c, 0, s, 0 );
		builder.setRow( 1, 0, 1, 0, 0 );
		builder.setRow( 2, -s, 0,  c, 0 );
		builder.setRow( 3, 0, 0, 0, 1 );
		builder.end( this.transform );
		this.group.setTransform( this.transform );
		builder.release();
	}
	
	public final void applyScale() {

		this.group.setScale( this.scale.x, this.scale.y, this.scale.z );
	}
	
	public final void attachChild( Node node ) {
		
		// M3G rejects adding a node that already has a parent, so it is detached first; that
		// parent must be a Group.
		if ( node.getParent() != null ) ( ( Group ) node.getParent() ).removeChild( node );
		
		this.group.addChild( node );
	}
}
