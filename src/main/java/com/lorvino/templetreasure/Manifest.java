package com.lorvino.templetreasure;

/* Permission constants that are not generated from the AndroidManifest.xml file but are
 * referred to from Java classes. MAPS_RECEIVE is required for the Google maps permission.
 */
public final class Manifest { 
    public static final class permission 
    {
        /**
         * Must match the permission name declared in AndroidManifest.xml.
         */
        public static final String MAPS_RECEIVE="com.lorvino.templetreasure.permission.MAPS_RECEIVE";
    }
}
