package unnamed;

/**
 * Vectors and point are stored as 3 floating point values.
 */
public final class Vector3 {
	public float x, y, z;
	
	public static final Vector3 unitX = new Vector3(1, 0, 0);
	public static final Vector3 unitY = new Vector3(0, 1, 0);
	public static final Vector3 unitZ = new Vector3(0, 0, 1);
	
	static {
		new Vector3(0, 0, 0);
	}
	
	public Vector3() {
		x = y = z = 0.0f;
	}
	
	public Vector3(final float x, final float y, final float z) { 
		this.x = x;
		this.y = y ;
		this.z = z;
	}	
	
	public final Vector3 copy() {
		return new Vector3(x, y, z);
	}
	
	public final float length() {
		return (float)Math.sqrt(x*x + y*y + z*z);
	}
	
	public final void set(final float x, final float y, final float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public final Vector3 add(final Vector3 V) {
		Vector3 result = new Vector3();
		
		result.x = x + V.x;
		result.y = y + V.y;
		result.z = z + V.z;		
		
		return result;
	}
	
	public final Vector3 subtract(final Vector3 V) {
		Vector3 result = new Vector3();
		
		result.x = x - V.x;
		result.y = y - V.y;
		result.z = z - V.z;		
		
		return result;
	}
	
	public final Vector3 scale(final float scalar) {
		Vector3 V = new Vector3();
		
		V.x = x * scalar;
		V.y = y * scalar;
		V.z = z * scalar;
				
		return V;
	}	
	
	public final float dot(final Vector3 V) {		
		return ((x * V.x) + (y * V.y) + (z * V.z)); 
	}
	
	public final Vector3 cross(final Vector3 V) {
		Vector3 result = new Vector3();
		
		result.x = (y * V.z) - (z * V.y);
		// For v=(0,0,1) and unitY this gives (-1,0,0). The result is always normalized, so callers
		// get only a direction.
		result.y = (z * V.x) - (x * V.z);
		result.z = (x * V.y) - (y * V.x);
		
		result.normalize();
		
		return result;
	}
	
	// normalizes this vector in place and returns a scaled copy
	public final Vector3 setLength(final float length) {
		// This vector itself becomes unit length as a side effect.
		normalize();
		return scale(length);
	}	
	
	// Scales this vector in place to a length of 1.
	// Vectors of length 0 or 1 are left unchanged.
	public final void normalize() {
		float length = length();
		
		// Exact float checks, so a length very close to 1 is still divided.
		if(length == 0 || length == 1) return;
		
		x /= length;
		y /= length;
		z /= length;		
	}
	
	// Checks if two vectors have identical components
	public final boolean equalTo(final Vector3 v) {
		// Exact float comparison, so values that differ only by rounding do not count as equal.
		if(x != v.x) return false;		
		else if(y != v.y) return false;
		else if(z != v.z) return false;
		else return true;
	}
	
	/**
	 * Creates a new vector by rotating this vector around the 
	 * Y axis by the given angle. The length of the vector is 
	 * preserved after a rotation.
	 */
	public final Vector3 rotate(int angle) {
		// create a new vector using the tangent, 
		// which will be the x and z coordinates
		// of the new vector.
		float vectorLength = length();
		// For a 45-degree angle, tan is 1, so the sideways offset equals the vector's length.
		float tangentLength = vectorLength * MathUtil.tan(angle);
		// Adds a sideways offset perpendicular to the vector and the Y axis, then scales the sum
		// back to the original length.
		Vector3 tangentVector = cross(unitY).setLength(tangentLength);		
		Vector3 veer = add(tangentVector).setLength(vectorLength);
		
		return veer; 		
	}
}
