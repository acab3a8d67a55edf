/*
 * Makes an HttpCookie storable with Java serialization by writing its attributes one by one and
 * building a new HttpCookie from them on read. The cookie field is transient, so writeObject and
 * readObject alone carry it, and they must agree on order and types: name and value come first
 * because the constructor needs them, then the remaining attributes.
 */
package com.nordenor.android.sdk.managers.httpfacade;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpCookie;

/**
 * Custom wrapper for {@link HttpCookie} to make it
 * {@link Serializable} and provide better
 * customizable serialization.
 * 
 */
public class SerializableHttpCookie implements Serializable {
    /**
     * Changing this makes cookies stored under the old value fail to deserialize.
     */
    private static final long serialVersionUID = -6051428667568260064L;

    /**
     * Only the attributes written in writeObject survive a round trip; any other cookie state is
     * lost.
     */
    private transient HttpCookie cookie;

    public SerializableHttpCookie(HttpCookie cookie) {
	this.cookie = cookie;
    }

    public HttpCookie getCookie() {
	return cookie;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
	out.writeObject(cookie.getName());
	out.writeObject(cookie.getValue());

	out.writeObject(cookie.getComment());
	out.writeObject(cookie.getCommentURL());
	out.writeBoolean(cookie.getDiscard());
	out.writeObject(cookie.getDomain());
	out.writeLong(cookie.getMaxAge());
	out.writeObject(cookie.getPath());
	out.writeObject(cookie.getPortlist());
	out.writeBoolean(cookie.getSecure());
	out.writeInt(cookie.getVersion());
    }

    /**
     * Reads in exactly the order writeObject wrote; adding, removing or reordering a field in one
     * method without the other breaks reading of stored cookies.
     */
    private void readObject(ObjectInputStream in) throws IOException,
	    ClassNotFoundException {
	String name = (String) in.readObject();
	String value = (String) in.readObject();

	cookie = new HttpCookie(name, value);
	cookie.setComment((String) in.readObject());
	cookie.setCommentURL((String) in.readObject());
	cookie.setDiscard(in.readBoolean());
	cookie.setDomain((String) in.readObject());
	cookie.setMaxAge(in.readLong());
	cookie.setPath((String) in.readObject());
	cookie.setPortlist((String) in.readObject());
	cookie.setSecure(in.readBoolean());
	cookie.setVersion(in.readInt());
    }

}
