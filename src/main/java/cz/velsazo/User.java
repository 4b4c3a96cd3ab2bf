/*
 * Keeps one shared, mutable profile for the account, with its fields held as received text.
 * getInstance() creates that profile lazily, getInstance(Context) first overwrites it from the
 * stored copy through OfflineUser, and clear() drops it so the next call starts from an empty
 * object. Numeric getters parse on read and return 0 when the text is missing or unparsable. The
 * formatted getters pass byte counts to ApiHelper to get a value and a unit.
 */
package cz.velsazo;

import android.content.Context;

import cz.velsazo.help.ApiHelper;

public class User {
	
	private String token;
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
	
	/**
	 * The single shared instance; it is null until the first getInstance() call and again after
	 * clear().
	 */
	private static User user;	
	
	/**
	 * fillLastLoggedUser itself calls getInstance(), so user is non-null by the time it is
	 * returned here. The stored row replaces the current fields, except token.
	 */
	public static User getInstance(Context context) {
		OfflineUser.fillLastLoggedUser(context);		
		return user;
	}
	
	public static User getInstance() {
		if(user == null) {
			user = new User();
		}
		return user;
	}
	
	/**
	 * The next getInstance() builds a new User with every field null, so the parsing getters
	 * return 0 until fields are set.
	 */
	public static void clear() {
		user = null;
	}
	
	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
	
	public String getPrivateBytes() {
		return privateBytes;
	}
	
	public String getPrivateBytesFormated() {		
		return ApiHelper.formatBytesValue(privateBytes, 2) + ApiHelper.formatBytesUnit(privateBytes);
	}

	public void setPrivateBytes(String privateBytes) {
		this.privateBytes = privateBytes;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIdent() {
		return ident;
	}

	public void setIdent(String ident) {
		this.ident = ident;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
	
	public String getCredits() {
		return credits;
	}

	public void setCredits(String credits) {
		this.credits = credits;
	}

	/**
	 * Null or unparsable points give 0; for example, "15" gives 15.
	 */
	public int getPoints() {
		int value = 0;
		try {
			value = Integer.parseInt(points);
		} catch(Exception ex) {}
		return value;
	}

	public void setPoints(String points) {
		this.points = points;
	}

	/**
	 * Public file count, meaning total minus private: files "120" and privateFiles "20" give 100.
	 * If either value is null or unparsable, the result is 0 rather than the total.
	 */
	public int getFiles() {
		int value = 0;
		try {
			value = Integer.parseInt(files) - Integer.parseInt(privateFiles);
		} catch(Exception ex) {}
		return value;
	}
	
	/**
	 * Raw total that includes private files; this is the value OfflineUser stores.
	 */
	public String getFilesOrig() {
		return files;
	}

	public void setFiles(String files) {
		this.files = files;
	}

	public String getBytes() {		
		return bytes;
	}
	
	/**
	 * Computes public bytes as a double difference and passes it on as text; for example, "5000"
	 * minus "1000" gives "4000.0". On any parse failure, "0" is formatted instead.
	 */
	public String getBytesFormated() {		
		String calcBytes = "0"; 
		try {
			calcBytes = (Double.parseDouble(bytes) - Double.parseDouble(privateBytes)) + "";
		} catch(Exception ex) {}
		
		return ApiHelper.formatBytesValue(calcBytes, 2) + ApiHelper.formatBytesUnit(calcBytes);
	}

	public void setBytes(String bytes) {
		this.bytes = bytes;
	}
	
	public int getScoreFiles() {
		int value = 0;
		try {
			value = Integer.parseInt(scoreFiles);
		} catch(Exception ex) {}
		return value;
	}

	public void setScoreFiles(String scoreFiles) {
		this.scoreFiles = scoreFiles;
	}

	public String getScoreBytes() {
		return scoreBytes;
	}

	public void setScoreBytes(String scoreBytes) {
		this.scoreBytes = scoreBytes;
	}

	public int getPrivateFiles() {
		int value = 0;
		try {
			value = Integer.parseInt(privateFiles);
		} catch(Exception ex) {}
		return value;
	}

	public void setPrivateFiles(String privateFiles) {
		this.privateFiles = privateFiles;
	}

	/**
	 * Parsed as a long so that byte counts beyond the int range fit; unparsable text gives 0.
	 */
	public long getPrivateSpace() {
		
		long value = 0;
		try {
			value = Long.parseLong(privateSpace);
		} catch(Exception ex) {}
		return value;
	}
	
	public String getPrivateSpaceFormated() {		
		return ApiHelper.formatBytesValue(privateSpace, 2) + ApiHelper.formatBytesUnit(privateSpace);
	}

	public void setPrivateSpace(String privateSpace) {
		this.privateSpace = privateSpace;
	}

	public String getTester() {
		return tester;
	}

	public void setTester(String tester) {
		this.tester = tester;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	/**
	 * True only for the exact text "1", which matches the "1" or "0" that OfflineUser writes.
	 */
	public boolean isVip() {
		if(vip.equals("1")) {
			return true;
		}
		return false;
	}

	public void setVip(String vip) {
		this.vip = vip;
	}

	public int getVipDays() {
		int value = 0;
		try {
			value = Integer.parseInt(vipDays);
		} catch(Exception ex) {}
		return value;
	}

	public void setVipDays(String vipDays) {
		this.vipDays = vipDays;
	}

	public String getVipUntil() {
		return vipUntil;
	}

	public void setVipUntil(String vipUntil) {
		this.vipUntil = vipUntil;
	}

	@Override
	public String toString() {
		return "User(token = " + token
				+ ", id = " + id
				+ ", ident = " + ident
				+ ", username = " + username
				+ ", email = " + email
				+ ", credits = " + credits
				+ ", points = " + points
				+ ", files = " + files
				+ ", bytes = " + bytes
				+ ", scoreFiles = " + scoreFiles
				+ ", scoreBytes = " + scoreBytes
				+ ", privateFiles = " + privateFiles
				+ ", privateBytes = " + privateBytes
				+ ", privateSpace = " + privateSpace
				+ ", tester = " + tester
				+ ", role = " + role
				+ ", vip = " + vip
				+ ", vipDays = " + vipDays
				+ ", vipUntil = " + vipUntil
				+ ")";
	}
}
