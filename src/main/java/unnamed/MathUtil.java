/*
 * Degree-based trigonometry built on Math, plus rough arcsine and arccosine formulas.
 */
package unnamed;

public abstract class MathUtil {
	
	public static final float sin( float angle ) {
		
		// Both branches equal the sine. For example, sin(60) = cos(30) ≈ 0.866, and sin(120) =
		// cos(390) ≈ 0.866.
		return angle < 90 || (angle > 180 && angle < 270) ?
			( float ) Math.cos( Math.toRadians( 90 - angle ) ) :
				( float ) Math.cos( Math.toRadians( 270 + angle ) );
	}

	public static final double asinApprox( double x ) {
		
		if ( Math.abs( x ) <= 1.0F ) {
			
			// For example, x = 1 gives 1 / 1.28 / 2 ≈ 0.39.
			return x / ( 1 + 0.28 * square( x ) ) / 2.0;
		
		} else {
			
			if ( x < -1.0F ) {
				
				return ( -x / ( square( x ) + 0.28 ) - ( Math.PI / 2.0 ) ) / 2.0;
			} 
			
			return ( -x / ( square( x ) + 0.28 ) + ( Math.PI / 2.0 ) ) / 2.0;
		}
	}
	
	public static final double acosApprox( double x ) {
		
		return asinApprox( Math.sqrt( 1 - square( x ) ) / x );
	}
	
	public static final float cos( float angle ) {
		return ( float ) Math.cos( Math.toRadians( angle ) );
	}
	
	public static final float tan( float angle ) {
		return ( float ) Math.tan( Math.toRadians( angle ) );
	}
	
	public static final double square( double x ) {
		return x * x;
	}
}
