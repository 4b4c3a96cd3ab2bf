/*
 * Turns each remote account and file operation into a form-encoded POST sent through a newly built
 * HttpClient, wraps the raw reply in a matching response object, and then returns data from it,
 * writes into the shared User singleton or a passed SearchFile, or throws one of the package's
 * exceptions. Nearly every public call checks ApiHelper.isNetwork first and throws
 * NoNetworkErrorException without a connection; listFiles instead pages a list taken from
 * OfflineFile, and tryCommand and listUploadFiles make no check. Calls that need a session send
 * User.getInstance().getToken() as the wst field. When such a reply is not OK and its message
 * contains "Access denied", they call ApiHelper.autoLoginUser and resend the same request once
 * with the renewed token. The session calls read whatever token loginUser or registerUser stored,
 * or the one in place after a retry.
 */
package cz.velsazo.api;

import android.content.Context;
import android.util.Log;

import cz.velsazo.C;
import cz.velsazo.OfflineFile;
import cz.velsazo.OfflineUser;
import cz.velsazo.SearchFile;
import cz.velsazo.User;
import cz.velsazo.api.response.CreateFolderResponse;
import cz.velsazo.api.response.DequeueFileResponse;
import cz.velsazo.api.response.FileInfoResponse;
import cz.velsazo.api.response.FileLinkResponse;
import cz.velsazo.api.response.FilesResponse;
import cz.velsazo.api.response.LoginResponse;
import cz.velsazo.api.response.LogoutResponse;
import cz.velsazo.api.response.QueueFileResponse;
import cz.velsazo.api.response.RegisterResponse;
import cz.velsazo.api.response.ResetPasswordResponse;
import cz.velsazo.api.response.SaltResponse;
import cz.velsazo.api.response.StatusResponse;
import cz.velsazo.api.response.UserInfoResponse;
import cz.velsazo.exceprions.BadLoginException;
import cz.velsazo.exceprions.BadPasswordException;
import cz.velsazo.exceprions.NoNetworkErrorException;
import cz.velsazo.exceprions.ServerErrorException;
import cz.velsazo.exceprions.TokenExpiredException;
import cz.velsazo.help.ApiHelper;
import cz.velsazo.help.WebshareHttpClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Keeps only an Android Context between calls; each method builds its own client and form, so one
 * instance can serve many calls in sequence without carrying connection state from one to the
 * next.
 */
public class Api {

	/**
	 * Passed to ApiHelper.isNetwork, ApiHelper.autoLoginUser, OfflineUser.updateUser and the
	 * OfflineFile listings; assigned once in the constructor.
	 */
	private Context context;

	public Api(Context c){
		this.context = c;
	}

	/**
	 * listFiles posts these constants through toString() as sort_by, so a constant's spelling is
	 * the exact value the server receives and renaming one changes the request.
	 */
	public enum SortBy { name, size, downloads, created; };
	/**
	 * searchPublicFiles maps each constant by an explicit switch to a string equal to its name,
	 * sent as the sort field.
	 */
	public enum SortBySearch { recent, rating, largest, smallest; };
	/**
	 * Sent through toString() as sort_order by listFiles, for example desc posts "desc".
	 */
	public enum SortOrder { asc, desc; };
	public enum SearchCategory { video, images, audio, archives, docs, adult, active; };

	// ---------------------------------------------------------------------------------------------------------------------------------------
	// Public methods:
	// ---------------------------------------------------------------------------------------------------------------------------------------

	public void loginUser(String username, String password) throws BadLoginException, BadPasswordException, NoNetworkErrorException, ServerErrorException {
		// Three round trips in fixed order: salt, then login with a password hashed using that
		// salt, then user data. The salt is needed before hashing, so a non-OK salt reply stops
		// here. An IOException in either of the first two requests becomes
		// NoNetworkErrorException.
		if(!ApiHelper.isNetwork(this.context))
			throw new NoNetworkErrorException();

		// One client serves both the salt and the login request of this method.
		HttpClient httpClient = new WebshareHttpClient();

		// 1st step - Get Salt
		SaltResponse saltResponse = null;
		try {
			HttpPost httpPost = new HttpPost(C.API_URL + "salt/");
			httpPost.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

			// The capacity of 1 matches the single form field; the salt request carries no token
			// because no session exists yet.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("username_or_email", username));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// The response object is built from the raw HttpResponse returned by execute.
			saltResponse = new SaltResponse(httpClient.execute(httpPost));
		} catch (IOException e) {
			Log.e("loginUser_getSalt", e.toString());
			if(C.debug) e.printStackTrace();
			throw new NoNetworkErrorException();
		}

		// A failed salt lookup surfaces as BadLoginException carrying the server's message and
		// code, before any password hashing is done.
		if(saltResponse.isOK() == false){
			throw new BadLoginException(saltResponse.getMessage(), saltResponse.getCode());
		}

		// 2nd step - Login

		// Prepare password
		String encrypted_pass = ApiHelper.sha1(ApiHelper.md5(password, saltResponse.getSalt()));

		// The password posted below is ApiHelper.sha1 applied to ApiHelper.md5(password, salt);
		// the plain password does not enter this method's forms.
		LoginResponse loginResponse = null;

		try {
			HttpPost httpPost = new HttpPost(C.API_URL + "login/");
			httpPost.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("username_or_email", username));
			nameValuePairs.add(new BasicNameValuePair("password", encrypted_pass));
			// Always asks the server to keep the session, sending the literal "1".
			nameValuePairs.add(new BasicNameValuePair("keep_logged_in", "1"));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			loginResponse = new LoginResponse(httpClient.execute(httpPost));
		} catch (IOException e) {
			Log.e("loginUser_login", e.toString());
			if(C.debug) e.printStackTrace();
			throw new NoNetworkErrorException();
		}

		// A non-OK login reply becomes BadPasswordException, keeping it apart from the salt-step
		// failure above.
		if(loginResponse.isOK() == false){
			throw new BadPasswordException(loginResponse.getMessage(), loginResponse.getCode());
		}

		// The token must be stored in the singleton before fillUserInfo runs, because fillUserInfo
		// reads it back from the User it is given.
		User user = User.getInstance();
		user.setToken(loginResponse.getToken());

		// If the user_data step fails, ServerErrorException is thrown with empty message and code,
		// and the token set just above stays in User.
		if(!fillUserInfo(user)){
			throw new ServerErrorException("", "");
		}

		// Runs only after the User fields are filled, so OfflineUser.updateUser receives a User
		// with both token and details.
		OfflineUser.updateUser(this.context);

	}

	/**
	 * Returns true only when a user_data reply is OK and its fields have been copied into user. It
	 * returns false when the first request throws IOException (userInfoR stays null), when the
	 * reply stays non-OK, or when ApiHelper.autoLoginUser fails. IOException is logged here and
	 * not rethrown, so callers see only the boolean.
	 */
	private boolean fillUserInfo(User user){
		HttpClient httpClient = new WebshareHttpClient();

		UserInfoResponse userInfoR = null;
		boolean result = false;
		try {
			HttpPost httpPost = new HttpPost(C.API_URL + "user_data/");
			httpPost.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("wst", user.getToken()));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			userInfoR = new UserInfoResponse(httpClient.execute(httpPost));
			// Matches the expired-session case by substring of the server message; any other
			// non-OK reply skips the retry and falls through to the isOK check below.
			if(userInfoR.isOK() == false && userInfoR.getMessage().contains("Access denied")){
				// Session expired, log in again and retry
				if(ApiHelper.autoLoginUser(this.context)){
					// The form is rebuilt rather than reused because ApiHelper.autoLoginUser may
					// have replaced the token; the same HttpPost is sent again with the new
					// entity.
					nameValuePairs = new ArrayList<NameValuePair>(1);
					nameValuePairs.add(new BasicNameValuePair("wst", user.getToken()));
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					userInfoR = new UserInfoResponse(httpClient.execute(httpPost));
				} else {
					// result is still false here, so the method reports failure without throwing.
					return result;
				}
			}
		} catch (IOException e) {
			Log.e("getUserInfo", e.toString());
			e.printStackTrace();
		}

		// The null check covers an IOException on the first request; if the retry throws instead,
		// userInfoR still holds the first, non-OK reply and the method returns false.
		if(userInfoR != null && userInfoR.isOK() == true){

			// Each field is copied as the response returns it, with no conversion; the User
			// singleton is changed only when the reply is OK.
			user.setId(userInfoR.getId());
			user.setIdent(userInfoR.getIdent());
			user.setUsername(userInfoR.getUsername());
			user.setEmail(userInfoR.getEmail());
			user.setCredits(userInfoR.getCredits());
			user.setPoints(userInfoR.getPoints());
			user.setFiles(userInfoR.getFiles());
			user.setBytes(userInfoR.getBytes());
			user.setScoreFiles(userInfoR.getScoreFiles());
			user.setScoreBytes(userInfoR.getScoreBytes());
			user.setPrivateFiles(userInfoR.getPrivateFiles());
			user.setPrivateBytes(userInfoR.getPrivateBytes());
			user.setPrivateSpace(userInfoR.getPrivateSpace());
			user.setTester(userInfoR.getTester());
			user.setRole(userInfoR.getRole());
			user.setVip(userInfoR.getVip());
			user.setVipDays(userInfoR.getVipDays());
			user.setVipUntil(userInfoR.getVipUntil());
			result = true;
		}
		return result;
	}

	/**
	 * Posts the current token to logout/ and reads it from User without changing it there. An
	 * IOException from the request becomes NoNetworkErrorException.
	 */
	public void logoutUser() throws TokenExpiredException, NoNetworkErrorException {
		if(!ApiHelper.isNetwork(this.context))
			throw new NoNetworkErrorException();

		HttpClient httpClient = new WebshareHttpClient();

		LogoutResponse logoutResponse = null;
		try {
			HttpPost httpPost = new HttpPost(C.API_URL + "logout/");
			httpPost.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("wst", User.getInstance().getToken()));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			logoutResponse = new LogoutResponse(httpClient.execute(httpPost));
			if(logoutResponse.isOK() == true){
				throw new TokenExpiredException();
			}
		} catch (IOException e) {
			Log.e("logoutUser", e.toString());
			if(C.debug) e.printStackTrace();
			throw new NoNetworkErrorException();
		}
	}

	/**
	 * Needs no token. The form key is email_or_username, in the reverse order of the
	 * username_or_email key used by the salt and login calls, so the two must not be swapped.
	 */
	public void resetPassword(String login) throws ServerErrorException, NoNetworkErrorException {
		if(!ApiHelper.isNetwork(this.context))
			throw new NoNetworkErrorException();

		HttpClient httpClient = new WebshareHttpClient();
		ResetPasswordResponse resetPasswordResponse = null;
		try {

			HttpPost httpPost = new HttpPost(C.API_URL + "reset_password/");
			httpPost.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("email_or_username", login));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			resetPasswordResponse = new ResetPasswordResponse(httpClient.execute(httpPost));

		} catch (IOException e) {
			Log.e("resetPassword", e.toString());
			if(C.debug) e.printStackTrace();
			throw new NoNetworkErrorException();
		}
		// resetPasswordResponse is non-null here because every IOException above already threw; a
		// non-OK reply becomes ServerErrorException with the server's message and code.
		if(!resetPasswordResponse.isOK()){
			throw new ServerErrorException(resetPasswordResponse.getMessage(), resetPasswordResponse.getCode());
		}
	}

	/**
	 * Creates an account without a session. A null affiliate or recommend is left out of the form
	 * entirely rather than sent as an empty value.
	 */
	public void registerUser(String username, String email, String password, String affiliate, String recommend) throws ServerErrorException, NoNetworkErrorException {
		if(!ApiHelper.isNetwork(this.context))
			throw new NoNetworkErrorException();

		HttpClient httpClient = new WebshareHttpClient();

		RegisterResponse registerResponse = null;
		try {

			HttpPost httpPost = new HttpPost(C.API_URL + "register/");
			httpPost.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

			// Three fixed fields plus one per optional value given; for example, with both
			// affiliate and recommend non-null the capacity is 5, and with only recommend it is 4.
			int capacity = 3;
			if(affiliate != null)
				capacity++;
			if(recommend != null)
				capacity++;

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(capacity);
			nameValuePairs.add(new BasicNameValuePair("username", username));
			nameValuePairs.add(new BasicNameValuePair("email", email));
			// Unlike loginUser, the password is posted exactly as passed in, with no salt request
			// or hashing.
			nameValuePairs.add(new BasicNameValuePair("password", password));

			if(affiliate != null)
				nameValuePairs.add(new BasicNameValuePair("affil_id", affiliate));
			if(recommend != null)
				nameValuePairs.add(new BasicNameValuePair("recommend", recommend));

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			registerResponse = new RegisterResponse(httpClient.execute(httpPost));

		} catch (IOException e) {
			Log.e("registerUser", e.toString());
			if(C.debug) e.printStackTrace();
			throw new NoNetworkErrorException();
		}

		// On an OK reply, the token from the registration reply becomes the session token and user
		// details are fetched with it through fillUserInfo.
		if(!registerResponse.isOK()){
			throw new ServerErrorException(registerResponse.getMessage(), registerResponse.getCode());
		} else {
			User user = User.getInstance();
			user.setToken(registerResponse.getToken());

			fillUserInfo(user);

		}
	}

	/**
	 * Searches with the token and the caller's paging values; offset and limit are posted as
	 * decimal strings. The list comes from whichever FilesResponse was received last.
	 */
	public List<SearchFile> searchPublicFiles(String what, int offset, int limit, String category, SortBySearch sort) throws ServerErrorException, TokenExpiredException, NoNetworkErrorException  {
		if(!ApiHelper.isNetwork(this.context))
			throw new NoNetworkErrorException();

		HttpClient httpClient = new WebshareHttpClient();

		FilesResponse filesResponse = null;
		try {

			HttpPost httpPost = new HttpPost(C.API_URL + "search/");
			httpPost.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
			nameValuePairs.add(new BasicNameValuePair("wst", User.getInstance().getToken()));
			nameValuePairs.add(new BasicNameValuePair("what", what));
			nameValuePairs.add(new BasicNameValuePair("offset", ""+offset));
			nameValuePairs.add(new BasicNameValuePair("limit", ""+limit));
			nameValuePairs.add(new BasicNameValuePair("category", category));

			// A null sort posts an empty string, so the sort field is always present; for example,
			// SortBySearch.rating posts "rating".
			String sort_by = "";
			if(sort == null){
				sort_by = "";
			} else {
				switch(sort){
					case recent:
						sort_by = "recent";
						break;
					case rating:
						sort_by = "rating";
						break;
					case largest:
						sort_by = "largest";
						break;
					case smallest:
						sort_by = "smallest";
						break;
				}
			}
			nameValuePairs.add(new BasicNameValuePair("sort", sort_by));

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			filesResponse = new FilesResponse(httpClient.execute(httpPost));
			// sort_by is computed once above and reused here, so the retried request carries the
			// same sort as the first.
			if(filesResponse.isOK() == false && filesResponse.getMessage().contains("Access denied")){
				// Session expired, log in again and retry
				if(ApiHelper.autoLoginUser(this.context)){
					nameValuePairs = new ArrayList<NameValuePair>(6);
					nameValuePairs.add(new BasicNameValuePair("wst", User.getInstance().getToken()));
					nameValuePairs.add(new BasicNameValuePair("what", what));
					nameValuePairs.add(new BasicNameValuePair("offset", ""+offset));
					nameValuePairs.add(new BasicNameValuePair("limit", ""+limit));
					nameValuePairs.add(new BasicNameValuePair("category", category));
					nameValuePairs.add(new BasicNameValuePair("sort", sort_by));
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					filesResponse = new FilesResponse(httpClient.execute(httpPost));
				} else throw new TokenExpiredException();

			}

		} catch (IOException e) {
			Log.e("searchPublicFiles", e.toString());
			if(C.debug) e.printStackTrace();
			throw new NoNetworkErrorException();
		}

		// filesResponse is non-null here because every IOException above already threw.
		return filesResponse.getFiles();
	}

	/**
	 * Posts the token with offset and limit to queue/ and returns the files from the last reply,
	 * using the same single-retry pattern as the other session calls.
	 */
	public List<SearchFile> wantDownloadList(int offset, int limit) throws ServerErrorException, TokenExpiredException, NoNetworkErrorException {
		if(!ApiHelper.isNetwork(this.context))
			throw new NoNetworkErrorException();

		HttpClient httpClient = new WebshareHttpClient();

		FilesResponse filesResponse = null;
		try {
			HttpPost httpPost = new HttpPost(C.API_URL + "queue/");
			httpPost.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("wst", User.getInstance().getToken()));
			nameValuePairs.add(new BasicNameValuePair("offset", ""+offset));
			nameValuePairs.add(new BasicNameValuePair("limit", ""+limit));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			filesResponse = new FilesResponse(httpClient.execute(httpPost));
			if(filesResponse.isOK() == false && filesResponse.getMessage().contains("Access denied")){
				// Session expired, log in again and retry
				if(ApiHelper.autoLoginUser(this.context)){
					nameValuePairs = new ArrayList<NameValuePair>(3);
					nameValuePairs.add(new BasicNameValuePair("wst", User.getInstance().getToken()));
					nameValuePairs.add(new BasicNameValuePair("offset", ""+offset));
					nameValuePairs.add(new BasicNameValuePair("limit", ""+limit));
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					filesResponse = new FilesResponse(httpClient.execute(httpPost));
				} else throw new TokenExpiredException();

			}

		} catch (IOException e) {
			Log.e("wantDownloadList", e.toString());
			if(C.debug) e.printStackTrace();
			throw new NoNetworkErrorException();
		}

		return filesResponse.getFiles();
	}

	/**
	 * Sends the token and ident to queue_file/. Nothing from the reply is returned; it is only
	 * examined for the expired-session case that triggers one retry.
	 */
	public void queueFile(String ident) throws TokenExpiredException, NoNetworkErrorException {
		if(!ApiHelper.isNetwork(this.context))
			throw new NoNetworkErrorException();

		HttpClient httpClient = new WebshareHttpClient();

		QueueFileResponse queueFileResponse = null;
		try {
			HttpPost httpPost = new HttpPost(C.API_URL + "queue_file/");
			httpPost.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("wst", User.getInstance().getToken()));
			nameValuePairs.add(new BasicNameValuePair("ident", ident));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			queueFileResponse = new QueueFileResponse(httpClient.execute(httpPost));
			// After a failed ApiHelper.autoLoginUser the method throws TokenExpiredException
			// instead of resending.
			if(queueFileResponse.isOK() == false && queueFileResponse.getMessage().contains("Access denied")){
				// Session expired, log in again and retry
				if(ApiHelper.autoLoginUser(this.context)){
					nameValuePairs  = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("wst", User.getInstance().getToken()));
					nameValuePairs.add(new BasicNameValuePair("ident", ident));
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					queueFileResponse = new QueueFileResponse(httpClient.execute(httpPost));
				} else throw new TokenExpiredException();

			}

		} catch (IOException e) {
			Log.e("queueFile", e.toString());
			if(C.debug) e.printStackTrace();
			throw new NoNetworkErrorException();
		}
	}

	/**
	 * Sends the token and ident to dequeue_file/. As in queueFile, the reply is only examined for
	 * the expired-session retry.
	 */
	public void dequeueFile(String ident) throws TokenExpiredException, NoNetworkErrorException {
		if(!ApiHelper.isNetwork(this.context))
			throw new NoNetworkErrorException();

		HttpClient httpClient = new WebshareHttpClient();

		DequeueFileResponse dequeueFileResponse = null;
		try {
			HttpPost httpPost = new HttpPost(C.API_URL + "dequeue_file/");
			httpPost.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("wst", User.getInstance().getToken()));
			nameValuePairs.add(new BasicNameValuePair("ident", ident));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			dequeueFileResponse = new DequeueFileResponse(httpClient.execute(httpPost));
			if(dequeueFileResponse.isOK() == false && dequeueFileResponse.getMessage().contains("Access denied")){
				// Session expired, log in again and retry
				if(ApiHelper.autoLoginUser(this.context)){
					nameValuePairs  = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("wst", User.getInstance().getToken()));
					nameValuePairs.add(new BasicNameValuePair("ident", ident));
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					dequeueFileResponse = new DequeueFileResponse(httpClient.execute(httpPost));
				} else throw new TokenExpiredException();

			}

		} catch (IOException e) {
			Log.e("dequeueFile", e.toString());
			if(C.debug) e.printStackTrace();
			throw new NoNetworkErrorException();
		}
	}

	/**
	 * Fills the given SearchFile in place from a file_info/ reply and then asks for its download
	 * link. The object is modified only after the info request succeeds; an IOException leaves it
	 * untouched and becomes NoNetworkErrorException.
	 */
	public void updateFile(SearchFile file) throws TokenExpiredException, NoNetworkErrorException {
		if(!ApiHelper.isNetwork(this.context))
			throw new NoNetworkErrorException();

		HttpClient httpClient = new WebshareHttpClient();

		FileInfoResponse fileInfoResponse = null;
		try {
			HttpPost httpPost = new HttpPost(C.API_URL + "file_info/");
			httpPost.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("wst", User.getInstance().getToken()));
			nameValuePairs.add(new BasicNameValuePair("ident", file.getIdent()));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			fileInfoResponse = new FileInfoResponse(httpClient.execute(httpPost));
			if(fileInfoResponse.isOK() == false && fileInfoResponse.getMessage().contains("Access denied")){
				// Session expired, log in again and retry
				if(ApiHelper.autoLoginUser(this.context)){
					nameValuePairs  = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("wst", User.getInstance().getToken()));
					nameValuePairs.add(new BasicNameValuePair("ident", file.getIdent()));
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					fileInfoResponse = new FileInfoResponse(httpClient.execute(httpPost));
				} else throw new TokenExpiredException();
			}

		} catch (IOException e) {
			Log.e("updateFile", e.toString());
			if(C.debug) e.printStackTrace();
			throw new NoNetworkErrorException();
		}

		// Copies the general fields; the ident is not changed because it is the key the request
		// was made with.
		file.setName(fileInfoResponse.getName());
		file.setType(fileInfoResponse.getType());
		file.setStripe(fileInfoResponse.getStripe());
		file.setStripeCount(fileInfoResponse.getStripeCount());
		file.setSize(fileInfoResponse.getSize());
		file.setQueued(fileInfoResponse.getQueued());
		file.setAdult(fileInfoResponse.getAdult());
		file.setAvailable(fileInfoResponse.getAvailable());
		file.setPositiveVotes(fileInfoResponse.getPositiveVotes());
		file.setNegativeVotes(fileInfoResponse.getNegativeVotes());

		// Media properties come from the same reply and are copied the same way.
		file.setDemuxer(fileInfoResponse.getDemuxer());
		file.setFormat(fileInfoResponse.getFormat());
		file.setHeight(fileInfoResponse.getHeight());
		file.setWidth(fileInfoResponse.getWidth());
		file.setLength(fileInfoResponse.getLength());
		file.setFps(fileInfoResponse.getFps());

		// getFileUrl makes its own network check and request; any exception it throws is discarded
		// here, so the file keeps its previous URL and updateFile still returns normally.
		try {
			file.setUrl(getFileUrl(file));
		} catch(Exception e){};

	}

	/**
	 * Posts the token with offset and limit to history/ and returns the files of the last reply,
	 * with the same single retry on an expired session.
	 */
	public List<SearchFile> historyList(int offset, int limit) throws ServerErrorException, TokenExpiredException, NoNetworkErrorException {
		if(!ApiHelper.isNetwork(this.context))
			throw new NoNetworkErrorException();

		HttpClient httpClient = new WebshareHttpClient();

		FilesResponse filesResponse = null;
		try {
			HttpPost httpPost = new HttpPost(C.API_URL + "history/");
			httpPost.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("wst", User.getInstance().getToken()));
			nameValuePairs.add(new BasicNameValuePair("offset", ""+offset));
			nameValuePairs.add(new BasicNameValuePair("limit", ""+limit));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			filesResponse = new FilesResponse(httpClient.execute(httpPost));
			if(filesResponse.isOK() == false && filesResponse.getMessage().contains("Access denied")){
				// Session expired, log in again and retry
				if(ApiHelper.autoLoginUser(this.context)){
					nameValuePairs = new ArrayList<NameValuePair>(3);
					nameValuePairs.add(new BasicNameValuePair("wst", User.getInstance().getToken()));
					nameValuePairs.add(new BasicNameValuePair("offset", ""+offset));
					nameValuePairs.add(new BasicNameValuePair("limit", ""+limit));
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					filesResponse = new FilesResponse(httpClient.execute(httpPost));
				} else throw new TokenExpiredException();

			}

		} catch (IOException e) {
			Log.e("historyList", e.toString());
			if(C.debug) e.printStackTrace();
			throw new NoNetworkErrorException();
		}

		return filesResponse.getFiles();
	}

	public List<SearchFile> listFiles(String path, SortBy sort_by, SortOrder sort_order, boolean is_private, String search, int offset, int limit) throws ServerErrorException, TokenExpiredException {
		List<SearchFile> files;

		// Without network, the page comes from the listing in OfflineFile instead of an exception.
		// The same fallback is used when the request fails with IOException. TokenExpiredException
		// is still thrown when re-login fails.
		if(!ApiHelper.isNetwork(this.context)){
			// is_private selects the private or public offline listing for the same path, so the
			// fallback matches what the server request would have listed.
			files = offlinePage(is_private ? OfflineFile.getPrivateFiles(this.context, path) : OfflineFile.getPublicFiles(this.context, path), offset, limit);
		} else {
			HttpClient httpClient = new WebshareHttpClient();
			FilesResponse filesResponse = null;
			try {
				HttpPost httpPost = new HttpPost(C.API_URL + "files/");
				httpPost.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

				// Five fixed fields plus one per non-null option; for example, sort_by and search
				// set with sort_order null gives 7.
				int capacity = 5;
				if(sort_by != null) capacity++;
				if(sort_order != null) capacity++;
				if(search != null) capacity++;

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(capacity);
				nameValuePairs.add(new BasicNameValuePair("wst", User.getInstance().getToken()));
				// The boolean goes into the form as "1" or "0".
				nameValuePairs.add(new BasicNameValuePair("private", is_private ? "1" : "0"));
				nameValuePairs.add(new BasicNameValuePair("path", path));
				nameValuePairs.add(new BasicNameValuePair("offset", ""+offset));
				nameValuePairs.add(new BasicNameValuePair("limit", ""+limit));

				if(sort_by != null) nameValuePairs.add(new BasicNameValuePair("sort_by", sort_by.toString()));
				if(sort_order != null) nameValuePairs.add(new BasicNameValuePair("sort_order", sort_order.toString()));
				if(search != null) nameValuePairs.add(new BasicNameValuePair("search", search));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				filesResponse = new FilesResponse(httpClient.execute(httpPost));
				if(filesResponse.isOK() == false && filesResponse.getMessage().contains("Access denied")){
					// Session expired, log in again and retry
					if(ApiHelper.autoLoginUser(this.context)){
						// The retry reuses the capacity computed for the first request, since the
						// optional fields are the same.
						nameValuePairs = new ArrayList<NameValuePair>(capacity);
						nameValuePairs.add(new BasicNameValuePair("wst", User.getInstance().getToken()));
						nameValuePairs.add(new BasicNameValuePair("private", is_private ? "1" : "0"));
						nameValuePairs.add(new BasicNameValuePair("path", path));
						nameValuePairs.add(new BasicNameValuePair("offset", ""+offset));
						nameValuePairs.add(new BasicNameValuePair("limit", ""+limit));

						if(sort_by != null) nameValuePairs.add(new BasicNameValuePair("sort_by", sort_by.toString()));
						if(sort_order != null) nameValuePairs.add(new BasicNameValuePair("sort_order", sort_order.toString()));
						if(search != null) nameValuePairs.add(new BasicNameValuePair("search", search));
						httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

						filesResponse = new FilesResponse(httpClient.execute(httpPost));
					} else throw new TokenExpiredException();

				}

			} catch (IOException e) {
				Log.e("listFiles", e.toString());
				if(C.debug) e.printStackTrace();
				// The catch returns the offline page directly, so files is not assigned on this
				// path.
				return offlinePage(is_private ? OfflineFile.getPrivateFiles(this.context, path) : OfflineFile.getPublicFiles(this.context, path), offset, limit);
			}
			// filesResponse is non-null here: a failed request returned from the catch, and a
			// failed re-login threw.
			files = filesResponse.getFiles();
		}

		return files;

	}

	/**
	 * The rows from offset, at most limit of them, as the server pages a listing.
	 */
	private static List<SearchFile> offlinePage(List<SearchFile> files, int offset, int limit) {
		// Both ends are clamped to the list size. For example, with 25 rows, offset 20 and limit
		// 10 give subList(20, 25), five rows; offset 30 gives subList(25, 25), an empty list. The
		// result is a subList view of the list passed in, not a separate list.
		return files.subList(Math.min(offset, files.size()), Math.min(files.size(), offset + limit));
	}

	/**
	 * Returns the link from the last file_link/ reply for the file's ident; the SearchFile itself
	 * is not modified here.
	 */
	public String getFileUrl(SearchFile file) throws ServerErrorException, TokenExpiredException, NoNetworkErrorException {
		if(!ApiHelper.isNetwork(this.context))
			throw new NoNetworkErrorException();

		HttpClient httpClient = new WebshareHttpClient();

		FileLinkResponse fileLinkResponse = null;
		try {
			HttpPost httpPost = new HttpPost(C.API_URL + "file_link/");
			httpPost.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("wst", User.getInstance().getToken()));
			nameValuePairs.add(new BasicNameValuePair("ident", file.getIdent()));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			fileLinkResponse = new FileLinkResponse(httpClient.execute(httpPost));
			if(fileLinkResponse.isOK() == false && fileLinkResponse.getMessage().contains("Access denied")){
				// Session expired, log in again and retry
				if(ApiHelper.autoLoginUser(this.context)){
					nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("wst", User.getInstance().getToken()));
					nameValuePairs.add(new BasicNameValuePair("ident", file.getIdent()));
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					fileLinkResponse = new FileLinkResponse(httpClient.execute(httpPost));
				} else throw new TokenExpiredException();
			}

		} catch (IOException e) {
			Log.e("getFileUrl", e.toString());
			if(C.debug) e.printStackTrace();
			throw new NoNetworkErrorException();
		}

		return fileLinkResponse.getLink();
	}

	/**
	 * Creates a folder named folderName under path and returns a SearchFile describing it, or null
	 * when no name succeeds.
	 */
	public SearchFile createDirectory(String path, boolean is_private) throws NoNetworkErrorException {
		if(!ApiHelper.isNetwork(this.context))
			throw new NoNetworkErrorException();

		HttpClient httpClient = new WebshareHttpClient();

		CreateFolderResponse createFolderResponse = null;
		// Fixed base name; the numbered attempts below append "(i)" to it.
		String folderName = "Nova Slozka";

		try {

			HttpPost httpPost = new HttpPost(C.API_URL + "create_folder/");
			httpPost.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("wst", User.getInstance().getToken()));
			// A path of length 0 or 1, such as "" or "/", gets no separator. For example, "/"
			// gives "/" followed by folderName, while "/docs" gives "/docs/" followed by
			// folderName.
			nameValuePairs.add(new BasicNameValuePair("path", path+(path.length() <= 1 ? "" : "/")+folderName));
			nameValuePairs.add(new BasicNameValuePair("private", is_private ? "1" : "0"));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			createFolderResponse = new CreateFolderResponse(httpClient.execute(httpPost));
			if(createFolderResponse.isOK() == false && createFolderResponse.getMessage().contains("Access denied")){
				// Session expired, log in again and retry
				if(ApiHelper.autoLoginUser(this.context)){
					nameValuePairs = new ArrayList<NameValuePair>(3);
					nameValuePairs.add(new BasicNameValuePair("wst", User.getInstance().getToken()));
					nameValuePairs.add(new BasicNameValuePair("path", path+(path.length() <= 1 ? "" : "/")+folderName));
					nameValuePairs.add(new BasicNameValuePair("private", is_private ? "1" : "0"));
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					createFolderResponse = new CreateFolderResponse(httpClient.execute(httpPost));
				} else throw new TokenExpiredException();
			}

			// The returned object is built locally from the reply's ident; only ident, name and
			// the "folder" type are set.
			SearchFile newDirectory = new SearchFile();
			if(createFolderResponse.isOK()){
				newDirectory.setIdent(createFolderResponse.getIdent());
				newDirectory.setName(folderName);
				newDirectory.setType("folder");
			} else {

				// Only this reply code starts the numbered attempts; any other non-OK code falls
				// through to return null.
				if(createFolderResponse.getCode().equals("CREATE_FOLDER_FATAL_2")){
					// try to add auto-iterate
					for(int i = 1; i<100; i++){
						// A fresh HttpPost is built for each attempt; these attempts do not use
						// the expired-session retry and reuse the client and current token.
						HttpPost httpPost2 = new HttpPost(C.API_URL + "create_folder/");
						httpPost2.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

						List<NameValuePair> nameValuePairs2 = new ArrayList<NameValuePair>(3);
						nameValuePairs2.add(new BasicNameValuePair("wst", User.getInstance().getToken()));
						nameValuePairs2.add(new BasicNameValuePair("path", path+(path.length() <= 1 ? "" : "/")+folderName+"("+i+")"));
						nameValuePairs2.add(new BasicNameValuePair("private", is_private ? "1" : "0"));
						httpPost2.setEntity(new UrlEncodedFormEntity(nameValuePairs2));

						CreateFolderResponse createFolderResponse2 = new CreateFolderResponse(httpClient.execute(httpPost2));
						if(createFolderResponse2.isOK()){
							newDirectory.setIdent(createFolderResponse2.getIdent());
							newDirectory.setName(folderName+"("+i+")");
							newDirectory.setType("folder");
							return newDirectory;
						}
					}

				}

				// Reached after all 99 attempts fail or when the reply had another code; the
				// caller then gets null.
				newDirectory = null;
			}

			return newDirectory;
		} catch (Exception e) {
			Log.e("createDirectory", e.toString());
			if(C.debug) e.printStackTrace();
			throw new NoNetworkErrorException();
		}

	}

	/**
	 * Posts ident and new_name to rename_file/ and returns the isOK of the last reply. As in
	 * createDirectory, every exception from the block reaches the caller as
	 * NoNetworkErrorException.
	 */
	public boolean rename(String ident, String new_name) throws NoNetworkErrorException {
		if(!ApiHelper.isNetwork(this.context))
			throw new NoNetworkErrorException();

		HttpClient httpClient = new WebshareHttpClient();

		StatusResponse renameResponse = null;
		try {
			HttpPost httpPost = new HttpPost(C.API_URL + "rename_file/");
			httpPost.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("wst", User.getInstance().getToken()));
			nameValuePairs.add(new BasicNameValuePair("ident", ident));
			nameValuePairs.add(new BasicNameValuePair("name", new_name));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			renameResponse = new StatusResponse(httpClient.execute(httpPost));
			if(renameResponse.isOK() == false && renameResponse.getMessage().contains("Access denied")){
				// Session expired, log in again and retry
				if(ApiHelper.autoLoginUser(this.context)){
					nameValuePairs = new ArrayList<NameValuePair>(3);
					nameValuePairs.add(new BasicNameValuePair("wst", User.getInstance().getToken()));
					nameValuePairs.add(new BasicNameValuePair("ident", ident));
					nameValuePairs.add(new BasicNameValuePair("name", new_name));
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					renameResponse = new StatusResponse(httpClient.execute(httpPost));
				} else throw new TokenExpiredException();
			}

			return renameResponse.isOK();
		} catch (Exception e) {
			Log.e("createDirectory", e.toString());
			if(C.debug) e.printStackTrace();
			throw new NoNetworkErrorException();
		}
	}

	/**
	 * Posts the ident to remove_file/ and returns whether the last reply was OK. Exceptions inside
	 * the block become NoNetworkErrorException.
	 */
	public boolean remove(String ident) throws NoNetworkErrorException {
		if(!ApiHelper.isNetwork(this.context))
			throw new NoNetworkErrorException();

		HttpClient httpClient = new WebshareHttpClient();

		StatusResponse removeResponse = null;
		try {
			HttpPost httpPost = new HttpPost(C.API_URL + "remove_file/");
			httpPost.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("wst", User.getInstance().getToken()));
			nameValuePairs.add(new BasicNameValuePair("ident", ident));

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			removeResponse = new StatusResponse(httpClient.execute(httpPost));
			if(removeResponse.isOK() == false && removeResponse.getMessage().contains("Access denied")){
				// Session expired, log in again and retry
				if(ApiHelper.autoLoginUser(this.context)){
					nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("wst", User.getInstance().getToken()));
					nameValuePairs.add(new BasicNameValuePair("ident", ident));
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					removeResponse = new StatusResponse(httpClient.execute(httpPost));
				} else throw new TokenExpiredException();
			}

			return removeResponse.isOK();

		} catch (Exception e) {
			Log.e("createDirectory", e.toString());
			if(C.debug) e.printStackTrace();
			throw new NoNetworkErrorException();
		}
	}

	/**
	 * Posts src and dest unchanged, plus the private flag as "1" or "0", to move_file/, and
	 * returns whether the last reply was OK.
	 */
	public boolean move(String src, String dest, boolean is_private) throws NoNetworkErrorException {
		if(!ApiHelper.isNetwork(this.context))
			throw new NoNetworkErrorException();

		HttpClient httpClient = new WebshareHttpClient();

		StatusResponse moveResponse = null;
		try {
			HttpPost httpPost = new HttpPost(C.API_URL + "move_file/");
			httpPost.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("wst", User.getInstance().getToken()));
			nameValuePairs.add(new BasicNameValuePair("src", src));
			nameValuePairs.add(new BasicNameValuePair("dest", dest));
			nameValuePairs.add(new BasicNameValuePair("private", is_private ? "1" : "0"));

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			moveResponse = new StatusResponse(httpClient.execute(httpPost));
			if(moveResponse.isOK() == false && moveResponse.getMessage().contains("Access denied")){
				// Session expired, log in again and retry
				if(ApiHelper.autoLoginUser(this.context)){
					nameValuePairs = new ArrayList<NameValuePair>(4);
					nameValuePairs.add(new BasicNameValuePair("wst", User.getInstance().getToken()));
					nameValuePairs.add(new BasicNameValuePair("src", src));
					nameValuePairs.add(new BasicNameValuePair("dest", dest));
					nameValuePairs.add(new BasicNameValuePair("private", is_private ? "1" : "0"));
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					moveResponse = new StatusResponse(httpClient.execute(httpPost));
				} else throw new TokenExpiredException();
			}

			return moveResponse.isOK();

		} catch (Exception e) {
			Log.e("move", e.toString());
			if(C.debug) e.printStackTrace();
			throw new NoNetworkErrorException();
		}
	}

	/**
	 * An empty list posts only the token. Otherwise each ident is added under the repeated key
	 * ids[], so ["a", "b"] posts wst, ids[]=a and ids[]=b. Returns whether the last reply was OK.
	 */
	public boolean clearHistory(ArrayList<String> idents) throws NoNetworkErrorException {
		if(!ApiHelper.isNetwork(this.context))
			throw new NoNetworkErrorException();

		HttpClient httpClient = new WebshareHttpClient();

		StatusResponse clearHistoryResponse = null;
		try {
			HttpPost httpPost = new HttpPost(C.API_URL + "clear_history/");
			httpPost.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

			List<NameValuePair> nameValuePairs;

			if(idents.isEmpty()){
				nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("wst", User.getInstance().getToken()));
			} else {
				nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("wst", User.getInstance().getToken()));
				for(String ident : idents){
					nameValuePairs.add(new BasicNameValuePair("ids[]", ident));
				}
			}

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			clearHistoryResponse = new StatusResponse(httpClient.execute(httpPost));
			if(clearHistoryResponse.isOK() == false && clearHistoryResponse.getMessage().contains("Access denied")){
				// Session expired, log in again and retry
				if(ApiHelper.autoLoginUser(this.context)){
					// The retry rebuilds the same shape, empty or per-ident, with the renewed
					// token.
					if(idents.isEmpty()){
						nameValuePairs = new ArrayList<NameValuePair>(1);
						nameValuePairs.add(new BasicNameValuePair("wst", User.getInstance().getToken()));
					} else {
						nameValuePairs = new ArrayList<NameValuePair>(2);
						nameValuePairs.add(new BasicNameValuePair("wst", User.getInstance().getToken()));
						for(String ident : idents){
							nameValuePairs.add(new BasicNameValuePair("ids[]", ident));
						}
					}
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					clearHistoryResponse = new StatusResponse(httpClient.execute(httpPost));
				} else throw new TokenExpiredException();
			}

			return clearHistoryResponse.isOK();

		} catch (Exception e) {
			Log.e("clear_history", e.toString());
			if(C.debug) e.printStackTrace();
			throw new NoNetworkErrorException();
		}
	}

	/**
	 * The ident goes under file_ident here, not ident as in the other file calls, and type is
	 * passed through exactly as given.
	 */
	public boolean vote(String ident, String type) throws NoNetworkErrorException {
		if(!ApiHelper.isNetwork(this.context))
			throw new NoNetworkErrorException();

		HttpClient httpClient = new WebshareHttpClient();

		StatusResponse voteResponse = null;
		try {
			HttpPost httpPost = new HttpPost(C.API_URL + "add_file_vote/");
			httpPost.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("wst", User.getInstance().getToken()));
			nameValuePairs.add(new BasicNameValuePair("file_ident", ident));
			nameValuePairs.add(new BasicNameValuePair("type", type));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			voteResponse = new StatusResponse(httpClient.execute(httpPost));
			if(voteResponse.isOK() == false && voteResponse.getMessage().contains("Access denied")){
				// Session expired, log in again and retry
				if(ApiHelper.autoLoginUser(this.context)){
					nameValuePairs = new ArrayList<NameValuePair>(3);
					nameValuePairs.add(new BasicNameValuePair("wst", User.getInstance().getToken()));
					nameValuePairs.add(new BasicNameValuePair("file_ident", ident));
					nameValuePairs.add(new BasicNameValuePair("type", type));
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					voteResponse = new StatusResponse(httpClient.execute(httpPost));
				} else throw new TokenExpiredException();
			}

			return voteResponse.isOK();

		} catch (Exception e) {
			Log.e("vote", e.toString());
			if(C.debug) e.printStackTrace();
			throw new NoNetworkErrorException();
		}
	}

	/**
	 * Posts the new email address with the token to set_user_email/ and returns whether the last
	 * reply was OK.
	 */
	public boolean setEmail(String email) throws NoNetworkErrorException {
		if(!ApiHelper.isNetwork(this.context))
			throw new NoNetworkErrorException();

		HttpClient httpClient = new WebshareHttpClient();

		StatusResponse emailResponse = null;
		try {
			HttpPost httpPost = new HttpPost(C.API_URL + "set_user_email/");
			httpPost.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("wst", User.getInstance().getToken()));
			nameValuePairs.add(new BasicNameValuePair("email", email));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			emailResponse = new StatusResponse(httpClient.execute(httpPost));
			if(emailResponse.isOK() == false && emailResponse.getMessage().contains("Access denied")){
				// Session expired, log in again and retry
				if(ApiHelper.autoLoginUser(this.context)){
					nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("wst", User.getInstance().getToken()));
					nameValuePairs.add(new BasicNameValuePair("email", email));
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					emailResponse = new StatusResponse(httpClient.execute(httpPost));
				} else throw new TokenExpiredException();
			}

			return emailResponse.isOK();

		} catch (Exception e) {
			Log.e("setmail", e.toString());
			if(C.debug) e.printStackTrace();
			throw new NoNetworkErrorException();
		}
	}

	/**
	 * The salt is requested for the username stored in User, so a session whose details were
	 * filled earlier is expected. Both passwords are posted as ApiHelper.md5(password, salt),
	 * without the sha1 step loginUser applies.
	 */
	public boolean changePassword(String old_password, String new_password) throws NoNetworkErrorException, BadLoginException {
		if(!ApiHelper.isNetwork(this.context))
			throw new NoNetworkErrorException();

		HttpClient httpClient = new WebshareHttpClient();

		// 1st step - Get Salt
		SaltResponse saltResponse = null;
		try {
			HttpPost httpPost = new HttpPost(C.API_URL + "salt/");
			httpPost.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("username_or_email", User.getInstance().getUsername()));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			saltResponse = new SaltResponse(httpClient.execute(httpPost));
		} catch (IOException e) {
			Log.e("loginUser_getSalt", e.toString());
			if(C.debug) e.printStackTrace();
			throw new NoNetworkErrorException();
		}

		// A non-OK salt reply becomes BadLoginException before any password is hashed or sent.
		if(saltResponse.isOK() == false)
			throw new BadLoginException(saltResponse.getMessage(), saltResponse.getCode());

		StatusResponse passwordChangeResponse = null;
		try {
			HttpPost httpPost = new HttpPost(C.API_URL + "set_user_password/");
			httpPost.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("wst", User.getInstance().getToken()));
			// The salt from the single request above is used for both the old and the new
			// password.
			nameValuePairs.add(new BasicNameValuePair("old_password", ApiHelper.md5(old_password, saltResponse.getSalt())));
			nameValuePairs.add(new BasicNameValuePair("new_password", ApiHelper.md5(new_password, saltResponse.getSalt())));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			passwordChangeResponse = new StatusResponse(httpClient.execute(httpPost));
			if(passwordChangeResponse.isOK() == false && passwordChangeResponse.getMessage().contains("Access denied")){
				// Session expired, log in again and retry
				if(ApiHelper.autoLoginUser(this.context)){
					nameValuePairs = new ArrayList<NameValuePair>(3);
					nameValuePairs.add(new BasicNameValuePair("wst", User.getInstance().getToken()));
					nameValuePairs.add(new BasicNameValuePair("old_password", ApiHelper.md5(old_password, saltResponse.getSalt())));
					nameValuePairs.add(new BasicNameValuePair("new_password", ApiHelper.md5(new_password, saltResponse.getSalt())));
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					passwordChangeResponse = new StatusResponse(httpClient.execute(httpPost));
				} else throw new TokenExpiredException();
			}

			// Any exception in this block, including from the retry, reaches the caller as
			// NoNetworkErrorException.
			return passwordChangeResponse.isOK();

		} catch (Exception e) {
			Log.e("changePassword", e.toString());
			if(C.debug) e.printStackTrace();
			throw new NoNetworkErrorException();
		}

	}

	/**
	 * Static, so it has no Context: it makes no network check and no session retry. It posts the
	 * token and ident to folder/ and writes the raw reply body to the debug log, returning
	 * nothing. An IOException is logged only.
	 */
	public static void tryCommand(String ident) throws ServerErrorException {

		HttpClient httpClient = new WebshareHttpClient();

		try {
			HttpPost httpPost = new HttpPost(C.API_URL + "folder/");
			httpPost.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("wst", User.getInstance().getToken()));
			nameValuePairs.add(new BasicNameValuePair("ident", ident));

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// The raw entity stream is read instead of using a response wrapper, so the body is
			// logged exactly as received.
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();

			String test = ApiHelper.readInputStreamAsString(is);
			Log.d("aaaaaa", test);

		} catch (IOException e) {
			Log.e("folder", e.toString());
			if(C.debug) e.printStackTrace();
		}

	}

	/**
	 * Lists a local directory without any request and maps each entry to a SearchFile with name,
	 * size and type; a missing or unreadable directory yields an empty list.
	 */
	public List<SearchFile> listUploadFiles(String fromDirectoryName) {
		File dir = new File(fromDirectoryName);
		ArrayList<SearchFile> files = new ArrayList<SearchFile>();

		SearchFile searchFile;

		File[] fList = dir.listFiles();
		// Missing or unreadable directory
		if(fList == null)
			return files;
		// File.listFiles does not guarantee any order, so the list order may differ between runs
		// or devices.
		for(File file : fList){

			searchFile = new SearchFile();
			searchFile.setName(file.getName());
			// The size is stored as the decimal string of File.length(), for example "2048".
			searchFile.setSize(String.valueOf(file.length()));

			if(file.isDirectory()){
				searchFile.setType("folder");
			} else {
				// The type is the text from the last dot on, dot included: "movie.mkv" gives
				// ".mkv", "a.tar.gz" gives ".gz", and a name without a dot gives "".
				int index = file.getName().lastIndexOf(".");
				if(index == -1){
					searchFile.setType("");
				} else {
					searchFile.setType(file.getName().substring(index, file.getName().length()));
				}
			}

			files.add(searchFile);
		}

		return files;

	}

}
