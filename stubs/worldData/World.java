// Stand-in for the DroidAR AR engine (not served by a registry): keeps the objects added to it; draws nothing.
package worldData;

import gl.GLCamera;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class World implements Updateable {

	private final GLCamera mCamera;
	private final List<Obj> mItems = new CopyOnWriteArrayList<Obj>();

	public World(GLCamera camera) {
		mCamera = camera;
	}

	public void add(Obj obj) {
		mItems.add(obj);
	}

	public List<Obj> getAllItems() {
		return mItems;
	}
}
