// Stand-in for the DroidAR AR engine (not served by a registry): a 3D vector.
package util;

public class Vec {

	public float x;
	public float y;
	public float z;

	public Vec(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
