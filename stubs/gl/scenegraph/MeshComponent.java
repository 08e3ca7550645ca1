// Stand-in for the DroidAR AR engine (not served by a registry): a mesh with position, rotation, children and a click command.
package gl.scenegraph;

import commands.Command;

import util.Vec;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MeshComponent {

	private Command mOnClickCommand;
	private Vec mPosition;
	private Vec mRotation;
	private final List<MeshComponent> mChildren = new CopyOnWriteArrayList<MeshComponent>();

	public void setOnClickCommand(Command command) {
		mOnClickCommand = command;
	}

	public Command getOnClickCommand() {
		return mOnClickCommand;
	}

	public void setPosition(Vec position) {
		mPosition = position;
	}

	public Vec getPosition() {
		return mPosition;
	}

	public void setRotation(Vec rotation) {
		mRotation = rotation;
	}

	public void addChild(MeshComponent child) {
		mChildren.add(child);
	}

	public List<MeshComponent> getChildren() {
		return mChildren;
	}
}
