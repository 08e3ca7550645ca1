// Stand-in for the DroidAR AR engine (not served by a registry): an object in a world, holding its components.
package worldData;

import gl.scenegraph.MeshComponent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Obj {

	private final List<MeshComponent> mComps = new CopyOnWriteArrayList<MeshComponent>();

	public void setComp(MeshComponent comp) {
		mComps.add(comp);
	}

	/** Read by the GL view when it looks for the mesh a touch hits. */
	public List<MeshComponent> getComps() {
		return mComps;
	}
}
