package com.talvetro.resources;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Test host only: Robolectric lists every file below an asset folder as "sub/file"; a device lists
 * the folder's direct children, which is what scanDirectories relies on.
 */
@Implements(AssetManager.class)
public class DeviceAssetListShadow extends ShadowArscAssetManager14 {
	@Implementation
	protected static String[] nativeList(long ptr, String path) throws IOException {
		String[] names = ShadowArscAssetManager14.nativeList(ptr, path);
		if (names == null)
			return null;
		Set<String> children = new LinkedHashSet<String>();
		for (String name : names)
			children.add(name.split("/")[0]);
		return children.toArray(new String[0]);
	}
}
