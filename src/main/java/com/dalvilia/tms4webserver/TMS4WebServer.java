package com.dalvilia.tms4webserver;

import android.content.Context;

import com.dalvilia.tms4encrypt.TMS4Encrypt;
import com.dalvilia.tms4webserver.net.ConnectionHandler;
import com.dalvilia.tms4webserver.net.HttpResponse;
import com.dalvilia.tms4webserver.net.ListenerThread;
import com.dalvilia.tms4webserver.net.PolicyFileSource;
import com.dalvilia.tms4webserver.net.PortConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * The local DRM server: checks a .MS4 file's policy for this device (IMEI / MAC) and streams its
 * decrypted content to the player at http://localhost:GetPort()/LocalPath=<path>.
 */
public class TMS4WebServer implements ConnectionHandler {

	String mImei = null;
	String mMacAddress = null;
	ListenerThread mListener = null;
	PolicyFileSource mSource = null;

	public void InitInstance(String imei, String mac, Context context) {
		mImei = imei;
		mMacAddress = mac;
	}

	// The ListenerThread moves up from PORT_CONTROL while a port is taken.
	public void StartServer() {
		mListener = new ListenerThread(PortConstants.PORT_CONTROL, this);
		mListener.start();
	}

	public void StopServer() {
		if (mListener != null) {
			mListener.shutdown();
			mListener = null;
		}
		if (mSource != null) {
			mSource.stop();
			mSource.shutdown();
			mSource = null;
		}
	}

	/**
	 * Loads the file's policy for this device. Returns 0, or the TMS4Encrypt code of the failure:
	 * TMS4E_POLICY_LIFE_TIME_EXPIRED once nTime (epoch seconds) is past the end of the period,
	 * TMS4E_POLICY_LIFE_COUNT_EXPIRED when no plays are left.
	 */
	public int MediaAccreditation(String path, int nTime) {
		mSource = new PolicyFileSource(path);
		int nReturn = mSource.loadPolicy(mImei, mMacAddress);
		if (nReturn != TMS4Encrypt.TMS4E_OK)
			return nReturn;

		int nType = mSource.getPolicyType();
		if ((nType & TMS4Encrypt.TMS4_POLICY_TYPE_TIME) == TMS4Encrypt.TMS4_POLICY_TYPE_TIME
				&& mSource.getEndTime() < nTime)
			return TMS4Encrypt.TMS4E_POLICY_LIFE_TIME_EXPIRED;
		if ((nType & TMS4Encrypt.TMS4_POLICY_TYPE_COUNT) == TMS4Encrypt.TMS4_POLICY_TYPE_COUNT
				&& mSource.getPolicyCount() <= 0)
			return TMS4Encrypt.TMS4E_POLICY_LIFE_COUNT_EXPIRED;
		return TMS4Encrypt.TMS4E_OK;
	}

	public int GetEndTime() {
		return mSource.getEndTime();
	}

	public int GetPolicyCount() {
		return mSource.getPolicyCount();
	}

	public int GetPolicyType() {
		return mSource.getPolicyType();
	}

	// Opens the accredited file's content for reading: 0 or the TMS4Encrypt code.
	public int OpenLocalMedia() {
		return mSource.getStatus();
	}

	public int GetPort() {
		return mListener.getPort();
	}

	// Each request streams the opened media from the range start it asks for.
	public void handleConnection(Socket socket) throws IOException {
		HttpResponse response = new HttpResponse(new BufferedReader(new InputStreamReader(socket.getInputStream())));
		if (response.hasSession())
			mSource.writeTo(socket.getOutputStream(), response, response.getRangeStart());
		else
			socket.close();
	}
}
