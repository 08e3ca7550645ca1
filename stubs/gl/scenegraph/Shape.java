// Stand-in for the DroidAR AR engine (not served by a registry): a shape that can also be turned by a rotation matrix.
package gl.scenegraph;

public class Shape extends MeshComponent {

	private float[] mRotationMatrix;

	public void setRotationMatrix(float[] rotationMatrix) {
		mRotationMatrix = rotationMatrix;
	}

	public float[] getRotationMatrix() {
		return mRotationMatrix;
	}
}
