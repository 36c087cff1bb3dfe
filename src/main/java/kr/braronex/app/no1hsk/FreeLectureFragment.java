/*
 * Supplies the free-lecture page URL and tells the page whether this is the first start.
 */
package kr.braronex.app.no1hsk;

public class FreeLectureFragment extends WebBaseFragment {
	@Override
	public String getDefaultUrl() {
		String url;
		// The flag defaults to true. The first call returns isFirst=true and stores false, so
		// every later call returns isFirst=false.
		if (pref.get("isFirstStart", true) == true) {
			pref.put("isFirstStart", false);
			url = "http://www.lecture-site.example/app/index.php?from_idx=lectureFree&tab_name=lectureFree&isFirst=true";
		} else {
			url = "http://www.lecture-site.example/app/index.php?from_idx=lectureFree&tab_name=lectureFree&isFirst=false";
		}
		return url;
	}
}
