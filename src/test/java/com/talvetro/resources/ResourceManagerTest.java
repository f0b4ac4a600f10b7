/*
 * Exercises ResourceManager under Robolectric: each test stores a locale setting, builds a
 * manager, scans a root path, filters the found folders, then checks strings, drawables or the
 * device qualifier. Strings come from XML files written into a temporary disk root and from sets
 * scanned when the root holds nothing. The named resource set lives in the DGCInternal singleton,
 * so a test that changes it depends on the reset after each test.
 */
package com.talvetro.resources;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;

import com.talvetro.gamecenter.config.Config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResourceManagerTest {
	@Rule
	public TemporaryFolder disk = new TemporaryFolder();
	
	private final Context context = RuntimeEnvironment.getApplication();
	
	/**
	 * DGCInternal holds one instance for the whole process, so a set name left by one test would
	 * otherwise change what the next test scans.
	 */
	@After
	public void useDefaultSet() {
		DGCInternal.getInstance().setResourceDirName(Config.DEFAULT_RES_DIR);
	}
	
	private void storeLocale(String locale) {
		// commit() writes synchronously, so the locale is stored before the manager reads it.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("locale", locale).commit();
	}
	
	private void write(String path, String text) throws IOException {
		File f = new File(disk.getRoot(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
	
	/**
	 * Runs scan, then both filters, in the same order for every test that reads strings or
	 * drawables.
	 */
	private ResourceManager scanned(String rootPath) {
		ResourceManager rm = new ResourceManager(context);
		rm.scanDirectories(rootPath);
		rm.filterDrawableDirs();
		rm.filterStringDirs();
		return rm;
	}
	
	@Test
	public void scansDiskAndAssetsAndReadsStringsForTheLocale() throws IOException {
		storeLocale("en_US");
		String dir = Config.DEFAULT_RES_DIR + "/android_res/string-en_US/";
		write(dir + "a.xml", "<resources><string name=\"title\">Disk title</string>"
				+ "<string name=\"greeting\">Hi\\nthere</string></resources>");
		write(dir + "b.xml", "<resources><string name=\"extra\">Extra</string></resources>");
		// c.xml has no closing resources tag; the test expects its string to be absent while a.xml
		// and b.xml still load.
		write(dir + "c.xml", "<resources><string name=\"lost\">Lost</string>");
		
		ResourceManager rm = scanned(disk.getRoot().getPath() + "/");
		
		assertEquals("Disk title", rm.getString("title"));
		// The file holds a backslash followed by n; the test expects a real newline back.
		assertEquals("Hi\nthere", rm.getString("greeting"));
		assertEquals("Extra", rm.getString("extra"));
		// asset_only is not written to disk, so its value must come from another source the scan
		// reads.
		assertEquals("From assets", rm.getString("asset_only"));
		assertNull(rm.getString("lost"));
		assertNull(rm.getString("unknown"));
	}
	
	@Test
	public void scansTheNamedSetThenTheDefaultOneAndSkipsARoundNoFolderMatches() {
		DGCInternal.getInstance().setResourceDirName("other");
		storeLocale("zh_TW");
		
		// A root with nothing on disk leaves only the named set and the default one, the named set
		// being expected to win on set_name.
		ResourceManager rm = scanned("/nonexistent/");
		
		assertEquals("Other set", rm.getString("set_name"));
		assertEquals("From the default set", rm.getString("default_only"));
	}
	
	@Test
	@org.robolectric.annotation.Config(qualifiers = "w320dp-h533dp-hdpi")
	public void loadsTheDrawableOfTheMatchingFolderThenTheDefaultOne() {
		storeLocale("en_US");
		ResourceManager rm = scanned("/nonexistent/");
		
		// On this hdpi device both files are expected from the matching folder, two pixels wide.
		assertEquals(2, ((BitmapDrawable) rm.loadDrawable("icon.png")).getBitmap().getWidth());
		assertEquals(2, ((BitmapDrawable) rm.loadDrawable("back.png")).getBitmap().getWidth());
		assertNotNull(rm.loadDrawable("frame.9.png"));
		assertNull(rm.loadDrawable("missing.png"));
		assertNull(rm.loadDrawable("missing.9.png"));
	}
	
	@Test
	public void mdpiDeviceFallsBackToTheDefaultMdpiFolder() {
		storeLocale("en_US");
		ResourceManager rm = scanned("/nonexistent/");
		
		// With the default mdpi device, icon.png is expected one pixel wide, and back.png is not
		// found.
		assertEquals(1, ((BitmapDrawable) rm.loadDrawable("icon.png")).getBitmap().getWidth());
		assertNull(rm.loadDrawable("back.png"));
	}
	
	@Test
	public void localeComesFromTheSettingElseFromTheSystem() {
		ResourceManager rm = new ResourceManager(context);
		Locale.setDefault(Locale.CHINA);
		assertEquals("zh_CN", rm.getQualifier(context).locale);
		Locale.setDefault(Locale.TAIWAN);
		assertEquals("zh_TW", rm.getQualifier(context).locale);
		Locale.setDefault(Locale.UK);
		assertEquals("en_US", rm.getQualifier(context).locale);
		Locale.setDefault(Locale.GERMANY);
		// A system locale outside the known three is expected to map to zh_CN, while UK English
		// maps to en_US.
		assertEquals("zh_CN", rm.getQualifier(context).locale);
		storeLocale("zh_TW");
		assertEquals("zh_TW", rm.getQualifier(context).locale);
		storeLocale("fr_FR");
		// A stored value outside the known locales is expected to give zh_CN rather than the
		// system locale.
		assertEquals("zh_CN", rm.getQualifier(context).locale);
	}
	
	@Test
	@org.robolectric.annotation.Config(qualifiers = "w320dp-h533dp-hdpi")
	public void qualifierTellsScreenSizeAndDensity() {
		storeLocale("en_US");
		ResourceManager rm = new ResourceManager(context);
		assertEquals("[locale=en_US, screenSize=normal, density=hdpi]", rm.getQualifier(context).toString());
		RuntimeEnvironment.setQualifiers("w800dp-h1280dp-xhdpi");
		assertEquals("[locale=en_US, screenSize=xlarge, density=xhdpi]", rm.getQualifier(context).toString());
		assertTrue(ResourceManager.isXLargeScreen(context));
	}
	
	@Test
	@org.robolectric.annotation.Config(qualifiers = "w320dp-h533dp-hdpi")
	public void measuresTheScreen() {
		// 320dp and 533dp at hdpi scale 1.5 give 480 and 799.5 pixels, reported as 480 and 799.
		assertArrayEquals(new int[] {480, 799}, ResourceManager.getRealScreenSize(context));
		assertArrayEquals(new int[] {480, 799}, ResourceManager.getDisplaySize(context));
		assertArrayEquals(new int[] {799, 480}, ResourceManager.getSortedScreenSize(context, true));
		// The pixel diagonal, about 932.1, over hdpi's 240 dots per inch gives about 3.88 inches.
		assertEquals(Math.sqrt(480 * 480 + 799 * 799) / 240, ResourceManager.getScreenSizeInch(context), 1e-6);
		assertFalse(ResourceManager.isXLargeScreen(context));
	}
	
	@Test
	public void folderNamesAndExclusion() {
		Qualifier q = Qualifier.fromDirName("drawable-zh_CN-large-hdpi");
		assertEquals("[locale=zh_CN, screenSize=large, density=hdpi]", q.toString());
		assertEquals("[locale=null, screenSize=null, density=null]", Qualifier.fromDirName("string").toString());
		assertNull(Qualifier.fromDirName("drawable-land"));
		
		Qualifier device = new Qualifier();
		device.setLocale("zh_CN");
		device.setScreenSize("normal");
		device.setDensity("hdpi");
		// The device's normal size differs from the folder's large, so the folder is excluded.
		assertTrue(device.excludes(q));
		// That folder leaves screen size null, so only locale and density are compared, and both
		// match.
		assertFalse(device.excludes(Qualifier.fromDirName("drawable-zh_CN-hdpi")));
	}
}
