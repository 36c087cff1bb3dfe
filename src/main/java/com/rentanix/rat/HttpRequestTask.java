/*
 * Runs one HTTP request on a worker thread and reports progress and results to a Handler, so they
 * arrive on the thread that owns the Handler's Looper. The caller fills in requestType, requestUrl
 * and, for uploads, formEntity or byteEntity, then runs the task. run() builds a client whose
 * https scheme uses TlsSocketFactory, adds gzip request and response interceptors, and sends
 * message 0 at start. It then sends message 2 with the body text or decoded Bitmap, or message 1
 * with the exception. Whatever the outcome, it removes itself from the TaskQueue singleton's
 * running set and asks the queue to start the next task.
 */
package com.rentanix.rat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public final class HttpRequestTask implements Runnable
{
    private String           body;
    private Handler          handler;
    private ByteArrayEntity  byteEntity;
    /**
     * Holds BasicNameValuePair entries; it is only read when byteEntity is set, so it must be
     * non-null in that case.
     */
    private ArrayList        cookies;
    UrlEncodedFormEntity     formEntity;
    // 0 = GET, 1 = POST, 2 = PUT, 3 = DELETE, 4 = GET decoded as a bitmap
    int                      requestType;
    String                   requestUrl;
    /**
     * Static, so turning logging on affects every task in the process.
     */
    private static boolean logEnabled = false;
    
    public HttpRequestTask()
    {
        // new Handler() binds to the calling thread's Looper, so this constructor must be called
        // on a thread that has one, or Android throws.
        this(new Handler());
    }

    public HttpRequestTask(Handler handler)
    {
        this.handler = handler;
    }
    
    /**
     * Joins each pair as name=value followed by a semicolon, so [(a,1),(b,2)] gives "a=1;b=2;" and
     * an empty list gives "".
     */
    private String buildCookieHeader()
    {
        String headerValue = "";
        
        for (int i = 0; i < cookies.size(); i++)
        {
            BasicNameValuePair cookie = (BasicNameValuePair)cookies.get(i);
            headerValue = headerValue + cookie.getName();
            headerValue = headerValue + "=";
            headerValue = headerValue + cookie.getValue();
            headerValue = headerValue + ";";
        }
        
        Log.d("ADLIB_RAT", "cookie : " + headerValue);
        
        return headerValue;
    }

    @Override
    public final void run()
    {        
        // Message 0 signals the start before any network work, so the receiver sees it even when
        // the request later fails.
        this.handler.sendMessage(Message.obtain(this.handler, 0));
        
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1); 
        
        // The HTTP/1.1 params go into this client, but if withTlsSupport falls back, the returned
        // client uses default params instead.
        HttpClient client = TlsSocketFactory.withTlsSupport(new DefaultHttpClient(params));
        
        ( (AbstractHttpClient) client).addRequestInterceptor(new HttpRequestInterceptor() {
            public void process(final HttpRequest request, final HttpContext context) {
                // A caller-supplied Accept-Encoding is left untouched; only requests without one
                // ask for gzip.
                if (!request.containsHeader("Accept-Encoding")) {
                    request.addHeader("Accept-Encoding", "gzip");
                }
            }
        });

        ( (AbstractHttpClient) client).addResponseInterceptor(new HttpResponseInterceptor() {
            public void process(final HttpResponse response, final HttpContext context) {
                final HttpEntity entity = response.getEntity();
                final Header encoding = entity == null ? null : entity.getContentEncoding();
                if (encoding != null) {
                    // Content-Encoding may list several codings; the entity is wrapped once, on
                    // the first gzip element found, and other codings are ignored.
                    for (HeaderElement element : encoding.getElements()) {
                        if (element.getName().equalsIgnoreCase("gzip")) {
                            response.setEntity(new GzipResponseEntity(response.getEntity()));
                            return;
                        }
                    }
                }
            }
        });

        // SO_TIMEOUT limits each wait for incoming data to 3000 ms. It is not a limit on
        // connecting or on the whole transfer.
        HttpConnectionParams.setSoTimeout(client.getParams(), 3000);
        
        try
        {
            HttpResponse httpResponse = null;
            switch (this.requestType)
            {
                case 0:
                    httpResponse = client.execute(new HttpGet(this.requestUrl));
                    if (logEnabled)
                        Log.d("ADLIB_RAT", "(GET) url : " + this.requestUrl + ", response : " + EntityUtils.toString(httpResponse.getEntity()));
                    break;
                case 1:
                {
                    HttpPost httpPost = new HttpPost(this.requestUrl);                    
                    // A byte body is sent as octet-stream with the cookie header. Otherwise
                    // formEntity is used, which may be null for a POST with no body.
                    if (byteEntity != null)
                    {
                        httpPost.setEntity(byteEntity);
                        httpPost.setHeader("Content-type", "application/octet-stream");
                        httpPost.setHeader("Cookie", buildCookieHeader() );
                        httpPost.setHeader("Content-type", "application/octet-stream");
                    }
                    else
                    {
                        httpPost.setEntity(this.formEntity);
                    }
                    httpResponse = client.execute(httpPost);
                    if (logEnabled)
                        Log.d("ADLIB_RAT", "(POST) url : " + this.requestUrl + ", param : " + EntityUtils.toString(httpPost.getEntity()));
                    break;
                }
                case 2:
                {
                    HttpPut httpPut = new HttpPut(this.requestUrl);
                    httpPut.setEntity(this.formEntity);
                    httpResponse = client.execute(httpPut);
                    break;
                }
                case 3:
                {
                    httpResponse = client.execute(new HttpDelete(this.requestUrl));
                    break;
                }
                case 4:
                {
                    httpResponse = client.execute(new HttpGet(this.requestUrl));
                    HttpEntity entity = httpResponse.getEntity();
                    // BufferedHttpEntity reads the whole body into memory before decoding.
                    // BitmapFactory returns null for data it cannot decode, so message 2 can carry
                    // a null Bitmap.
                    Bitmap bm = BitmapFactory.decodeStream(new BufferedHttpEntity(entity).getContent());
                    this.handler.sendMessage(Message.obtain(this.handler, 2, bm));
                    break;
                }
            }
            
            // Type 4 has already sent its Bitmap, so only text types read the body. A value such
            // as 7 matches no case and is not below 4, so only message 0 is ever sent. A negative
            // value reaches readResponse with a null response, and the resulting exception becomes
            // message 1.
            if (this.requestType < 4)
                readResponse(httpResponse);
            
        }
        catch (Exception ex)
        {
            // Every exception from building, sending or reading the request ends up here as
            // message 1 with the exception as its obj.
            this.handler.sendMessage(Message.obtain(this.handler, 1, ex));
        }
        
        // This runs after both success and failure, so a failed task still frees its slot and the
        // queue keeps moving.
        TaskQueue taskQueue = TaskQueue.getInstance();
        taskQueue.running.remove(this);
        taskQueue.runNext();
    }
    
    private void readResponse(HttpResponse response) throws IllegalStateException, IOException
    {
        // The body is decoded as UTF-8 whatever charset the response declares. It is read fully
        // into memory, 1024 chars at a time.
        // A reply without a body (such as 204 No Content) reads as "".
        BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity() == null ? new ByteArrayInputStream(new byte[0]) : response.getEntity().getContent(), "UTF-8"));
        char[] buf = new char[1024];
        int len = 0;
        Writer writer = new StringWriter();
        
        while ((len = in.read(buf)) != -1)
        {
            writer.write(buf, 0, len);
        }
        
        final String responseText = writer.toString();
        if (logEnabled)
            Log.d("ADLIB_RAT", "(POST) url : " + this.requestUrl + ", response : " + responseText);
        
        Message msg = Message.obtain(this.handler, 2, responseText);
        this.handler.sendMessage(msg);
    }
   
    /**
     * Decompresses transparently for whoever reads the entity. Each getContent call opens a new
     * GZIPInputStream over the wrapped stream.
     */
    final static class GzipResponseEntity extends HttpEntityWrapper {
        public GzipResponseEntity(final HttpEntity entity) {
            super(entity);
        }
        @Override
        public InputStream getContent() throws IOException {
            return new GZIPInputStream(wrappedEntity.getContent());
        }
        @Override
        public long getContentLength() {
            // The decompressed size is unknown in advance, so -1 reports it as unknown rather than
            // passing on the compressed Content-Length.
            return -1;
        }
    }

    /**
     * Makes sockets through its own SSLContext instead of the one the superclass builds from the
     * trust store passed in.
     */
    public static final class TlsSocketFactory extends SSLSocketFactory
    {
        /**
         * Field initializers run after super(truststore) returns, so sslContext exists by the time
         * the constructor body calls init.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        private TlsSocketFactory(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException
        {
            super(truststore);
            // default trust managers validate the server certificate chain
            sslContext.init(null, null, null);
        }

        @Override
        public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
                UnknownHostException
        {
            // Wraps an already connected socket, for example one tunnelled through a proxy, in
            // TLS. The verifier throws an SSLException when the certificate does not match host,
            // so a mismatched socket is never returned.
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public final Socket createSocket() throws IOException
        {
            // Returns an unconnected socket, which the HttpClient connection code connects and
            // handshakes itself.
            return sslContext.getSocketFactory().createSocket();
        }

        public static HttpClient withTlsSupport(HttpClient base)
        {
            try
            {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null creates an empty key store, which only satisfies the
                // superclass constructor.
                trustStore.load(null, null);

                TlsSocketFactory ssl = new TlsSocketFactory(trustStore);
                // The browser-compatible verifier lets a wildcard certificate name match
                // subdomains at any depth.
                ssl.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                ClientConnectionManager ccm = base.getConnectionManager();
                SchemeRegistry sr = ccm.getSchemeRegistry();
                sr.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                sr.register(new Scheme("https", ssl, 443));
                // The new client shares base's connection manager, so it uses the schemes just
                // registered, and keeps base's params.
                return new DefaultHttpClient(ccm, base.getParams());
            }
            catch (Exception ex)
            {
                // Any setup failure falls back to a default client with the library's standard
                // schemes and default params.
                return new DefaultHttpClient();
            }
        }
    }
}
