// Stand-in for the DroidAR AR engine (not served by a registry): what the update cycle holds. Nothing is animated here, so it has no members.
package worldData;

public interface Updateable {
}
