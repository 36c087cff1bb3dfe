/*
 * Data holder for one lecture entry: its number, its ClassItem rows, its subject and image, and a
 * set of string and int fields with plain accessors. The class list starts empty and the getter
 * returns that same list, so callers fill it in place.
 */
package kr.braronex.app.no1hsk.model;

import java.util.ArrayList;

public class LeatureItem {

	/**
	 * Non-null at construction; setClassItems swaps in a new list object, after which references
	 * taken earlier no longer reflect this item.
	 */
	private ArrayList<ClassItem> classItems = new ArrayList<ClassItem>();
	private int lec_no;
	
	public int getLec_no() {
		return lec_no;
	}
	public void setLec_no(int lec_no) {
		this.lec_no = lec_no;
	}
	public ArrayList<ClassItem> getClassItems() {
		return classItems;
	}
	public void setClassItems(ArrayList<ClassItem> classItems) {
		this.classItems = classItems;
	}

	/**
	 * ordernum and gcode are Strings here, while ClassItem stores orderNo and gcode as ints, so
	 * copying values between the two needs parsing.
	 */
	private String ordernum;
	private String gcode;
	private String gtype;
	private String wday;
	private String eday;
	/**
	 * Int fields read as 0 until their setters are called; values are stored exactly as given.
	 */
	private int delay;
	private String stopday;
	private String reopenday;
	private int gubun;
	private int flag;
	

	public String getOrdernum() {
		return ordernum;
	}
	public void setOrdernum(String ordernum) {
		this.ordernum = ordernum;
	}
	public String getGcode() {
		return gcode;
	}
	public void setGcode(String gcode) {
		this.gcode = gcode;
	}
	public String getGtype() {
		return gtype;
	}
	public void setGtype(String gtype) {
		this.gtype = gtype;
	}
	public String getWday() {
		return wday;
	}
	public void setWday(String wday) {
		this.wday = wday;
	}
	public String getEday() {
		return eday;
	}
	public void setEday(String eday) {
		this.eday = eday;
	}
	public int getDelay() {
		return delay;
	}
	public void setDelay(int delay) {
		this.delay = delay;
	}
	public String getStopday() {
		return stopday;
	}
	public void setStopday(String stopday) {
		this.stopday = stopday;
	}
	public String getReopenday() {
		return reopenday;
	}
	public void setReopenday(String reopenday) {
		this.reopenday = reopenday;
	}
	public int getGubun() {
		return gubun;
	}
	public void setGubun(int gubun) {
		this.gubun = gubun;
	}
	public int getFlag() {
		return flag;
	}
	public void setFlag(int flag) {
		this.flag = flag;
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
	public int getStop() {
		return stop;
	}
	public void setStop(int stop) {
		this.stop = stop;
	}
	public int getPeriod() {
		return period;
	}
	public void setPeriod(int period) {
		this.period = period;
	}
	/**
	 * Declared after their accessors; field placement in the class body does not affect behaviour.
	 */
	private String lec_subject;
	private String lec_img;
	private int stop;
	private int period;
	
	/**
	 * Boxed flag starting false, so getIsItem unboxes safely unless a caller sets null.
	 */
	private Boolean isItem = false;
	
	public Boolean getIsItem() {
		return isItem;
	}
	public void setIsItem(Boolean isItem) {
		this.isItem = isItem;
	}
	
	
}
