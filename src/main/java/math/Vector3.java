/*
 * Mutable 3D float vector whose arithmetic methods overwrite this instance and return it, so calls
 * chain, as in v.set(a).sub(b).nor(). Each such operation ends in set(x, y, z). Matrix products
 * read the libGDX Matrix4 value array through its named indices. X, Y, Z and ZERO are shared
 * instances, so calling a mutating method on one changes it for every user; copy first with the
 * copy constructor.
 */
package math;

import com.badlogic.gdx.math.Matrix4;

import java.io.Serializable;

import com.badlogic.gdx.utils.NumberUtils;

public class Vector3 implements Serializable
{

	public Vector3() {}
	
	public Vector3(Vector3 v)
	{
		set(v);
	}

	public Vector3(float x, float y, float z)
	{
		set(x, y, z);
	}


	public float x;

	public float y;

	public float z;
	
	
	public static final Vector3 X = new Vector3(1, 0, 0);

	public static final Vector3 Y = new Vector3(0, 1, 0);

	public static final Vector3 Z = new Vector3(0, 0, 1);

	public static final Vector3 ZERO = new Vector3(0, 0, 0);


	private static final Matrix4 TMP_MATRIX = new Matrix4();

	public Vector3 add (float x, float y, float z) {
		return this.set(this.x + x, this.y + y, this.z + z); 
	}

	public Vector3 add(Vector3 vector) {
		return this.add(vector.x, vector.y, vector.z);
	}

	/**
	 * Cross product of this with (x, y, z); (1,0,0) crossed with (0,1,0) gives (0,0,1). The
	 * right-hand side uses the old components because set receives all three at once.
	 */
	public Vector3 crs(float x, float y, float z) {
		return this.set(this.y * z - this.z * y, this.z * x - this.x * z, this.x * y - this.y * x);
	}
	
	public Vector3 crs(Vector3 vector) {
		return this.set(y * vector.z - z * vector.y, z * vector.x - x * vector.z, x * vector.y - y * vector.x);
	}

	public float dot(Vector3 vector) {
		return x * vector.x + y * vector.y + z * vector.z;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		Vector3 other = (Vector3)obj;
		// Uses NumberUtils.floatToIntBits, the same conversion hashCode uses, so equal vectors always hash
		// alike.
		if (NumberUtils.floatToIntBits(x) != NumberUtils.floatToIntBits(other.x)) return false;
		if (NumberUtils.floatToIntBits(y) != NumberUtils.floatToIntBits(other.y)) return false;
		return NumberUtils.floatToIntBits(z) == NumberUtils.floatToIntBits(other.z);
	}
	
	/**
	 * Uses float ==, so -0f counts as zero here, while equals tells 0f and -0f apart by their
	 * bits.
	 */
	public boolean isZero()
	{
		return x == 0 && y == 0 && z == 0;
	}

	public float len() {
		return (float)Math.sqrt(x * x + y * y + z * z);
	}

	public float len2() {
		return x * x + y * y + z * z;
	}

	@Override
	public int hashCode() {
		// Folds the three bit patterns together with multiplier 31, starting from 1.
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + NumberUtils.floatToIntBits(x);
		result = PRIME * result + NumberUtils.floatToIntBits(y);
		result = PRIME * result + NumberUtils.floatToIntBits(z);
		return result;
	}

	/**
	 * Transforms as a point: the upper 3x3 part plus the translation entries M03, M13 and M23,
	 * with w taken as 1 and the bottom row unused.
	 */
	public Vector3 mul (Matrix4 matrix) {
		float[] l_mat = matrix.val;
		return this.set(x * l_mat[Matrix4.M00] + y * l_mat[Matrix4.M01] + z * l_mat[Matrix4.M02] + l_mat[Matrix4.M03],
				x * l_mat[Matrix4.M10] + y * l_mat[Matrix4.M11] + z * l_mat[Matrix4.M12] + l_mat[Matrix4.M13],
				x * l_mat[Matrix4.M20] + y * l_mat[Matrix4.M21] + z * l_mat[Matrix4.M22] + l_mat[Matrix4.M23]);
	}
	
	/**
	 * Returns early for length 0, leaving a zero vector unchanged, and for length 1; (3,0,4) has
	 * len2 25 and scales by 1/5 to (0.6,0,0.8).
	 */
	public Vector3 nor () {
		float len2 = this.len2();
		if (len2 == 0f || len2 == 1f) return this;
		return this.scl(1f / (float)Math.sqrt(len2));
	}

	/**
	 * Like mul, but also computes w from the bottom row and divides each result by it, giving the
	 * projected point.
	 */
	public Vector3 mulProject (Matrix4 matrix) {
		float[] l_mat = matrix.val;
		float inv_w = 1.0f / (x * l_mat[Matrix4.M30] + y * l_mat[Matrix4.M31] + z * l_mat[Matrix4.M32] + l_mat[Matrix4.M33]);
		return this.set((x * l_mat[Matrix4.M00] + y * l_mat[Matrix4.M01] + z * l_mat[Matrix4.M02] + l_mat[Matrix4.M03]) * inv_w,
						(x * l_mat[Matrix4.M10] + y * l_mat[Matrix4.M11] + z * l_mat[Matrix4.M12] + l_mat[Matrix4.M13]) * inv_w,
						(x * l_mat[Matrix4.M20] + y * l_mat[Matrix4.M21] + z * l_mat[Matrix4.M22] + l_mat[Matrix4.M23]) * inv_w);
	}
	

	public Vector3 scl (float scalar) {
		return this.set(this.x * scalar, this.y * scalar, this.z * scalar);
	}

	public Vector3 set (float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}

	public Vector3 set (Vector3 vector)
	{
		return set(vector.x, vector.y, vector.z);
	}

	public Vector3 sub (float x, float y, float z) {
		return this.set(this.x - x, this.y - y, this.z - z);
	}
	
	public Vector3 sub (Vector3 vector) {
		return this.sub(vector.x, vector.y, vector.z); 
	}
	
	@Override
	public String toString() {
		return "(" + x + "," + y + "," + z + ")";
	}

}
