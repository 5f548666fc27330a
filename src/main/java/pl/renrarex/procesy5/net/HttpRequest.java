/*
 * Runs one HTTP or HTTPS request, GET without a body or POST with one, sending the given
 * Authorization header. execute returns 0 only for a 200 response and otherwise -1, leaving a
 * localized reason in errorMessage. It first checks connectivity and restores the default SSL
 * socket factory captured at class load. For https it then picks a path by sslPolicy and
 * disconnects in finally. performRequest configures the connection, writes the body, maps the
 * status code and hands a 200 body to the ResponseHandler. The connection field is left reachable
 * so RequestManager.Request.cancel can disconnect it from another thread.
 */
package pl.renrarex.procesy5.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import pl.renrarex.procesy5.App;
import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.settings.AppSettings;

public final class HttpRequest {

	private static HostnameVerifier hostnameVerifier;
	/**
	 * Captured once at class load; execute puts it back as the process-wide default before each
	 * request if something else replaced it.
	 */
	private final static SSLSocketFactory defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
	private final String url;
	private final int timeoutMillis;
	/**
	 * Package-visible so RequestManager.Request.cancel can disconnect it from another thread,
	 * breaking a blocked read.
	 */
	HttpURLConnection connection;
	/**
	 * Reset to null at the start of each execute; HttpTask passes it to TaskListener.onError.
	 */
	String errorMessage;
    private int sslPolicy;
    // set to 0 once the performHttps path has been used
    public int sslFallback = 1;

	/**
	 * onProgress receives the listener to report to (HttpTask passes itself in attachHandler), so
	 * onStream can publish progress while it reads.
	 */
	public interface ResponseHandler {
		void onStream(InputStream stream);
		void onProgress(ProgressListener progress);
	}

	public HttpRequest(String url, int sslPolicy) {
		this.url = url;
		// connTimeout is in seconds and is read once here; for example 15 gives 15000 ms for both
		// the connect and the read timeout.
		this.timeoutMillis = AppSettings.connTimeout * 1000;
		this.sslPolicy = sslPolicy;
	}

	private int performRequest(String authHeader, HttpURLConnection conn, ResponseHandler handler,
				String body) throws IOException {
		conn.setUseCaches(false);
		conn.setDoInput(true);
		conn.setReadTimeout(timeoutMillis);
		conn.setConnectTimeout(timeoutMillis);
		// A null body means GET with no output; any non-null body, even an empty one, means POST.
		conn.setRequestMethod(body == null ? "GET" : "POST");
		conn.setDoOutput(body != null);
		conn.setRequestProperty("Authorization", authHeader);

		// Chunk length 0 selects the default chunk size, so the body needs no precomputed
		// Content-Length; this must be set before connect.
		if (body != null)
			conn.setChunkedStreamingMode(0);
		conn.connect();

		if (body != null) {
			Writer writer = new OutputStreamWriter(new BufferedOutputStream(conn.getOutputStream()));
			writer.write(body);
			writer.flush();
			writer.close();
		}

		App app = App.instance;
		// Blocks until the status line arrives or the read timeout throws SocketTimeoutException.
		int responseCode = conn.getResponseCode();
		switch (responseCode) {
			case HttpURLConnection.HTTP_OK:
				// A 200 with no handler still counts as success; the body is simply never read.
				if (handler != null) {
					InputStream is = null;
					try {
						is = conn.getInputStream();
						// The stream is closed right after onStream returns, so the handler must
						// finish reading inside that call.
						handler.onStream(new BufferedInputStream(is));
					} finally {
						if (is != null)
							is.close();
					}
				}
				return 0;

			case HttpURLConnection.HTTP_UNAUTHORIZED:
				errorMessage = app.getString(R.string.net_unauthorized_access);
				break;

			default:
				// Any other status, including 2xx codes other than 200, becomes an error such as
				// the localized prefix followed by ": 404".
				errorMessage = app.getString(R.string.net_http_response_code) + ": " + responseCode;
				break;
		}
		return -1;
	}

	private int performHttps(URL url, String authHeader, ResponseHandler handler,
			String body) throws IOException {

        sslFallback = 0;

        // Null when building the factory failed, in which case the connection keeps its own
        // default factory.
        SSLSocketFactory sslSocketFactory = createDefaultTrustFactory();
		HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
		if (sslSocketFactory != null)
			httpsConn.setSSLSocketFactory(sslSocketFactory);
        this.connection = httpsConn;

		// Cached in a static field shared by every instance; it holds the platform's default
		// verifier.
		if (hostnameVerifier == null) {
			hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		}

		httpsConn.setHostnameVerifier(hostnameVerifier);
		return performRequest(authHeader, httpsConn, handler, body);
	}

	public static String basicAuth(String username, String password) {
		// For example user "a" and password "b" encode "a:b" as "Basic YTpi"; NO_WRAP keeps the
		// header on one line.
		return "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
	}

	private static SSLSocketFactory createDefaultTrustFactory() {
		SSLSocketFactory factory = null;
		try {
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trust store; any
			// failure is printed and yields null.
			trustManagerFactory.init((KeyStore) null);
			TrustManager[] defaultTrust = trustManagerFactory.getTrustManagers();
			SSLContext sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, defaultTrust, new SecureRandom());
			factory = sslContext.getSocketFactory();
		} catch (Exception e) { e.printStackTrace(); }
		return factory;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connection = cm == null ? null : cm.getActiveNetworkInfo();
		// A missing ConnectivityManager or active network counts as offline; the network must be
		// both available and connected.
		return connection != null && connection.isAvailable() && connection.isConnected();
	}

	final int execute(String authHeader, ResponseHandler handler, String body) {
		App app = App.instance;
		errorMessage = null;
		int result = -1;
		try {
			if (!isNetworkAvailable(app)) {
				errorMessage = app.getString(R.string.net_no_network_error);
				return result;
			}

			URL surl = new URL(url);
			// Compared by identity, so only a replaced factory object triggers the reset.
			if (HttpsURLConnection.getDefaultSSLSocketFactory() != defaultSocketFactory)
				HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
			// Lower-casing lets "HTTPS" take this branch as well; any other protocol goes through
			// the plain path below.
			if (surl.getProtocol().toLowerCase().equals("https")) {
				// 0: default trust, 1: on a handshake failure one more try through performHttps,
				// 2: performHttps; both paths check certificates and host names by the platform's defaults
				switch (sslPolicy) {
					case 2:
						result = performHttps(surl, authHeader, handler, body);
						break;

					case 0:
						connection = (HttpURLConnection) surl.openConnection();
						result = performRequest(authHeader, connection, handler, body);
						break;

					case 1:
						try {
							connection = (HttpURLConnection) surl.openConnection();
							result = performRequest(authHeader, connection, handler, body);
						} catch (SSLHandshakeException e) {
							// Only a handshake failure retries; other IOExceptions from the first
							// attempt reach the outer handlers.
							result = performHttps(surl, authHeader, handler, body);
						}
						break;
				}
			} else {
				connection = (HttpURLConnection) surl.openConnection();
				result = performRequest(authHeader, connection, handler, body);
			}

		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			errorMessage = app.getString(R.string.net_timeout);

		} catch (SSLHandshakeException e) {
			e.printStackTrace();
			String msg = e.getMessage();
			// A handshake message naming that validator exception becomes the certificate-error
			// text; any other failure gets the generic SSL text with the raw message appended.
			errorMessage = msg.contains("ExtCertPathValidatorException") ? app.getString(R.string.net_cert_error)
					: app.getString(R.string.net_ssl_error) + ": " + e.getMessage();

		} catch (MalformedURLException e) {
			e.printStackTrace();
			errorMessage = app.getString(R.string.net_malformed_url);

		} catch (UnknownHostException e) {
			errorMessage = app.getString(R.string.net_host_error);

		} catch (IOException e) {
			e.printStackTrace();
			errorMessage = app.getString(R.string.net_error);

		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = e.getMessage();

		} finally {
			// Runs on every exit, including the early no-network return and the error paths.
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}
}
