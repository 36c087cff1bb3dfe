/*
 * Returns a fixed lecture introduction page as this WebBaseFragment subclass's default URL.
 */
package kr.braronex.app.no1hsk;

public class ApplyLectureFragment extends WebBaseFragment {

	@Override
	public String getDefaultUrl() {
		return "http://www.lecture-site.example/mobile/lecture_intro.php";
	}
}
