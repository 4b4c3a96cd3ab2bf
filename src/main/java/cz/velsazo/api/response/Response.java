/*
 * Base for every API reply. It reads the HTTP body as text and parses it as XML. It then keeps the
 * first response element and reads status and app_version from it. For a KO status it stores the
 * server's message and code; otherwise it hands off to the subclass's parseResponse. All lookups
 * go through getStringByName against the stored element.
 */
package cz.velsazo.api.response;

import android.util.Log;

import cz.velsazo.C;
import cz.velsazo.help.ApiHelper;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.w3c.dom.Element;

public abstract class Response {
	
	private String status;
	private String appVersion;
	private String message;
	private String code;
	private Element element;
	
	public Response(HttpResponse response) throws IOException{
		InputStream is = response.getEntity().getContent();
		String responseString=ApiHelper.readInputStreamAsString(is);
		if(C.debugResponse)
			Log.d("response:",responseString);
		// Takes the first response element; if there is none, element is null and every later
		// lookup falls back to an empty string.
		this.element=(Element)ApiHelper.parseXMLResponse(responseString).getElementsByTagName("response").item(0);
		status=getStringByName("status");
		appVersion=getStringByName("app_version");
		// Status is never null here, since a missing status element gives an empty string.
		if(status.equals(C.KO_STATUS)){
			message=getStringByName("message");
			code=getStringByName("code");
		}
		else{
			// Runs from inside this constructor, before subclass field initializers, so subclasses
			// must leave their parsed fields uninitialized.
			parseResponse();
		}
		
	}
	
	/**
	 * Method for parsing response.
	 * Runs only if status is not KO
	 * Each response has own method 
	 */
	protected abstract void parseResponse();
	
	
	
	/**
	 * Returns the text of the first descendant with that tag, or an empty string when the tag is
	 * missing, has no child, or element is null.
	 */
	protected String getStringByName(String name){
		String result="";
		try{
			result=element.getElementsByTagName(name).item(0).getFirstChild().getTextContent();
		}
		catch(Exception e){
			//sets default empty
		}
		return result;
	}

	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getAppVersion() {
		return appVersion;
	}
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	public Element getElement() {
		return element;
	}

	public void setElement(Element element) {
		this.element = element;
	}

	/**
	 * A status that is neither OK nor KO, including an empty one, still ran parseResponse but is
	 * not reported as OK.
	 */
	public boolean isOK(){
		return status.equals(C.OK_STATUS);
	}
	
	@Override
	public String toString() {
		return "Response(status = "+status+", appVersion = "+appVersion+", message = "+message+", code = "+code+")";
	}
	
}
