package com.talvetro.resources;

import com.talvetro.gamecenter.config.Config;

/**
 * Holds the name of the resource set in use; ResourceManager scans it before the default set.
 */
public final class DGCInternal {
	private static final DGCInternal INSTANCE = new DGCInternal();
	
	private String resourceDirName = Config.DEFAULT_RES_DIR;
	
	public static DGCInternal getInstance() {
		return INSTANCE;
	}
	
	public String getResourceDirName() {
		return resourceDirName;
	}
	
	/**
	 * Names the resource set to use; call it before ResourceManager.scanDirectories.
	 */
	public void setResourceDirName(String name) {
		this.resourceDirName = name;
	}
}
