/*
 * Builds the HTTP client with a connect limit and a read limit, both set once in the constructor
 * on the parameters the client object keeps. Every request made through one instance therefore has
 * both limits.
 */
package cz.velsazo.help;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The HttpClient of every server request and of the upload. It is the default client with
 * timeouts, so a dead connection ends in an IOException instead of waiting for ever.
 */
@SuppressWarnings("deprecation")
public class WebshareHttpClient extends DefaultHttpClient {

	/**
	 * Milliseconds allowed to open the connection.
	 */
	public static final int CONNECTION_TIMEOUT = 15000;
	/**
	 * Milliseconds allowed between two packets of the answer; long enough for the server to
	 * finish with an uploaded file.
	 */
	public static final int SOCKET_TIMEOUT = 60000;

	public WebshareHttpClient() {
		super();
		HttpParams params = getParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		// The read limit applies to each wait for data, not to the whole answer, so a long but
		// steady transfer is not cut off after 60 s.
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
	}
}
