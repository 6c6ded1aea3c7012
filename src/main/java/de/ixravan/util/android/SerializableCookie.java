/*
 * Makes an HttpCookie and its URI serializable by writing the cookie's fields and the URI string
 * by hand, since both fields are transient. Relative max-age is stored as absolute epoch seconds
 * and turned back into a relative value when read, floored at 0, so a stored cookie expires on
 * schedule. readObject must read fields in the same order that writeObject writes them.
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

/**
 * Serializable cookie for android.
 */
public class SerializableCookie implements Serializable {

	static final long serialVersionUID = 251606380854672213L;

	/**
	 * Transient because the fields are written by hand in writeObject.
	 */
	private transient URI uri;
    private transient HttpCookie cookie;

    public SerializableCookie(URI uri, HttpCookie cookie) {
        this.uri = uri;
        this.cookie = cookie;
    }

    public HttpCookie getCookie() {
        return cookie;
    }

    public URI getURI() {
    	return uri;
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
        long maxAge;
        // -1 marks a session cookie and is kept as it is.
        if(cookie.getMaxAge() == -1){
        	maxAge = cookie.getMaxAge();
        }
        else{
        	// For example, max-age 600 written at 1,000,000 s is stored as 1,000,600.
        	maxAge = cookie.getMaxAge() + (System.currentTimeMillis() / 1000);
        }
        oos.writeLong(maxAge);
        oos.writeBoolean(cookie.getSecure());
        oos.writeObject(cookie.getComment());
        oos.writeObject(uri.toString());

        // Logs only while the PersistentCookieStore.debug flag is set.
        if(PersistentCookieStore.debug){
        	Log.d("SerializableCookie", "serialized cookie " + cookie.getName() + "=" + cookie.getName() + " maxAge " + maxAge);
        }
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
        long expiryTime = ois.readLong();
        if(expiryTime == -1){
        	cookie.setMaxAge(expiryTime);
        }
        else{
        	// For example, 1,000,600 read at 1,000,700 gives max(0, -100) = 0, so the cookie comes
        	// back expired.
        	cookie.setMaxAge(Math.max(0, expiryTime - (System.currentTimeMillis() / 1000)));	// max age is relative from current time, 0 once expired
        }

        if(PersistentCookieStore.debug){
        	Log.d("SerializableCookie", "created new cookie " + name + " maxAge " + cookie.getMaxAge());
        }
        
        cookie.setSecure(ois.readBoolean());
        cookie.setComment((String) ois.readObject());

        this.cookie = cookie;
        String uriStr = null;
        // A missing or malformed URI is only logged, and the cookie is still restored with a null
        // uri.
        try {   
        	uriStr = (String) ois.readObject();
            uri = new URI(uriStr);
        } catch (URISyntaxException e) {
            Log.e("Read Cookies Error", "Unable to deserialize cookie, because the syntax of the uri is wrong: " + uriStr, e);
        } catch (Exception e) {
            Log.e("Read Cookies Error", "Unable to deserialize cookie uri", e);
        }        
    }


}
