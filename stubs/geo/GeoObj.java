// Stand-in for the DroidAR AR engine (not served by a registry): the device's position as the engine hands it to a Setup. Nothing reads it here.
package geo;

public class GeoObj {
}
