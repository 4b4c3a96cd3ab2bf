/*
 * Holds one file entry as received in text form and turns some of those texts into values for
 * display. Most fields start as empty strings and are filled by setters. The getters for type,
 * counts, votes and length parse or derive on read, and fall back to 0 or an empty string when the
 * text won't parse. Identity rests on ident alone, through equals, hashCode and getUrl. Flags for
 * selection, upload and detail loading, plus the bound row view, are plain state that other code
 * sets and reads.
 */
package cz.velsazo;

import android.graphics.Bitmap;
import android.view.View;

import cz.velsazo.service.FileRowService;

public class SearchFile {

	/**
	 * With empty-string defaults, the parsing getters return 0 and isQueued returns false until a
	 * value is set.
	 */
	private String ident = "";
	private String name = "";
	private String type = "";
	private String img = "";
	private Bitmap imgImg = null;
	private String stripe = "";
	private String stripeCount = "";
	private String size = "";
	private String queued = "";
	private String totalSearch = "";
	private String adult = "";
	private String positiveVotes = "";
	private String negativeVotes = "";
	private String available = "";
	private String startedAt = "";
	private String endedAt = "";
	private String downloadID = "";
	private String downloads = "";
	private String state = "";
	private String created = "";
	private String demuxer = "";
	private String format = "";
	private String height = "";
	private String width = "";
	private String length = "";
	private String fps = "";
	
	private int detailType = 0;
	
	// je = true pokud jsou nactene detailni informace o souboru
	private boolean loading = false;
	private boolean loaded = false;
	
	private boolean isSelected = false;
	private boolean isUpload = false;
	
	private boolean haveOfflineFiles = false;
	private boolean haveFilesInside = false;
	
	public SearchFile() {}

	public String getIdent() {
		return ident;
	}

	public void setIdent(String ident) {
		this.ident = ident;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Derives the type from the name's extension only when no type was set, and caches the result
	 * in the field so later calls skip the derivation. For example, name "Clip.MKV" gives "mkv", a
	 * name with no dot gives "", and a name ending in a dot gives "" and is tried again on the
	 * next call.
	 */
	public String getType() {
		try {
			// A null passed to setType is turned into "" so that the extension fallback applies.
			if(type == null) {
				type = "";
			}
			
			if(type.isEmpty()) {
				int index = getName().lastIndexOf(".");
				if(index != -1) {
					type = getName().substring(index + 1, getName().length()).toLowerCase();
				}
			}
			
			// Lowercased again because a type set explicitly is stored as given; for example,
			// "AVI" is returned as "avi".
			return type.toLowerCase();
		} catch(NullPointerException ex) {
			return "";
		}
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getStripe() {
		return stripe;
	}

	public void setStripe(String stripe) {
		this.stripe = stripe;
	}

	/**
	 * The count is kept as text. Empty, null or non-numeric text gives 0; for example, "12" gives
	 * 12 and "" gives 0.
	 */
	public int getStripeCount() {
		int value = 0;
		try {
			value = Integer.parseInt(stripeCount);
		} catch(Exception ex) {}
		
		return value;
	}

	public void setStripeCount(String stripeCount) {
		this.stripeCount = stripeCount;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	/**
	 * Only the exact text "1" counts as queued; "0", "" and "true" all give false.
	 */
	public boolean isQueued() {
		if(this.queued.equals("1")) {
			return true;
		}
		return false;
	}

	public void setQueued(String queued) {
		this.queued = queued;
	}

	public String getAdult() {
		return adult;
	}

	public void setAdult(String adult) {
		this.adult = adult;
	}

	/**
	 * Follows the same parse-or-0 rule as getStripeCount.
	 */
	public int getPositiveVotes() {
		int value = 0;
		try {
			value = Integer.parseInt(positiveVotes);
		} catch(Exception ex) {}
		return value;
	}

	public void setPositiveVotes(String positiveVotes) {
		this.positiveVotes = positiveVotes;
	}

	public int getNegativeVotes() {
		int value = 0;
		try {
			value = Integer.parseInt(negativeVotes);
		} catch(Exception ex) {}
		return value;
	}

	public void setNegativeVotes(String negativeVotes) {
		this.negativeVotes = negativeVotes;
	}

	public String getAvailable() {
		return available;
	}

	public void setAvailable(String available) {
		this.available = available;
	}

	/**
	 * Returns the raw text of the queued flag, unlike isQueued.
	 */
	public String getQueued() {
		return queued;
	}

	public String getStartedAt() {
		return startedAt;
	}

	public void setStartedAt(String startedAt) {
		this.startedAt = startedAt;
	}

	public String getEndedAt() {
		return endedAt;
	}

	public void setEndedAt(String endedAt) {
		this.endedAt = endedAt;
	}


	public String getDownloads() {
		return downloads;
	}

	public void setDownloads(String downloads) {
		this.downloads = downloads;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	
	public String getTotalSearch() {
		return totalSearch;
	}

	public void setTotalSearch(String totalSearch) {
		this.totalSearch = totalSearch;
	}

	public String getDemuxer() {
		return demuxer;
	}

	public void setDemuxer(String demuxer) {
		this.demuxer = demuxer;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getLength() {
		return length;
	}
	
	/**
	 * Formats the length in seconds as hours, minutes and seconds. For example, "3725.9" becomes
	 * 3725, which is 1h with 125 left, then 2m and 5s, giving "1h 2m 5s"; "59" gives "59s"; text
	 * that won't parse gives "".
	 */
	public String getFormatLength() {		
		String toRet = "";
		
		try {
			double dbl = Double.parseDouble(this.length);		
			
			int hours;
			int min;
			long sec;
			
			// The cast truncates toward zero, so fractional seconds are dropped rather than
			// rounded.
			long lenghtInt = (int)dbl;
			
			hours = (int)lenghtInt / 3600;
	        lenghtInt -= hours * 60 * 60;
	        min = (int)lenghtInt / 60;
	        lenghtInt -= min * 60;
	        sec = lenghtInt;
	        
	        String lengthString = "";
	        if(hours > 0) {
	            lengthString += hours + "h ";
	        }
	        
	        // Minutes are shown when non-zero, or as "0m" when hours are present, so 3605 gives
	        // "1h 0m 5s" with no unit skipped in the middle.
	        if(min > 0) {
	            lengthString += min + "m ";
	        } else if(hours > 0) {
	            lengthString += min + "m ";
	        }
	        lengthString += sec + "s";
	        
	        toRet = lengthString;
		} catch(Exception ex) {}
		
		return toRet;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public String getFps() {
		return fps;
	}

	public void setFps(String fps) {
		this.fps = fps;
	}

	public boolean isLoadingInfo() {
		return loading;
	}

	public void setLoadingInfo(boolean loading) {
		this.loading = loading;
	}

	public boolean isLoadedInfo() {
		return loaded;
	}

	public void setLoadedInfo(boolean loaded) {
		this.loaded = loaded;
	}

	/**
	 * Holds a decoded image, separate from img, which holds the text value.
	 */
	public Bitmap getImgImga() {
		return imgImg;
	}

	public void setImgImga(Bitmap imgImg) {
		this.imgImg = imgImg;
	}

	public boolean isUpload() {
		return isUpload;
	}

	public void setUpload(boolean isUpload) {
		this.isUpload = isUpload;
	}

	@Override
	public String toString() {
		return "SearchFile(ident = " + ident
				+ ", name = " + name
				+ ", type = " + type
				+ ", img = " + img
				+ ", stripe = " + stripe
				+ ", stripeCount = " + stripeCount
				+ ", size = " + size
				+ ", queued = " + queued
				+ ", downloads = " + downloads
				+ ", state = " + state
				+ ", created = " + created
				+ ")";
	}

	public String getDownloadID() {
		return downloadID;
	}

	public void setDownloadID(String downloadID) {
		this.downloadID = downloadID;
	}

	public int getDetailType() {
		return detailType;
	}

	public void setDetailType(int detailType) {
		this.detailType = detailType;
	}

	public boolean isHaveOfflineFiles() {
		return haveOfflineFiles;
	}

	public void setHaveOfflineFiles(boolean haveOfflineFiles) {
		this.haveOfflineFiles = haveOfflineFiles;
	}

	public boolean isHaveFilesInside() {
		return haveFilesInside;
	}

	public void setHaveFilesInside(boolean haveFilesInside) {
		this.haveFilesInside = haveFilesInside;
	}
	
	/**
	 * Built each time from a fixed prefix plus the ident, so the URL always follows the current
	 * ident.
	 */
	public String getUrl() {
		return C.WEB_URL1 + "/file/" + ident;
	}
	
	/**
	 * The argument is ignored, because getUrl derives the URL from ident.
	 */
	public void setUrl(String url) {}
	
	/**
	 * Two files are equal when their idents match, so two objects for the same file from separate
	 * results compare equal.
	 */
	@Override
	public boolean equals(Object obj) {
	    if (obj == null) {
	        return false;
	    }
	    if (obj == this) {
	        return true; 
	    }
	    else {
	        SearchFile file = (SearchFile)obj;  
	        return ident.equals(file.ident);
	    }
	}
	
	/**
	 * Follows equals: files with the same ident hash the same.
	 */
	@Override
	public int hashCode() {
	    return ident == null ? 0 : ident.hashCode();
	}
	
	/**
	 * Not stored here; it is asked from the FileRowService singleton on each call, so it reflects
	 * that service's current answer.
	 */
	public int getFileStatus() {
		return FileRowService.getInstance().getFileStatus(this);
	}
	
	/**
	 * Holds whatever view setActualRowView last received; it is null until then.
	 */
	private View actualRowView;
	
	public View getActualRowView() {
		return actualRowView;
	}
	
	public void setActualRowView(View view) {
		this.actualRowView = view;
	}
}
