/*
 * Data holder for one video entry in a list, carrying display fields, selection and completion
 * flags, and download state and progress. Identity rests only on vod_no: equals and hashCode use
 * nothing else, so two entries with the same video number are interchangeable in sets, maps and
 * list lookups, whatever their other fields hold. The DOWNLOAD_ constants supply the state values,
 * starting at DOWNLOAD_NOT_REQUESTED.
 */
package kr.braronex.app.no1hsk.model;

public class VODListItem {
	/**
	 * Both flags are boxed Booleans starting false, so unboxing is safe until a caller stores
	 * null.
	 */
	private Boolean bLectureTitle = false;
	private Boolean bSelected = false;
	private int cate;
	private String lec_title;
	private String vod_no;
	private String vod_title;
	private String vod_time;
	private String v_ready;
	private String source;
	private String lec_no;
	private String orderNo;
	private int period;
	private String open;
	private String sound_url_1;
	private String sound_url_2;
	private boolean view_complete;
	private int gang_no;
	
	/**
	 * The initialiser reads a static constant, which a forward reference allows; each new item
	 * starts as not requested with progress 0.
	 */
	private int download_state = DOWNLOAD_NOT_REQUESTED;
	/**
	 * Stored as given; no range such as 0 to 100 is enforced here.
	 */
	private int download_progress = 0;
	private String lec_img;
	private String cate_kor;
	private boolean is_rhythm = false;
	private String lec_sum;
	private String save_path; /*raw path*/

	/**
	 * Five distinct state values numbered 1 to 5.
	 */
	public static final int DOWNLOAD_NOT_REQUESTED = 1;
	public static final int DOWNLOAD_WAIT = 2;
	public static final int DOWNLOAD_DOWNLOADING = 3;
	public static final int DOWNLOAD_COMPLETE = 4;
	public static final int DOWNLOAD_DISABLED = 5;

	public Boolean getSelected() {
		return bSelected;
	}

	public void setSelected(Boolean selected) {
		bSelected = selected;
	}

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

	public String getLec_title() {
		return lec_title;
	}

	public void setLec_title(String lec_title) {
		this.lec_title = lec_title;
	}

	public String getVod_no() {
		return vod_no;
	}

	/**
	 * The setter parameters use v_ names, but they write the vod_ fields.
	 */
	public void setVod_no(String v_no) {
		this.vod_no = v_no;
	}

	public String getVod_title() {
		return vod_title;
	}

	public void setVod_title(String v_title) {
		this.vod_title = v_title;
	}

	public String getVod_time() {
		return vod_time;
	}

	/**
	 * The matching setter is setViewComplete, declared further down.
	 */
	public boolean getViewComplete() {
		return view_complete;
	}

	public void setVod_time(String v_time) {
		this.vod_time = v_time;
	}

	public String getV_ready() {
		return v_ready;
	}

	public void setV_ready(String v_ready) {
		this.v_ready = v_ready;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getLec_no() {
		return lec_no;
	}

	public void setLec_no(String lec_no) {
		this.lec_no = lec_no;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period){
		this.period = period;
	}

	public String getOpen() {
		return open;
	}

	public void setOpen(String open) {
		this.open = open;
	}

	public String getSound_url_1() {
		return sound_url_1;
	}

	public void setSound_url_1(String sound_url_1) {
		this.sound_url_1 = sound_url_1;
	}

	public String getSound_url_2() {
		return sound_url_2;
	}

	public void setSound_url_2(String sound_url_2) {
		this.sound_url_2 = sound_url_2;
	}

	public void setViewComplete(boolean b){
		view_complete = b;
	}

	/**
	 * Accepts any int without checking it against the DOWNLOAD_ constants.
	 */
	public void setDownloadState(int s){
		download_state = s;
	}

	public int getDownloadState(){
		return download_state;
	}

	public void setDownloadProgress(int p){
		download_progress = p;
	}

	public int getDownloadProgress(){
		return download_progress;
	}

	public void setLecImg(String u){
		lec_img = u;
	}

	public String getLecImg(){
		return lec_img;
	}

	public void setGang_no(int n){
		gang_no = n;
	}

	public int getGang_no(){
		return gang_no;
	}

	public void setCate_kor(String kor){
		cate_kor = kor;
	}

	public String getCate_kor(){
		return cate_kor;
	}

	public void setRhythm(boolean b){
		is_rhythm = b;
	}

	public boolean isRhythm(){
		return is_rhythm;
	}

	public void setLec_sum(String sum){
		lec_sum = sum;
	}

	public String getLec_sum(){
		return lec_sum;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		// instanceof is false for null, so equals(null) returns false.
		if ( ! (o instanceof VODListItem)) {
			result = false;
		} else {
			VODListItem another = (VODListItem)o;
			// This item's vod_no must be set, or the call throws NullPointerException; a null
			// vod_no on the other item just gives false.
			result = vod_no.equals(another.getVod_no());
		}

		return result;
	}

	/**
	 * Hashes vod_no to stay consistent with equals, so equal items hash alike; it also throws
	 * while vod_no is null.
	 */
	@Override
	public int hashCode() {
		return vod_no.hashCode();
	}

	public String getSave_path() {
		return save_path;
	}

	public void setSave_path(String save_path) {
		this.save_path = save_path;
	}
}
