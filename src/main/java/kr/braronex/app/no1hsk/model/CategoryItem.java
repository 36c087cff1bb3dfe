/*
 * Holds one download category: its number, its display name and the downloaded lecture entries
 * listed under it. CATEGORY supplies the labels, with the "all" label at index 0.
 */
package kr.braronex.app.no1hsk.model;

import java.util.ArrayList;

public class CategoryItem {

	public static String[] CATEGORY = {"전체", "HSK 강좌" , "중국어 회화", "어법/단어", "작문 구술", "중국문화", "한자", "특별 강의", "동요/동화", "리듬"};
	
	private int cateNum;
	private String cateName;
	/**
	 * Starts as an empty list, and the getter returns this same list, so callers that add entries
	 * change this item directly.
	 */
	private ArrayList<DownloadLectureItem> downloadList = new ArrayList<DownloadLectureItem>();
	
	
	public int getCateNum() {
		return cateNum;
	}
	public void setCateNum(int cateNum) {
		this.cateNum = cateNum;
	}
	public String getCateName() {
		return cateName;
	}
	public void setCateName(String cateName) {
		this.cateName = cateName;
	}
	public ArrayList<DownloadLectureItem> getDownloadList() {
		return downloadList;
	}
	public void setDownloadList(
			ArrayList<DownloadLectureItem> downloadList) {
		this.downloadList = downloadList;
	}
	

}
