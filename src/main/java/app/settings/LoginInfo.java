/*
 * Reports whether a login has both a non-empty username and password; null counts as incomplete.
 */
package app.settings;

public class LoginInfo {
	
	public static Boolean isComplete(LoginInfo value) {
		return (value==null || value.getPassword().length() == 0 || value.getUsername().length() == 0)?
				false : true;	
	}

	public String getUsername() {
		throw null;
	}
	public String getPassword() {
		throw null;
	}
	
	
}
