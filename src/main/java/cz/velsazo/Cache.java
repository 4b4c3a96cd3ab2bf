/*
 * Keeps one process-wide instance that holds decoded bitmaps under string keys within a size
 * budget. It also holds lists of in-progress downloads and uploads described by LoadImageParams,
 * and the last search text. Bitmaps are evicted oldest first: a key list records insertion order,
 * and a running byte estimate is checked against the limit taken from C.cacheMaxSize.
 */
package cz.velsazo;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import cz.velsazo.help.ApiHelper;
import cz.velsazo.load.LoadImageParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Cache {
	/**
	 * Created lazily by getInstance on its first call.
	 */
	private static Cache cache;
	
	public BitmapDrawable bitmapDrawable;
	public BitmapDrawable bitmapDrawableS;
	public Bitmap blured;
	public Bitmap bluredS;
	
	private long cacheMaxSize = C.cacheMaxSize;
	private String lastWhatSearch = "";
	//cache
	private HashMap<String, Bitmap> cachedBitmaps = new HashMap<String, Bitmap>();
	/**
	 * Insertion order of the cachedBitmaps keys; index 0 is the next bitmap to be evicted.
	 */
	private List<String> keys = new ArrayList<String>();
	/**
	 * Estimated bytes held, counted as width × height × 4 per bitmap; e.g. a 1000×500 bitmap adds
	 * 2,000,000.
	 */
	private long size = 0;
	
	private ArrayList<LoadImageParams> actualDownload = new ArrayList<LoadImageParams>();
	private ArrayList<LoadImageParams> actualUpload = new ArrayList<LoadImageParams>();
	
	private Cache(){	
	}
	
	public static Cache getInstance() {
		if (cache == null) {
			cache = new Cache();
		}
		return cache;
	}
	
	public synchronized Bitmap getBitmap(String key) {
        return cachedBitmaps.get(key);
    }
	
	public synchronized boolean haveBitmap(String key) {
        return cachedBitmaps.containsKey(key);
    }
	
	/**
	 * Evicts before inserting, and only while size already exceeds the limit, so the total can
	 * overshoot until the next call. With the default limit of 5,000,000, a size of 4,500,000 and
	 * a 1000×500 bitmap, nothing is evicted and size becomes 6,500,000; the next add then drops
	 * the oldest entries until size is at most 5,000,000.
	 */
	public synchronized void addBitmat(Bitmap bitmap, String key) {
		//maze dokud se nevleze do mapy
		while(size > cacheMaxSize) {
			Log.d("doWhile", "doWhile actual:"+size + ", max: "+cacheMaxSize);
		
			Bitmap tmp = cachedBitmaps.get(keys.get(0));
			cachedBitmaps.remove(keys.get(0));
			//odebere z klicu tez
			keys.remove(0);
			//aktualizuje velikost mapy
			size -= tmp.getWidth() * tmp.getHeight() * 4;
			Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).eraseColor(0);
		}
		size += bitmap.getWidth() * bitmap.getHeight() * 4;
		cachedBitmaps.put(key, bitmap);
		keys.add(key);
		if(C.debug) {
			Log.d("cache_size", ApiHelper.formatBytesValue(String.valueOf(size), 2)+ApiHelper.formatBytesUnit(String.valueOf(size)));
		}
	}

	public long getSize() {
		return size;
	}

	/**
	 * Resets the counter, the map and the key order together so the three stay consistent for
	 * later evictions.
	 */
	public void clearCache() {
		size = 0;
		cachedBitmaps.clear();
		keys.clear();
	}
	
	public void addFileWriter(LoadImageParams loadImageParams) {
		//smaze dodany soubor ze seznamu
		for(int i = actualDownload.size() - 1; i >= 0; i--) {
			if(actualDownload.get(i).getFile().equals(loadImageParams.getFile())) {
				actualDownload.remove(i);
			}
		}
		//po smazani ho prida na konec
		actualDownload.add(loadImageParams);
	}
	
	public void addFileUploader(LoadImageParams loadImageParams) {
		actualUpload.add(loadImageParams);
	}

	/**
	 * Counts uploads not yet done whose privacy flag and folder both match.
	 */
	public int getUploadCount(String actualDir, boolean isPrivate) {
		int toReturn = 0;
		for(LoadImageParams lip: actualUpload) {
			if(lip.isPrivate() == isPrivate) {
				if(lip.getFolder().equals(actualDir)) {
					if(!lip.isDone()) {
						toReturn ++;
					}
				}
			}
		}
		return toReturn;
	}

	/**
	 * position indexes the same filtered sequence that getUploadCount counts. If one folder holds
	 * A (done) and B and C (pending), the count is 2; position 0 gives B, position 1 gives C and
	 * position 2 gives null.
	 */
	public Object getUploadFile(String actualDir, boolean isPrivate, int position) {
		int toCompare = 0;
		for(LoadImageParams lip: actualUpload) {
			if(lip.isPrivate() == isPrivate) {
				if(lip.getFolder().equals(actualDir)) {
					if(!lip.isDone()) {
						if(toCompare == position) {
							return lip;
						}
						toCompare++;
					}
				}
			}
		}
		return null;
	}

	public String getLastWhatSearch() {
		return lastWhatSearch;
	}

	public void setLastWhatSearch(String lastWhatSearch) {
		this.lastWhatSearch = lastWhatSearch;
	}
	
	/**
	 * Returns the live list, so changes made by the caller change the cache's own record.
	 */
	public ArrayList<LoadImageParams> getActualDownload() {
		return actualDownload;
	}
	
}
