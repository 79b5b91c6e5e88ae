/*
 * Maps each synchronization mode to the integer code kept in the sync_dir.sync_type column and
 * back again. getValue gives the code, while valueOf(int) and toString(int) turn a code into the
 * constant or its name, and both return null for any code other than 0, 1 or 2.
 */
package com.evmerex.drivesyncrypt.db;

/**
 * 
 * Types of synchronization
 * 
 */
public enum SyncType {
	
	/**
	 * These codes are persisted, so changing one would make rows already stored read back as a
	 * different mode.
	 */
	TwoWay ( 0 ), 
	Download ( 1 ), 
	Upload ( 2 );
		 
    private final int value;
    
    // value initialization
    SyncType ( int value ) {
        this.value = value;
    }
    
    public int getValue () {
        return value;
    }
    
    // SyncType from int value
    public static SyncType valueOf ( int value ) {
        SyncType ret = null;
        switch ( value )   {
            case 0:
                ret = TwoWay;
                break;
            case 1:
                ret = Download;
                break;
            case 2:
                ret = Upload;
                break;
        }
        return ret;
    }
    
    // SyncType to String
    public static String toString ( int value ) {
        String ret = null;
        
        switch ( value ){
            case 0:
                ret = "TwoWay";
                break;
            case 1:
                ret = "Download";
                break;
            case 2:
                ret = "Upload";
                break;
        }
        return ret;
    }
    
}
