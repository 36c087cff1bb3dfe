/*
 * Data holder for one row of a download list: a flag defaulting to false, plus category, lecture,
 * video and stored file name fields, each with a plain getter and setter.
 */
package kr.braronex.app.no1hsk.model;

public class DownloadLectureItem {

	/**
	 * Starts false rather than null, so unboxing the getter is safe until a caller stores null.
	 */
	private Boolean bLectureTitle = false;
	
	private int cate;
	private String cate_title;
	/**
	 * The lecture number is a String here, while ClassItem and LeatureItem store it as an int, so
	 * values moved between them need conversion.
	 */
	private String lec_no;
	private String lec_title;
	private String v_title;
	private String v_time;
	private String file_name;
	
	public Boolean getbLectureTitle() {
		return bLectureTitle;
	}
	public void setbLectureTitle(Boolean bLectureTitle) {
		this.bLectureTitle = bLectureTitle;
	}
	public int getCate() {
		return cate;
	}
	public void setCate(int cate) {
		this.cate = cate;
	}
	public String getCate_title() {
		return cate_title;
	}
	public void setCate_title(String cate_title) {
		this.cate_title = cate_title;
	}
	public String getLec_no() {
		return lec_no;
	}
	public void setLec_no(String lec_no) {
		this.lec_no = lec_no;
	}
	public String getLec_title() {
		return lec_title;
	}
	public void setLec_title(String lec_title) {
		this.lec_title = lec_title;
	}
	public String getV_title() {
		return v_title;
	}
	public void setV_title(String v_title) {
		this.v_title = v_title;
	}
	public String getV_time() {
		return v_time;
	}
	public void setV_time(String v_time) {
		this.v_time = v_time;
	}
	public String getFile_name() {
		return file_name;
	}
	public void setFile_name(String file_name) {
		this.file_name = file_name;
	}
	
}
