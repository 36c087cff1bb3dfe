/*
 * Holds the current user's ID in one static field shared process-wide, where the sentinel "NO"
 * means logged out.
 */
package kr.braronex.app.no1hsk.data;

public class UserInformation
{
	private static String userID = "NO";
	
	public static boolean isLogin()
	{
		return getUserID().equals("NO") ? false : true;
	}
	
	public static void setUserID(String inID)
	{
		userID = inID;
	}
	
	public static String getUserID()
	{
		return userID;
	}
}
