/*
 * Finds Android-style drawable and string resource directories under an external root and in the
 * app's assets, parses every string XML file into a name-to-text map, and narrows both directory
 * lists to the ones that fit the device's locale, screen size and pixel density. Calls must run in
 * the order scan, then filter, then load. scanDirectories fills drawableDirs and stringDirs,
 * filterDrawableDirs and filterStringDirs build the filtered lists from them, and loadDrawable and
 * getString read only the filtered lists. Each stage runs at most once per instance, guarded by
 * its own pending flag.
 */
package com.talvetro.resources;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.sax.Element;
import android.sax.RootElement;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.talvetro.common.data.settings.SettingsStore;
import com.talvetro.gamecenter.config.Config;
import com.talvetro.lib.device.DeviceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public final class ResourceManager {
	private static final String TAG = "ResourceManager";
	
	private Context context;
	
	/**
	 * Each flag starts true and is cleared on first entry to its stage, so a repeated call, even
	 * with other arguments, does nothing.
	 */
	private boolean assetScanPending = true;
	private boolean dirScanPending = true;
	private boolean drawableFilterPending = true;
	private boolean stringFilterPending = true;
	
	/**
	 * The raw lists keep discovery order, and the filtered lists keep that order too, which
	 * decides lookup priority.
	 */
	private ArrayList<DrawableDir> drawableDirs;
	private ArrayList<StringDir> stringDirs;
	private ArrayList<DrawableDir> filteredDrawableDirs;
	private ArrayList<StringDir> filteredStringDirs;
	
	public ResourceManager(Context context) {
		this.context = context;
		this.drawableDirs = new ArrayList<DrawableDir>();
		this.filteredDrawableDirs = new ArrayList<DrawableDir>();
		this.stringDirs = new ArrayList<StringDir>();
		this.filteredStringDirs = new ArrayList<StringDir>();
	}
	
	
	/**
	 * Reads only the default resource directory in the assets; scanDirectories clears both raw
	 * lists, so anything added here is dropped if that scan runs afterwards.
	 */
	private void scanAssets() {
		if (assetScanPending) {
			assetScanPending = false;  // 只扫描一次
			
			AssetManager assets = context.getAssets();
			String assetDir = "skynet" + "/" + Config.DEFAULT_RES_DIR + "/" + "android_res";
			try {
				String[] assetNames = assets.list(assetDir);
				if (assetNames != null) {
					for (String name : assetNames) {
						String _name = name.toLowerCase();
						// The prefix test ignores case, but the original name is passed on, and a
						// directory whose name Qualifier.fromDirName cannot parse (null) is
						// skipped.
						if (_name.startsWith("drawable")) {
							Qualifier q = Qualifier.fromDirName(name);
							if (q != null) {
								DrawableDir dd = new DrawableDir();
								dd.qualifier = q;
								dd.path = assetDir + "/" + name;
								dd.isAsset = true;
								drawableDirs.add(dd);
							}
						} else if (_name.startsWith("string")) {
							Qualifier q = Qualifier.fromDirName(name);
							if (q != null) {
								StringDir sd = new StringDir();
								sd.qualifier = q;
								String _assetDir = assetDir + "/" + name;
								String[] fileNames = assets.list(_assetDir);
								if (fileNames != null) {
									for (String n: fileNames) {
										String ffn = _assetDir + "/" + n;
										sd.files.add(ffn);
										try {
											// Files in one directory are merged with putAll, so a
											// name defined twice keeps the text of the file listed
											// later; a file that fails to open or parse adds
											// nothing and the rest still load.
											sd.strings.putAll(parseStrings(assets.open(ffn)));
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
								stringDirs.add(sd);
							}
						}
					}
				}
			} catch (IOException e) {
				if (Config.DEBUG) {
					e.printStackTrace();
				}
			}
			Log.i(TAG, "Get " + drawableDirs.size() + " candidate drawable directories.");
		}
	}

    /**
     * Searches three roots in order: the external directory under rootPath, the assets under the
     * resource directory name from DGCInternal, then the assets under Config.DEFAULT_RES_DIR.
     * rootPath is joined to the directory name without a separator, so it must already end with
     * one.
     */
    public final void scanDirectories(String rootPath) {
        if (dirScanPending) {
            dirScanPending = false;
            // Clearing here discards any entries scanAssets may have added.
            drawableDirs.clear();
            stringDirs.clear();

            // 只包含 drawable- 和 string- 开头的目录
            File resDir = new File(rootPath + DGCInternal.getInstance().getResourceDirName() + "/android_res");
            File[] resFiles = resDir.listFiles();
            if (resFiles != null) {
                for (File f : resFiles) {
                    String name = f.getName();
                    String _name = name.toLowerCase();
                    if (_name.startsWith("drawable")) {
                        Qualifier q = Qualifier.fromDirName(name);
                        if (q != null) {
                            DrawableDir dd = new DrawableDir();
                            dd.qualifier = q;
                            // External entries store an absolute path with isAsset false, which
                            // tells loadDrawable to open a File rather than an asset.
                            dd.path = f.getAbsolutePath();
                            dd.isAsset = false;
                            drawableDirs.add(dd);
                        }
                    } else if (_name.startsWith("string")) {
                        Qualifier q = Qualifier.fromDirName(name);
                        if (q != null) {
                            StringDir sd = new StringDir();
                            sd.qualifier = q;
                            File[] strFiles = f.listFiles();
                            if (strFiles != null) {
                                for (File ff : strFiles) {
                                    sd.files.add(ff.getAbsolutePath());
                                    try {
                                        sd.strings.putAll(parseStrings(new FileInputStream(ff)));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // An external string directory is kept only when its files could
                                // be listed, while an asset string directory is kept even when it
                                // has no files.
                                stringDirs.add(sd);
                            }
                        }
                    }
                }
            }
		
            AssetManager assets = context.getAssets();
            String assetDir1 = "skynet" + "/" + DGCInternal.getInstance().getResourceDirName() + "/" + "android_res";
			// An IOException while listing this root abandons the rest of it, but the default root
			// below is still scanned in its own try.
			try {
		        String[] assetNames = assets.list(assetDir1);
		        if (assetNames != null) {
		            for (String name : assetNames) {
		            	String _name = name.toLowerCase();
		                if (_name.startsWith("drawable")) {
		                    Qualifier q = Qualifier.fromDirName(name);
		                    if (q != null) {
		                        DrawableDir dd = new DrawableDir();
		                        dd.qualifier = q;
		                        dd.path = assetDir1 + "/" + name;
		                        dd.isAsset = true;
		                        drawableDirs.add(dd);
		                    }
		                } else if (_name.startsWith("string")) {
		                    Qualifier q = Qualifier.fromDirName(name);
		                    if (q != null) {
		                        StringDir sd = new StringDir();
		                        sd.qualifier = q;
		                        String _assetDir = assetDir1 + "/" + name;
		                        String[] fileNames = assets.list(_assetDir);
		                        if (fileNames != null) {
		                            for (String n: fileNames) {
		                                String ffn = _assetDir + "/" + n;
		                                sd.files.add(ffn);
		                                try {
		                                    sd.strings.putAll(parseStrings(assets.open(ffn)));
		                                } catch (Exception e) {
		                                    e.printStackTrace();
		                                }
		                            }
		                        }
		                        stringDirs.add(sd);
		                    }
		                }
		            }
		        }
			} catch (IOException e) {
				if (Config.DEBUG) {
					e.printStackTrace();
				}
			}
            String assetDir2 = "skynet" + "/" + Config.DEFAULT_RES_DIR + "/" + "android_res";
            // 与上一目录相同时会重复扫描到，忽略
            if (!assetDir2.equals(assetDir1)) {
        		try {
        			String[] assetNames2 = assets.list(assetDir2);
        	        if (assetNames2 != null) {
        	            for (String name : assetNames2) {
        	            	String _name = name.toLowerCase();
        	                if (_name.startsWith("drawable")) {
        	                    Qualifier q = Qualifier.fromDirName(name);
        	                    if (q != null) {
        	                        DrawableDir dd = new DrawableDir();
        	                        dd.qualifier = q;
        	                        dd.path = assetDir2 + "/" + name;        			                        
        	                        dd.isAsset = true;
        	                        drawableDirs.add(dd);
        	                    }
        	                } else if (_name.startsWith("string")) {
        	                    Qualifier q = Qualifier.fromDirName(name);
        	                    if (q != null) {
        	                        StringDir sd = new StringDir();
        	                        sd.qualifier = q;
        	                        String _assetDir = assetDir2 + "/" + name;
        	                        String[] fileNames = assets.list(_assetDir);
        	                        if (fileNames != null) {
        	                            for (String n: fileNames) {
        	                                String ffn = _assetDir + "/" + n;
        	                                sd.files.add(ffn);
        	                                try {
        	                                    sd.strings.putAll(parseStrings(assets.open(ffn)));
        	                                } catch (Exception e) {
        	                                    e.printStackTrace();
        	                                }
        	                            }
        	                        }
        	                        stringDirs.add(sd);
        	                    }
        	                }
        	            }
        	        }
        		} catch (IOException e) {
        			if (Config.DEBUG) {
        				e.printStackTrace();
        			}
        		}            	
            }
            Log.i(TAG, "Get " + drawableDirs.size() + " candidate drawable directories.");
        }
    }
	
	/**
	 * Must run after scanDirectories; running it first copies an empty list and, with the flag
	 * already cleared, the list stays empty.
	 */
	public final void filterDrawableDirs() {
		if (drawableFilterPending) {
			drawableFilterPending = false;
			filteredDrawableDirs.clear();
			
			// With zero or one directory there is nothing to choose between, so the else branch
			// copies the raw list unchanged and appends no default directory.
			if (drawableDirs.size() > 1) {  // drawable 目录多于 1
				Qualifier qualifier = getQualifier(context);  // 当前配置
				
				ArrayList<DrawableDir> list = drawableDirs;  // 取得所有目录
				ArrayList<DrawableDir> candidates = new ArrayList<DrawableDir>();  // 候选目录
				for (DrawableDir dl : list)   // 遍历所有目录
                    if (!qualifier.excludes(dl.qualifier))  // 未被排除，作为候选
                    	candidates.add(dl);
				// reset rewinds the qualifier's keys before the rounds, and each round compares
				// next()'s key with the candidate's value at position() - 1. Example: if the key
				// is zh_CN and the candidates are A (zh_CN) and B (en_US), the round removes B and
				// the loop stops with A alone.
				qualifier.reset();
				while (qualifier.hasNext()) {  // 逐个限定符进行检查
					String key = qualifier.next();
					// 本轮逐个限定符匹配目录，本轮待移除列表
                    ArrayList<DrawableDir> removed = new ArrayList<DrawableDir>();
                    boolean had = false;
                    for (DrawableDir dl : candidates) {
						if (key.equals(dl.qualifier.valueAt(qualifier.position() - 1)))  // 有本轮限定符，保留
							had = true;
						else  // 无本轮限定符，本轮待移除
							removed.add(dl);
                    }
                    // When no candidate has this key, every candidate sits in removed, so the
                    // round is skipped rather than emptying the list; the filter can therefore
                    // never drop the last candidate.
                    if (!had)  // 没有目录有本轮限定符，继续匹配下一轮
                    	continue;
                    candidates.removeAll(removed);  // 本轮待移除目录全部移除，不再参与下轮匹配
					if (candidates.size() == 1)  // 只剩一个目录
						break;
				}
				Log.i(TAG, "Get " + candidates.size() + " filtered drawable directories.");
				
				// After filtering, a fallback directory from the default assets is appended last,
				// so it is searched only when every matched directory lacks the file. A density of
				// ldpi or mdpi picks drawable-mdpi; any other picks drawable-hdpi.
				final String res = "skynet" + "/" + Config.DEFAULT_RES_DIR + "/" + "android_res/";
				DrawableDir dd = new DrawableDir();  // 默认 drawable- 目录
				dd.isAsset = true;
				if (qualifier.density.equals("mdpi") || qualifier.density.equals("ldpi"))
					dd.path = res + "drawable-mdpi";
				else
					dd.path = res + "drawable-hdpi";
				if (Config.DEBUG)
					Log.i(TAG, "Add a default drawable directory for " + qualifier + "---" + dd.path);
				candidates.add(dd);
				filteredDrawableDirs = candidates;
			} else {
				Log.i(TAG, "Only one or no candidate drawable directories, skip filtering.");
				filteredDrawableDirs = new ArrayList<DrawableDir>(drawableDirs);  // 只有一个或者没有候选目录，直接添加全部候选目录
			}
		}
	}
	
	/**
	 * Narrows round by round in the same way as filterDrawableDirs, but appends no fallback
	 * directory, and it must also follow scanDirectories.
	 */
	public final void filterStringDirs() {
		if (stringFilterPending) {
			stringFilterPending = false;
			filteredStringDirs.clear();
			
			if (stringDirs.size() > 1) {
				Qualifier qualifier = getQualifier(context);
				
				ArrayList<StringDir> list = stringDirs;
				ArrayList<StringDir> candidates = new ArrayList<StringDir>();
				for (StringDir dl : list)
                    if (!qualifier.excludes(dl.qualifier))
                    	candidates.add(dl);
				
				qualifier.reset();
				while (qualifier.hasNext()) {
					String key = qualifier.next();
                    ArrayList<StringDir> removed = new ArrayList<StringDir>();
                    boolean had = false;
                    for (StringDir dl : candidates) {
						if (key.equals(dl.qualifier.valueAt(qualifier.position() - 1)))
							had = true;
						else
							removed.add(dl);
                    }
                    if (!had)
                    	continue;
                    candidates.removeAll(removed);
					if (candidates.size() == 1)
						break;
				}
				filteredStringDirs = candidates;
				Log.i(TAG, "Get " + filteredStringDirs.size() + " filtered string directories.");
			} else {
				Log.i(TAG, "Only one or no candidate string directories, skip filtering.");
				filteredStringDirs = new ArrayList<StringDir>(stringDirs);  // 只有一个或者没有候选目录，直接添加全部候选目录
			}
		}
	}

	/**
	 * Tries each filtered directory in order and stops at the first that opens name; that stream
	 * stays open for decoding and is closed afterwards. Returns null when decoding yields nothing.
	 */
	public final Drawable loadDrawable(String name) {
		Drawable d = null;
		
		AssetManager assets = context.getAssets();
		ArrayList<DrawableDir> list = filteredDrawableDirs;
		InputStream is = null;
		for (DrawableDir dl : list) {
			// An asset path fails through the IOException from open, while a file is checked with
			// exists first; either way the loop moves on to the next directory.
			if (dl.isAsset) {
				try {
					is = assets.open(dl.path + "/" + name);
					break;
				} catch (IOException e) {
				}
			} else {
				File f = new File(dl.path + "/" + name);
				if (f.exists()) {
					try {
						is = new FileInputStream(f);
						break;
					} catch (IOException e) {
					}
				}
			}
		}
		
		// Nine-patch names go through Drawable.createFromStream, which can build a nine-patch
		// drawable; other images decode to a plain bitmap, wrapped with the app's resources for
		// density scaling.
		if (name.endsWith(".9.png") || name.endsWith(".9.PNG")) {
			d = Drawable.createFromStream(is, "drawable");			
		} else {
			Bitmap bmp = BitmapFactory.decodeStream(is);
			if (bmp != null) {
				d = new BitmapDrawable(context.getResources(), bmp);
			}
		}
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		return d;
	}
	
	public final String getString(String name) {
		ArrayList<StringDir> list = filteredStringDirs;
		String s = null;
		// The loop stops at the first directory that has the name, in the same order as
		// loadDrawable, so the external directory wins; null is returned when none has it.
		for (int i = 0, sz = list.size(); i < sz && s == null; i++) {
			HashMap<String, String> strings = list.get(i).strings;
			if (strings.containsKey(name))
				s = strings.get(name);
		}
		// The error log builds a fresh Qualifier, which reads the stored locale and the display
		// again, only to show the current configuration.
		if (s == null)
			Log.e(TAG, "string '" + name + "' not found in configuration: " + getQualifier(context).toString());
		return s;
	}

	/**
	 * Uses android.sax: each string child of a resources root goes to a StringElementListener,
	 * which fills ret with name and text. The stream is closed in finally even when parsing
	 * throws, and the exception reaches the caller.
	 */
	private HashMap<String, String> parseStrings(InputStream is) throws IOException, ParserConfigurationException, SAXException {
		HashMap<String, String> ret = new HashMap<String, String>();
		
        XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        // SAX readers report local names only with namespace processing on, and android.sax
        // matches elements by namespace and local name.
        xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);
        RootElement resources = new RootElement("resources");
        Element string = resources.getChild("string");
        
        // Listen for each string element.
        ElementState inState = new ElementState();
        string.setTextElementListener(new StringElementListener(this, ret, inState));

        // Tell the XMLReader to parse our XML stream.
        xmlReader.setContentHandler(resources.getContentHandler());
        try {
            xmlReader.parse(new InputSource(is));
        } finally {
            is.close();
        }
        
		return ret;
	}
		
	
	/**
	 * Returns one of zh_CN, zh_TW or en_US. When the stored value is empty, the default locale
	 * decides: Chinese in country CN gives zh_CN, Chinese elsewhere gives zh_TW, English gives
	 * en_US, and any other language stays zh_CN. A stored value outside the three is replaced by
	 * zh_CN.
	 */
	private String readLocale() {
		SettingsStore settings = new SettingsStore(context);
		String s = settings.getString("locale");
		if (s.equals("")) {
			s = "zh_CN";
			Locale l = Locale.getDefault();
			String country = l.getCountry();
			String language = l.getLanguage();
			if (Locale.CHINESE.getLanguage().equals(language))
				if (Locale.CHINA.getCountry().equals(country))
					s = "zh_CN";
				else
					s = "zh_TW";
			else if (Locale.ENGLISH.getLanguage().equals(language))
				s = "en_US";
		} else if (!s.equals("zh_CN") && !s.equals("zh_TW") && !s.equals("en_US")) {
			s = "zh_CN";
		}
		return s;
	}
	
	/**
	 * Builds a new qualifier on each call from the stored locale, the diagonal size class and the
	 * density class, and the filters then walk its keys.
	 */
	public final Qualifier getQualifier(Context context) {
		Qualifier q = new Qualifier();
		
		// locale
		q.setLocale(readLocale());
		
		// screen size
		double diagonalSize = ResourceManager.getScreenSizeInch(context);  // 对角尺寸
		String size = "normal";
		// Example: a 1080x1920 panel at 440 dpi is about 2203 / 440 ≈ 5.0 inches, which falls in
		// [4.65, 7.0) and is classed large.
		if (diagonalSize < 2.7) {
			size = "small";
		} else if (diagonalSize >= 2.7 && diagonalSize < 4.65) {
			size = "normal";
		} else if (diagonalSize >= 4.65 && diagonalSize < 7.0) {
			size = "large";
		} else {
			size = "xlarge";
		}		
		q.setScreenSize(size);
		
		// pixel density
		int d = DeviceUtils.getDensityDpi(context);
		String density = "mdpi";
		// Example: densityDpi 240 falls in [200, 280) and gives hdpi; 280 or more gives xhdpi.
		if (d < 140) {
			density = "ldpi";
		} else if (d >= 140 && d < 200) {
			density = "mdpi";
		} else if (d >= 200 && d < 280) {
			density = "hdpi";
		} else {
			density = "xhdpi";
		}
		q.setDensity(density);
		
		return q;
	}


	/**
	 * 获取真实的屏幕分辨率
	 */
	public static int[] getRealScreenSize(Context context) {
		// Holds width in size[0] and height in size[1], in pixels.
		int[] size = new int[2];
		Display d = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Up to API 13 the plain getters are used; later versions call getRawWidth and
		// getRawHeight through reflection, and any failure there falls back to the plain getters.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
			size[0] = d.getWidth();
			size[1] = d.getHeight();
		} else {
			try {
	            size[0] = (Integer) Display.class.getMethod("getRawWidth").invoke(d);
	            size[1] = (Integer) Display.class.getMethod("getRawHeight").invoke(d);            
			} catch (Exception e) {
				e.printStackTrace();
				size[0] = d.getWidth();
				size[1] = d.getHeight();
			}
		}	
		return size;
	}
	
	/**
	 * 返回的屏幕分辨率是按照从大到小排序的
	 */
	public static int[] getSortedScreenSize(Context context, boolean sorted) {
		// Orders the two real dimensions larger first, so 1080x1920 gives [1920, 1080].
		int[] _size = getRealScreenSize(context);
		int[] size = new int[2];
		size[0] = Math.max(_size[0], _size[1]);
		size[1] = Math.min(_size[0], _size[1]);
		return size;
	}
	
	/**
	 * 获取屏幕显示尺寸
	 */
	public static int[] getDisplaySize(Context context) {
		// Unlike getRealScreenSize, this always uses the plain Display getters.
		Display d = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		return new int[]{ d.getWidth(), d.getHeight()};
	}
	
	public static double getScreenSizeInch(Context context) {
		int[] wh = ResourceManager.getRealScreenSize(context);
		// The pixel diagonal is divided by Config.getScreenDpi to give inches.
		double size = Math.sqrt(wh[0] * wh[0] + wh[1] * wh[1])
				/ Config.getScreenDpi(context);
		if (Config.DEBUG)
			Log.i(TAG, "w = " + wh[0] + ", h = " + wh[1] + ", size = " + size);
		return size;
	}
	
	public static boolean isXLargeScreen(Context context) {		
		int[] wh = ResourceManager.getRealScreenSize(context);
		double size = Math.sqrt(wh[0] * wh[0] + wh[1] * wh[1])
				/ Config.getScreenDpi(context);
		// The 7.0-inch cut-off matches the xlarge class in getQualifier.
		return size >= 7.0;
	}
	
	/**
	 * Shared between the start and end callbacks of one parse so end knows which name attribute
	 * the body belongs to; parseStrings makes a new one per file.
	 */
	final class ElementState {
        String name;
    }
	
	final static class DrawableDir {
		Qualifier qualifier;
		/**
		 * Holds an asset-relative path when isAsset is true and an absolute file path otherwise.
		 */
		String path;
		boolean isAsset;
		
		@Override
		public final String toString() {
			return "[path=" + path + "]";
		}
	}
	
	final static class StringDir {
        Qualifier qualifier;
        /**
         * files records every path read, and strings is the merged map that getString searches.
         */
        ArrayList<String> files = new ArrayList<String>();
        HashMap<String, String> strings = new HashMap<String, String>();
    }
}
