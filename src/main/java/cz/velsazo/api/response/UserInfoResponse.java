/*
 * Copies the eighteen profile values of a user_data reply out of the parsed XML into string
 * fields, with one getStringByName lookup per tag in the parseResponse hook. No value is converted
 * or checked here: numbers, flags and dates all stay raw text, so a missing or malformed tag only
 * shows up later, when the values are interpreted. The getters simply hand each field back. Adding
 * a profile value takes a field, a lookup with the server's underscore tag name and a getter.
 */
package cz.velsazo.api.response;

import java.io.IOException;

import org.apache.http.HttpResponse;

/**
 * Response for the profile of the logged user (user_data). Api.fillUserInfo copies every value to
 * the User singleton.
 */
public class UserInfoResponse extends Response{

	/**
	 * Every value is kept as the server's text, as User stores it. Each is empty when its tag is
	 * absent, and null after a KO reply. User parses the numbers itself.
	 */
	private String id;
	private String ident;
	private String username;
	private String email;
	private String credits;
	private String points;
	private String files;
	private String bytes;
	private String scoreFiles;
	private String scoreBytes;
	private String privateFiles;
	private String privateBytes;
	private String privateSpace;
	private String tester;
	private String role;
	private String vip;
	private String vipDays;
	private String vipUntil;

	public UserInfoResponse(HttpResponse response) throws IOException{
		super(response);
	}

	@Override
	protected void parseResponse(){
		// XML tag names use underscores, as in score_files, while the fields use camelCase.
		id=getStringByName("id");
		ident=getStringByName("ident");
		username=getStringByName("username");
		email=getStringByName("email");
		credits=getStringByName("credits");
		points=getStringByName("points");
		files=getStringByName("files");
		bytes=getStringByName("bytes");
		// The lookup key must match the server's tag exactly; a misspelt key quietly yields an
		// empty value rather than an error.
		scoreFiles=getStringByName("score_files");
		scoreBytes=getStringByName("score_bytes");
		privateFiles=getStringByName("private_files");
		privateBytes=getStringByName("private_bytes");
		privateSpace=getStringByName("private_space");
		tester=getStringByName("tester");
		role=getStringByName("role");
		// vip, vip_days and vip_until are read independently of each other; nothing here checks
		// that they agree.
		vip=getStringByName("vip");
		vipDays=getStringByName("vip_days");
		vipUntil=getStringByName("vip_until");
	}

	public String getId() {
		return id;
	}

	public String getIdent() {
		return ident;
	}

	public String getUsername() {
		return username;
	}

	public String getEmail() {
		return email;
	}

	public String getCredits() {
		return credits;
	}

	public String getPoints() {
		return points;
	}

	public String getFiles() {
		return files;
	}

	public String getBytes() {
		return bytes;
	}

	public String getScoreFiles() {
		return scoreFiles;
	}

	public String getScoreBytes() {
		return scoreBytes;
	}

	public String getPrivateFiles() {
		return privateFiles;
	}

	public String getPrivateBytes() {
		return privateBytes;
	}

	public String getPrivateSpace() {
		return privateSpace;
	}

	public String getTester() {
		return tester;
	}

	public String getRole() {
		return role;
	}

	public String getVip() {
		return vip;
	}

	public String getVipDays() {
		return vipDays;
	}

	public String getVipUntil() {
		return vipUntil;
	}
}
