// Stand-in for the DroidAR AR engine (not served by a registry): keeps the objects added to the per-frame update cycle; no frames run.
package worldData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SystemUpdater {

	private final List<Updateable> mObjects = new CopyOnWriteArrayList<Updateable>();

	public void addObjectToUpdateCycle(Updateable object) {
		// The engine skips null entries.
		if (object != null) {
			mObjects.add(object);
		}
	}
}
