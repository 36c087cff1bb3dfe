package com.dalvilia.tms4webserver.net;

/**
 * The server's constants: the ports of PortConstants, and the status of a source with no policy
 * loaded.
 */
public class TMS4EServer extends PortConstants {
	public static int ERROR_NO_POLICY = -1;
}
