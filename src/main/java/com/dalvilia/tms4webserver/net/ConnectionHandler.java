package com.dalvilia.tms4webserver.net;

import java.io.IOException;
import java.net.Socket;

/**
 * Handles each connection a ListenerThread accepts.
 */
public interface ConnectionHandler {
	public void handleConnection(Socket socket) throws IOException;
}
