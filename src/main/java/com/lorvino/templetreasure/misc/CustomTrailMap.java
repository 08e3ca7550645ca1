/*
 * Tile provider that returns NO_TILE for every x, y and zoom, so its overlay draws nothing.
 */
package com.lorvino.templetreasure.misc;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

public class CustomTrailMap implements TileProvider {

    @Override
    public Tile getTile(int x, int y, int zoom) {
        return NO_TILE;
    }
}
