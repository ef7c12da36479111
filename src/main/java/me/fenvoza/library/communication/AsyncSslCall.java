/*
 * Runs one HTTPS POST on the AsyncTask background thread and returns the response body, cast to T,
 * as the task's result. It loads a PKCS12 keystore from an asset with the given password, adds the
 * certificate asset to it, and builds a TLS context whose trust managers come from that store. The
 * parameters are sent form-encoded in UTF-8, and any exception along the way is logged and yields
 * null.
 */
package me.fenvoza.library.communication;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * POSTs the parameters form-encoded over HTTPS, trusting the certificate and the PKCS12 truststore
 * named in the assets, and returns the response body; null when the call fails.
 */
public class AsyncSslCall<T> extends AsyncTask<Object, Void, T> {

	private String password;
	private String certificateAsset;
	private String trustStoreAsset;
	private String url;
	private List<? extends NameValuePair> params;
	private Context context;

	public AsyncSslCall(String password, String certificateAsset, String trustStoreAsset, String url,
			List<? extends NameValuePair> params, Context context) {
		this.password = password;
		this.certificateAsset = certificateAsset;
		this.trustStoreAsset = trustStoreAsset;
		this.url = url;
		this.params = params;
		this.context = context;
	}

	/**
	 * The cast to T is unchecked and the value is always a String, so a caller whose T is neither
	 * String nor a supertype fails only where it uses the result.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected T doInBackground(Object... unused) {
		try {
			KeyStore trustStore = KeyStore.getInstance("PKCS12");
			InputStream in = context.getAssets().open(trustStoreAsset);
			trustStore.load(in, password.toCharArray());
			in.close();
			in = context.getAssets().open(certificateAsset);
			// The certificate goes into the in-memory store under its asset name as alias; the
			// asset itself is not changed.
			trustStore.setCertificateEntry(certificateAsset, CertificateFactory.getInstance("X.509").generateCertificate(in));
			in.close();
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(trustStore);
			SSLContext ssl = SSLContext.getInstance("TLS");
			// No key managers are passed, so no client certificate is offered.
			ssl.init(null, trust.getTrustManagers(), null);

			StringBuilder form = new StringBuilder();
			for (NameValuePair pair : params) {
				// Pairs a=1 and b="x y" give the body a=1&b=x+y, since URLEncoder turns a space
				// into +.
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
			HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
			// Must come before getOutputStream opens the connection, or this TLS context would not
			// apply to the request.
			connection.setSSLSocketFactory(ssl.getSocketFactory());
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();

			in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads 4096-byte chunks until read returns -1 at end of stream.
			for (int read; (read = in.read(buffer)) != -1;) {
				body.write(buffer, 0, read);
			}
			in.close();
			connection.disconnect();
			return (T) body.toString("UTF-8");
		} catch (Exception e) {
			Log.e("AsyncSslCall", "call to " + url + " failed", e);
			// null also covers HTTP error statuses, because getInputStream throws for them.
			return null;
		}
	}
}
