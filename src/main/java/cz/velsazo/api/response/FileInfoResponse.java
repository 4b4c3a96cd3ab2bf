/*
 * Reads the details of one file from the server's XML reply into string fields, one per element,
 * such as name, size, stripe count, votes and video dimensions. The base constructor parses the
 * XML and calls parseResponse only when the status is not KO. On a KO reply every field here stays
 * null; on any other reply a missing element becomes an empty string. Values stay as text, so
 * callers convert numbers or flags themselves.
 */
package cz.velsazo.api.response;

import java.io.IOException;

import org.apache.http.HttpResponse;

/**
 * Response for method for getting info about file
 */
public class FileInfoResponse extends Response{

	/**
	 * These fields are filled while the base constructor is still running, so they must keep
	 * having no initializer: initializers run after super returns and would overwrite the parsed
	 * values with their own.
	 */
	private String name;
	private String type;
	private String stripe;
	private String stripeCount;
	private String size;
	private String queued;
	private String adult;
	private String positiveVotes;
	private String negativeVotes;
	private String available;
	private String demuxer;
	private String format;
	private String height;
	private String width;
	private String length;
	private String fps;

	public FileInfoResponse(HttpResponse response) throws IOException{
		super(response);
	}
	
	
	@Override
	protected void parseResponse(){
		name=getStringByName("name");
		type=getStringByName("type");
		stripe=getStringByName("stripe");
		// The XML tags use underscores, so stripe_count maps to stripeCount, and positive_votes
		// and negative_votes map the same way.
		stripeCount=getStringByName("stripe_count");
		size=getStringByName("size");
		queued=getStringByName("queued");
		adult=getStringByName("adult");
		positiveVotes=getStringByName("positive_votes");
		negativeVotes=getStringByName("negative_votes");
		available=getStringByName("available");
		demuxer=getStringByName("demuxer");
		format=getStringByName("format");
		height=getStringByName("height");
		width=getStringByName("width");
		length=getStringByName("length");
		fps=getStringByName("fps");

	}

	/**
	 * The setters change only the field, not the parsed XML element, so a later getter returns the
	 * set value.
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStripe() {
		return stripe;
	}

	public void setStripe(String stripe) {
		this.stripe = stripe;
	}

	public String getStripeCount() {
		return stripeCount;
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

	public String getQueued() {
		return queued;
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
	
	public String getPositiveVotes() {
		return positiveVotes;
	}

	public void setPositiveVotes(String positiveVotes) {
		this.positiveVotes = positiveVotes;
	}

	public String getNegativeVotes() {
		return negativeVotes;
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

	public void setLength(String length) {
		this.length = length;
	}

	public String getFps() {
		return fps;
	}

	public void setFps(String fps) {
		this.fps = fps;
	}
	
}
