/*
 * Opens an HTTP connection for a URL, posts its query string as a form-encoded body, and then
 * reads the reply as text. connect() must run first, because it stores the connection that
 * readContents() and getConnection() use. It returns false on any I/O or URL error instead of
 * throwing. readContents() joins all response lines into one string and returns "" when reading
 * fails, so callers treat an empty result as no answer.
 */
package kr.braronex.app.no1hsk.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class HttpConnector
{
    /**
     * Set by connect() and null until then, which makes readContents() return "" through its
     * NullPointerException branch.
     */
    private HttpURLConnection connection;
    /**
     * Used for both the connect and the read timeout, in milliseconds (15 seconds).
     */
    private final int connectionTime = 15000;
    private boolean isAlertMode = true;
    private static String sessionId;

    public HttpConnector()
    {
        this.isAlertMode = true;
    }

    public HttpConnector (boolean isAlertMode)
    {
        this.isAlertMode = isAlertMode;
    }

    public boolean connect (String urlString)
    {
        boolean flag = true;

        URL url;
        String data = null;

        try
        {
            int idx = urlString.indexOf("?");

            // validates the whole address before it is split
            new URL(urlString);
            if (idx == -1)
            {
                url = new URL(urlString);
                data = null;
            }
            else
            {
                url = new URL(urlString.substring(0, idx));
                data = urlString.substring(idx + 1);
            }
            connection = (HttpURLConnection) url.openConnection();

            if (connection != null)
            {
                connection.setConnectTimeout(connectionTime);
                connection.setReadTimeout(connectionTime);
                connection.setUseCaches(false);

                // Enabling output makes HttpURLConnection send a POST, even when there is no query
                // and the body is empty.
                connection.setDoOutput(true);
                connection.setDoInput(true);

                connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
            }


            // Getting the output stream opens the connection, so network failures surface here as
            // an IOException and make connect() return false.
            OutputStream os = connection.getOutputStream();
            OutputStreamWriter ow = new OutputStreamWriter(os);
            PrintWriter pw = new PrintWriter(ow);
            if(data != null)
                pw.write(data);
            pw.flush();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();

            flag = false;
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();

            flag = false;
        }
        catch (SocketTimeoutException e)
        {
            e.printStackTrace();

            flag = false;
        }
        catch (IOException e)
        {
            if (isAlertMode) {
            }

            e.printStackTrace();

            flag = false;
        }

        return flag;
    }

    public String readContents()
    {
        StringBuffer contentsBuffer = new StringBuffer();

        try
        {
            // Lines are decoded as UTF-8 and appended without their line breaks, so "a\nb" comes
            // back as "ab".
            BufferedReader in = new BufferedReader (new InputStreamReader (connection.getInputStream(), "utf-8"));

            String inputLine;

            while((inputLine = in.readLine()) != null)
                contentsBuffer.append(inputLine);

            in.close();
        }
        catch (SocketTimeoutException e)
        {
            // A read timeout yields "" like any other failure, but without a stack trace.
            return "";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return "";
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
            return "";
        }
        return contentsBuffer.toString();
    }

    public HttpURLConnection getConnection()
    {
        return connection;
    }
}
