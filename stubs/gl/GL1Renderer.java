// Stand-in for the DroidAR AR engine (not served by a registry): keeps the worlds added to it; draws nothing.
package gl;

import worldData.World;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GL1Renderer {

	private final List<World> mWorlds = new CopyOnWriteArrayList<World>();

	public void addRenderElement(World world) {
		mWorlds.add(world);
	}

	/** Read by the GL view when it looks for the mesh a touch hits. */
	public List<World> getWorlds() {
		return mWorlds;
	}
}
