/*
 * Loads a video's bookmarks from an XML file named after the video with its extension replaced by
 * ".xml", or, for http and rtsp sources, from a URL built the same way with a local copy expected
 * in a folder under /mnt/sdcard. setDataSource resets the inherited state, picks the local or web
 * case and sets m_fileSubTitle and m_bUseable. For a readable local file it hands a reader to
 * parseSubTitle, which fills m_listData with begin/end pairs, refreshes the list and has
 * exportSubtitleFile rewrite the file. exportSubtitleFile writes those pairs back as one line of
 * <p> elements, or deletes the file when m_listData is empty.
 */
package kr.braronex.altplusmediaplayer.widget;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class BookmarkManager extends SubTitleManager {
	private static final String TAG = BookmarkManager.class.getSimpleName(); 
	public static final String XML_BOOKMARK_BEGIN_TAG = "<tt><body><div>";
	public static final String XML_BOOKMARK_END_TAG = "</div></body></tt>";
	
	/**
	 * Folder name relative to /mnt/sdcard; both constructors build m_fileDownloadDir from it.
	 */
	private String mSubTitleFolderPath = ".BraronexMediaPlayer";

	BookmarkManager(Context context) {
		m_Context = context;
		m_fileDownloadDir = new File("/mnt/sdcard", mSubTitleFolderPath);		
		checkSubTitleFolder();
	}

	BookmarkManager(Context context, String subTitleFolderPath) {
		mSubTitleFolderPath = subTitleFolderPath;
		m_fileDownloadDir = new File("/mnt/sdcard", mSubTitleFolderPath);
		checkSubTitleFolder();
	}
		
	private void checkSubTitleFolder(){
		//	SUB TITLE FOLDER 가 존재하지 않을 경우 생성
		if ( !m_fileDownloadDir.exists() ){
			// mkdir creates only the last path level, and mode 755 is then set through a shell
			// chmod.
			m_fileDownloadDir.mkdir();
			try {
				Runtime.getRuntime().exec("chmod 755 "+ m_fileDownloadDir.toString() );
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 *  MediaPlayer의 DataSource를 설정했을 때 불리는 함수
	 *  
	 *  이 함수에서 parseSubTitle()을 호출해 북마크 파일을 가공함
	 *  
	 *  @see SubTitleManager#setDataSource(String)
	 */
	@Override
	public void setDataSource(String v_strVideoFileName) {
		// Clears the state of the previous source; m_bUseable is only ever set true further down.
		init();
		
		Uri w_uri = Uri.parse(v_strVideoFileName);
		String w_strScheme = w_uri.getScheme();
		
		String temp;
		
		// A plain path has no scheme and counts as local, and getPath drops any "file:" prefix.
		if ( w_strScheme != null && ( w_strScheme.equalsIgnoreCase("http") || w_strScheme.equalsIgnoreCase("rtsp") ) ){
			m_bIsWebContents = true;
		} else {
			m_bIsWebContents = false;
			v_strVideoFileName = w_uri.getPath();
		}
		
		if ( !m_bIsWebContents ) {
			/* 북마크 파일 절대경로 생성 (확장자가 없는 파일도 동작하게 함) */
			temp = "";
			
			// For example "/sdcard/movie.mp4" gives "/sdcard/movie.xml" and "/sdcard/movie" gives
			// "/sdcard/movie.xml"; a name with neither a dot nor a slash leaves temp empty, so
			// nothing is loaded.
			if ( v_strVideoFileName.lastIndexOf(".") != -1 ){
				temp = v_strVideoFileName.substring(0, v_strVideoFileName.lastIndexOf(".")) + ".xml";
			} else if ( v_strVideoFileName.lastIndexOf("/") != -1 ){
				temp = v_strVideoFileName + ".xml";
			}		
			
			if ( !TextUtils.isEmpty(temp) ){
				m_fileSubTitle = new File ( temp );
				
				if( m_fileSubTitle.isFile() && m_fileSubTitle.canRead() ){
					m_bUseable = true;
				}
			}
		}
		else {
			/* 북마크 URL 생성 */
			// An address with no dot gets ".xml" appended, as a local path does.
			temp = (v_strVideoFileName.lastIndexOf(".") != -1 ? v_strVideoFileName.substring(0, v_strVideoFileName.lastIndexOf(".")) : v_strVideoFileName) + ".xml";
			
			try {
				// Only the URL's form is checked here; nothing is fetched.
				m_url = new URL(temp);
				m_bUseable = true;
			} catch (MalformedURLException e) {
				m_bUseable = false;
			}
			
			/* SUB TITLE DOWNLOAD PATH 생성 */
			m_fileSubTitle = new File( m_fileDownloadDir,  temp.substring(temp.toString().lastIndexOf("/")+1, temp.length()) );
			
			// 이미 DOWNLOAD 된 FILE 이 있을경우 해당 파일로 대체
			if ( m_fileSubTitle.exists() )
				m_bIsWebContents = false;
		}		

		if(m_bUseable){
			try {
				// Web content with no downloaded copy is not read here.
				if ( !m_bIsWebContents ) {
					String charset = getFileEncoding(m_fileSubTitle.toString());
					BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(new File(m_fileSubTitle.toString())), charset));							
					parseSubTitle(in);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
		
	// parsing xml -> SubTitleData
	private void parseSubTitle (BufferedReader in){
		if ( in == null)
			return;
		
		String strLine;
		long time_begin = -1L;
		long time_end = -1L;
		long pretime = -1L;
		boolean bookmarkstart = false;
		boolean parsed = false;
		
		ArrayList<ClaSubtitleData> w_listData = new ArrayList<ClaSubtitleData>();
		m_listData.clear();
		
		try {
			// 북마크 파일은 한 줄로 저장되므로 첫 줄의 <p> 항목들만 읽음
			strLine = in.readLine();
			// Each pass consumes one <p> element and then cuts the line at its "</p>", so later
			// elements on the same line stay for the next pass. For example, <p begin="0:1:5"
			// end="0:1:10">Intro</p> gives begin 65000, end 70000 and title "Intro".
			while ( strLine != null && strLine.contains("<p begin=") ) {
				String Title;
				
				bookmarkstart = true;
				
				strLine = strLine.substring(strLine.indexOf("\"")+1);
				time_begin = makeSubTtileTime(strLine.substring(0, strLine.indexOf("\"")));
				strLine = strLine.substring(strLine.indexOf("\" end=\"") + String.format("\" end=\"").length());
				time_end = makeSubTtileTime(strLine.substring(0, strLine.indexOf("\"")));
				strLine = strLine.substring(strLine.indexOf(">")+1);
				Title = strLine.substring(0, strLine.indexOf("<"));					
				// Each bookmark is stored as two entries, the start with its title and the end
				// with empty text; exportSubtitleFile reads them back as pairs.
				w_listData.add( new ClaSubtitleData( time_begin, Title ));
				w_listData.add( new ClaSubtitleData( time_end, "" ));
				pretime = time_begin;

				strLine = strLine.substring(strLine.indexOf("</p>"));				
			} 
			// A first line without any <p> element marks the bookmark unusable.
			if(!bookmarkstart)
				m_bUseable = false;
			in.close();
			parsed = true;
		} catch (IndexOutOfBoundsException e){
			e.printStackTrace();
		} catch (NumberFormatException e){
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The group is added even when empty, and since m_listData was cleared it holds exactly
		// this one group.
		m_listData.add(w_listData);		
		refreshBookmarkDataList();
			
		// Rewrites the file as UTF-8 from the parsed entries; a file that did not read whole is
		// left as it is.
		if (parsed)
			exportSubtitleFile();
	}
	
	@Override
	protected void exportSubtitleFile(){
		// After a parse m_listData holds one group, so it is not empty; an empty group writes only
		// the opening and closing tags.
		if ( m_listData.isEmpty() ){
			if ( m_fileSubTitle.exists() )
				m_fileSubTitle.delete();
		} else {
			FileOutputStream fileOutput;
			try {
				fileOutput = new FileOutputStream(m_fileSubTitle);
				
				String temp = XML_BOOKMARK_BEGIN_TAG;
				for (int group_id = 0; group_id < m_listData.size(); group_id++){
					if( !( m_listData.get(group_id).size() == 0 )){
						// Steps by two, taking the begin time and title from entry i and the end
						// time from entry i+1.
						for (int i = 0; i < m_listData.get(group_id).size(); i += 2) {
							temp += "<p begin=\"" + m_listData.get(group_id).get(i).getTimeString()
									+ "\" end=\""+ m_listData.get(group_id).get(i+1).getTimeString()
									+ "\">" + m_listData.get(group_id).get(i).getText()
									+ "</p>";
						}
					}
				}
				temp += XML_BOOKMARK_END_TAG;
				
				// Always UTF-8, whatever charset the file was read with.
				byte[] buffer = temp.getBytes("UTF-8");
				fileOutput.write(buffer, 0, buffer.length);
				
				fileOutput.close();
				
				// Empty groups are removed only after the file has been written.
				for (int group_id = 0; group_id < m_listData.size(); group_id++){
					if(m_listData.get(group_id).size() == 0)
						m_listData.remove(group_id);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	// "h:m:s" -> milliseconds
	private long makeSubTtileTime( String v_strBookmark ){
		if ( v_strBookmark == null || v_strBookmark.isEmpty() )
			return 0;
		
		long w_nRet = 0L;
		String[] w_strToken = v_strBookmark.split(":");
		
		// Splitting ":" alone yields no tokens, which returns 0.
		if ( w_strToken.length == 0 )
			return 0;
		
		for ( int i = Math.min(3, w_strToken.length) - 1, j =0; i >= 0;  i--, j++ ) {
			w_nRet += Integer.parseInt( w_strToken[i] ) * Math.pow(60, j);
		}			
		
		return 1000*w_nRet;
	}
}
