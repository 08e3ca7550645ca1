// Stand-in for the DroidAR AR engine (not served by a registry): the virtual camera, at a position.
package gl;

import util.Vec;

public class GLCamera {

	private final Vec mPosition;

	public GLCamera(Vec position) {
		mPosition = position;
	}
}
