/*
 * Turns a listing reply into one list of SearchFile records, with folder entries first and file
 * entries after, each group in document order. The base constructor runs parseResponse only for a
 * non-KO status, and on a KO status files stays null. getFiles covers that case with a fresh empty
 * list. Any exception while building records throws away everything parsed so far and leaves an
 * empty list.
 */
package cz.velsazo.api.response;

import android.util.Log;

import cz.velsazo.SearchFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FilesResponse extends Response{
	 private String total;
	 private List<SearchFile> files;
	 
	 public FilesResponse(HttpResponse response) throws IOException{
		 super(response);
	 }
	 
	 @Override
	 protected void parseResponse(){
		 // Must run before parseFiles, which copies total into every file record; getStringByName
		 // gives an empty string, not null, when the element is missing.
		 total=getStringByName("total");
		 parseFiles();
	 }
	 
	 
	private void parseFiles(){
		try{
			files = new ArrayList<SearchFile>();
			
			// Folders get a fixed type of folder and only ident, name, size, created and state;
			// the other record fields are left as SearchFile sets them.
			NodeList folders = this.getElement().getElementsByTagName("folder");
			for(int i=0; i<folders.getLength(); i++){
				Element elementFolder = (Element) folders.item(i);
				SearchFile newFolder = new SearchFile(); 
				newFolder.setIdent(getFromElement(elementFolder, "ident"));
				newFolder.setName(getFromElement(elementFolder,"name" ));
				newFolder.setType("folder");
				newFolder.setSize(getFromElement(elementFolder,"size" ));
				newFolder.setCreated(getFromElement(elementFolder,"created" ));
				newFolder.setState(getFromElement(elementFolder,"state" ));
				files.add(newFolder);
			}
				
			
			NodeList fileNodes = this.getElement().getElementsByTagName("file");
			for(int i=0; i<fileNodes.getLength(); i++){
				Element element = (Element) fileNodes.item(i);
				SearchFile newFile = new SearchFile();
				newFile.setIdent(getFromElement(element,"ident" ));
				newFile.setName(getFromElement(element,"name" ));
				newFile.setType(getFromElement(element,"type" ));
				newFile.setImg(getFromElement(element,"img" ));
				newFile.setStripe(getFromElement(element,"stripe" ));
				newFile.setStripeCount(getFromElement(element,"stripe_count" ));
				newFile.setSize(getFromElement(element,"size" ));
				newFile.setQueued(getFromElement(element,"queued" ));
				newFile.setStartedAt(getFromElement(element,"started_at" ));
				newFile.setEndedAt(getFromElement(element,"ended_at" ));
				newFile.setDownloads(getFromElement(element,"downloads" ));
				newFile.setCreated(getFromElement(element,"created" ));
				newFile.setState(getFromElement(element,"state" ));
				newFile.setDownloadID(getFromElement(element,"download_id" ));
				// Every file record gets the reply's total, or an empty string when none was sent.
				if(!(total.isEmpty())){
					newFile.setTotalSearch(total);
				}
				else{
					newFile.setTotalSearch("");
				}
				
				files.add(newFile);
			}
		}
		catch(Exception e){
			// Logged under the tag error; the list is then reset, so callers see no entries rather
			// than a partial list.
			Log.d("error", e.toString());
			files = new ArrayList<SearchFile>();
		}
	}
	
	/**
	 * Same lookup as getStringByName but scoped to one entry's element, returning an empty string
	 * when the tag is missing or has no child node.
	 */
	private String getFromElement(Element element, String name){
		String result = "";
		try{
			result=element.getElementsByTagName(name).item(0).getFirstChild().getTextContent();
		}
		catch(Exception e){
		}
		return result;
	}

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public List<SearchFile> getFiles() {
		// Null only when parseResponse never ran; otherwise the live internal list is returned.
		if(files==null)return new ArrayList<SearchFile>();
		return files;
	}
	
	@Override
	public String toString() {
		return "Total = "+total+", files = "+listToString()+super.toString();
		
	}
	/**
	 * Each entry is followed by a comma and space, so two files give "a, b, " with a trailing
	 * separator.
	 */
	private String listToString(){
		StringBuilder toReturn = new StringBuilder();
		for(SearchFile file:getFiles()){
			toReturn.append(file.toString());
			toReturn.append(", ");
		}
		return toReturn.toString();
	}


}
