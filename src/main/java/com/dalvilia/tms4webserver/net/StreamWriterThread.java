package com.dalvilia.tms4webserver.net;

import java.io.OutputStream;

/**
 * Abstract base for writer threads. Subclasses supply run() and read these protected fields
 * directly.
 */
public abstract class StreamWriterThread extends Thread {
	protected int handle;
	protected int offset;
	protected String responseHeader;
	protected OutputStream output;
    private boolean running;
    
    // choosing an appropriate buffer size is tricky
    //   a bigger buffer will use more memory
    //   a smaller buffer will need to be flushed more often which may slow things down
    protected int bufferSize = 8192; // default size

    public StreamWriterThread(int handle, int offset, String responseHeader, OutputStream output) {
    	this.handle = handle;
    	this.offset = offset;
    	this.responseHeader = responseHeader;
    	this.output = output;
    }
    
    /**
     * The running flag is only stored here. Stopping depends on the subclass checking isRunning().
     */
    public void setRunning(boolean running) {
    	this.running = running;
    }
    
    public boolean isRunning() {
    	return this.running;
    }
    
    public void setOffset(int offset) {
    	this.offset = offset;
    }
    
    /**
     * The size is not range-checked. Set it before the subclass allocates its buffer.
     */
    public void setBufferSize(int size) {
		this.bufferSize = size;
    }
}
