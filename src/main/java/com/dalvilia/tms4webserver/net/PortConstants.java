/*
 * Port numbers held as mutable static ints.
 */
package com.dalvilia.tms4webserver.net;

public class PortConstants {
	public static int PORT_CONTROL = 10000;
	
	public static int PORT_CONTROL_SECURE = 10001;
	
	public static int PORT_BASE = 2000;
	
	/**
	 * Set once at class load (2001, 2002), so later changes to PORT_BASE don't move these.
	 */
	public static int PORT_BASE_PLUS_ONE = PORT_BASE + 1;
	
	public static int PORT_BASE_PLUS_TWO = PORT_BASE + 2; 
}
