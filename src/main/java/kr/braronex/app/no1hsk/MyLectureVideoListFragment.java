/*
 * Adds nothing to VideoListFragment; both constructors only forward to the matching superclass
 * constructor.
 */
package kr.braronex.app.no1hsk;

import org.json.JSONArray;

/**
 * 나의강좌 > 동영상플레이어 강의 리스트 Controller
 *
 */
public class MyLectureVideoListFragment extends VideoListFragment {
    public MyLectureVideoListFragment() {
    }

    public MyLectureVideoListFragment(JSONArray jsonArray, String vodIdx) {
        super(jsonArray, vodIdx);
    }
}
