/*
 * Wraps a URI and an HttpCookie so the pair can be serialized, and turns the cookie's relative
 * max-age into an absolute expiry at construction. The URI and cookie are transient, so
 * writeObject writes each cookie field and the URI string by hand, and readObject must read them
 * back in exactly the same order. The expiry is written in seconds and turned back into a max-age
 * relative to the reading time, so a cookie ages while it is stored.
 */
package de.ixravan.util.android;

import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CovertSerializableCookie implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);

	private transient URI uri;
	private transient HttpCookie cookie;

	/**
	 * Holds 0 for expired, -1 for a session cookie, otherwise absolute epoch milliseconds;
	 * readObject overwrites the value that defaultReadObject restores.
	 */
	private long expireDate;

	public CovertSerializableCookie(URI uri, HttpCookie cookie) {
		this.uri = uri;
		this.cookie = cookie;
		long maxAge = cookie.getMaxAge();
		if (cookie.hasExpired()) {
			expireDate = 0;
		} else {
			if (maxAge == -1) {
				expireDate = maxAge;
			} else {
				// For example, max-age 3600 created at 1,000,000 ms gives an expireDate of
				// 4,600,000 ms.
				expireDate = maxAge * 1000 + System.currentTimeMillis();
			}
		}
	}

	public HttpCookie getCookie() {
		return cookie;
	}

	public URI getURI() {
		return uri;
	}

	/**
	 * @return 0 == expired
	 *        -1 == valid during session
	 *        else == milliseconds since 01.01.1970 until cookie is expired
	 */
	public long getExpireDate() {
		return expireDate;
	}

	public boolean hasExpired() {
		if (expireDate == -1) {
			return false;
		}
		// An expireDate of 0 is always in the past, so expired cookies report true here.
		return (expireDate <= System.currentTimeMillis());
	}

	public String getExpireDateString() {
		if (expireDate == -1) {
			return "session";
		}
		if (expireDate == 0) {
			return "expired";
		}
		return formatter.format(new Date(expireDate));
	}

	public boolean isPersistent() {
		return (expireDate != -1);
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		// default method
		oos.defaultWriteObject();

		// cookie fields
		oos.writeObject(cookie.getName());
		oos.writeObject(cookie.getValue());
		oos.writeObject(cookie.getDomain());
		oos.writeObject(cookie.getPath());
		oos.writeInt(cookie.getVersion());

		// expire date
		long expireDateInSeconds = expireDate;
		// Only positive values are converted, so the 0 and -1 markers survive; 4,600,000 ms
		// becomes 4600 s, and any sub-second part is dropped.
		if (expireDateInSeconds > 0L){
			expireDateInSeconds = expireDateInSeconds / 1000;
		}

		oos.writeLong(expireDateInSeconds);
		oos.writeBoolean(cookie.getSecure());
		oos.writeObject(cookie.getComment());
		oos.writeObject(uri.toString());
	}

	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		// default method
		ois.defaultReadObject();

		// cookie fields
		String name = (String) ois.readObject();
		String value = (String) ois.readObject();
		HttpCookie cookie = new HttpCookie(name, value);

		// more fields
		cookie.setDomain((String) ois.readObject());
		cookie.setPath((String) ois.readObject());
		cookie.setVersion(ois.readInt());

		// expire date
		long expireDateInSeconds = ois.readLong();
		// Zero or negative values are markers; 0 keeps the cookie expired and -1 keeps it a
		// session cookie.
		if (expireDateInSeconds <= 0L){
			cookie.setMaxAge(expireDateInSeconds);
		}
		else{			 
			// For example, a stored 4600 s read at 4000 s gives max-age 600.
			cookie.setMaxAge(Math.max(0, expireDateInSeconds - (System.currentTimeMillis() / 1000)));	// max age is relative from current time, 0 once expired
		}

		// save as milliseconds
		if (expireDateInSeconds > 0L){
			// Milliseconds are rebuilt from whole seconds, so 4600 becomes 4,600,000.
			expireDate = expireDateInSeconds * 1000;
		}
		else{
			expireDate = expireDateInSeconds;
		}

		cookie.setSecure(ois.readBoolean());
		cookie.setComment((String) ois.readObject());

		this.cookie = cookie;

		// If the URI cannot be read or parsed, the error is only logged and the cookie is still
		// restored with a null uri.
		String uriStr = null;
		try {
			uriStr = (String) ois.readObject();
			uri = new URI(uriStr);
		} catch (URISyntaxException e) {
			Log.e("SerializableCookie", "Unable to deserialize cookie, because the syntax of the uri is wrong: " + uriStr, e);
		} catch (Exception e) {
			Log.e("SerializableCookie", "Unable to deserialize cookie uri", e);
		}
	}
}
