// Stand-in for Google Maps Android API v2 (not served by a registry): supplies tiles for an overlay.
package com.google.android.gms.maps.model;

public interface TileProvider {
	public static final Tile NO_TILE = new Tile(-1, -1, null);

	public Tile getTile(int x, int y, int zoom);
}
