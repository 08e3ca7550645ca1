// Stand-in for the DroidAR AR engine (not served by a registry): the factory of ready-made shapes. Nothing is built from it here.
package gl;

public class GLFactory {
}
