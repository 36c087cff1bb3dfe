/*
 * Plain data holder for one lecture video entry, mixing lecture-level fields with per-video ones
 * such as number, subject, duration, file size and source. Each field has a plain getter and
 * setter with no validation or derived values. Fields are declared at scattered points in the
 * class, and unset int fields read as 0.
 */
package kr.braronex.app.no1hsk.model;

public class ClassItem {

	/**
	 * lecNo and vodNo are stored apart from v_no, and nothing in this class keeps them in step.
	 */
	private int lecNo;
	private int vodNo;

	private int v_no;
	private String v_subject;
	/**
	 * Duration is an int here, while the video time fields in VODListItem and DownloadLectureItem
	 * are Strings.
	 */
	private int vod_time1;
	
	public int getV_no() {
		return v_no;
	}
	public void setV_no(int v_no) {
		this.v_no = v_no;
	}

	public String getV_subject() {
		return v_subject;
	}
	public void setV_subject(String v_subject) {
		this.v_subject = v_subject;
	}

	public int getVod_time1() {
		return vod_time1;
	}
	public void setVod_time1(int vod_time1) {
		this.vod_time1 = vod_time1;
	}

	public int getFile_size() {
		return file_size;
	}
	public void setFile_size(int file_size) {
		this.file_size = file_size;
	}

	public String getVod1() {
		return vod1;
	}
	public void setVod1(String vod1) {
		this.vod1 = vod1;
	}

	private int orderNo;
	private int period;
	/**
	 * Boxed Boolean left null until set, so unboxing getFree() before setFree throws
	 * NullPointerException.
	 */
	private Boolean free;
	private int gcode;

	public int getLecNo() {
		return lecNo;
	}
	public void setLecNo(int lecNo) {
		this.lecNo = lecNo;
	}
	public int getVodNo() {
		return vodNo;
	}
	public void setVodNo(int vodNo) {
		this.vodNo = vodNo;
	}
	public int getOrderNo() {
		return orderNo;
	}
	public void setOrderNo(int orderNo) {
		this.orderNo = orderNo;
	}
	public int getPeriod() {
		return period;
	}
	public void setPeriod(int period) {
		this.period = period;
	}
	public Boolean getFree() {
		return free;
	}
	public void setFree(Boolean free) {
		this.free = free;
	}
	public int getGcode() {
		return gcode;
	}
	public void setGcode(int gcode) {
		this.gcode = gcode;
	}
	public String getLec_subject() {
		return lec_subject;
	}
	public void setLec_subject(String lec_subject) {
		this.lec_subject = lec_subject;
	}
	public String getLec_img() {
		return lec_img;
	}
	public void setLec_img(String lec_img) {
		this.lec_img = lec_img;
	}
	public int getVod_cnt() {
		return vod_cnt;
	}
	public void setVod_cnt(int vod_cnt) {
		this.vod_cnt = vod_cnt;
	}
	/**
	 * Declared after their accessors; field placement in the class body does not affect behaviour.
	 */
	private String lec_subject;
	private String lec_img;
	private int vod_cnt;
	private int file_size;
	private String vod1;
}
