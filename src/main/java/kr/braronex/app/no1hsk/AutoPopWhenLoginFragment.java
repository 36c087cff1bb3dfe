/*
 * Returns the login page URL, ending in an empty token_user value, as the default URL.
 */
package kr.braronex.app.no1hsk;

public class AutoPopWhenLoginFragment extends WebBaseFragment {
	
	@Override
	public String getDefaultUrl() {
		return "http://www.lecture-site.example/mobile/login.php?token_user=";
	}
}
