// Stand-in for the DroidAR AR engine (not served by a registry): something to run, e.g. when a mesh is clicked.
package commands;

public abstract class Command {

	public abstract boolean execute();
}
