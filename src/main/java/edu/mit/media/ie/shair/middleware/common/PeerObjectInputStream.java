package edu.mit.media.ie.shair.middleware.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads objects that another peer or a storage peer supplies. Only the classes that ShAir's
 * messages, headers and contents are made of are resolved (ShAir's own, Java's lang, util and io
 * classes, Guava's, and arrays of these or of primitives); any other class, and any proxy, is
 * refused before an instance of it is made.
 */
public class PeerObjectInputStream extends ObjectInputStream {

	private static final String[] ALLOWED_PACKAGES = {
		"edu.mit.media.ie.shair.", "java.lang.", "java.util.", "java.io.", "com.google.common."
	};

	public PeerObjectInputStream(InputStream in) throws IOException {
		super(in);
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		String name = desc.getName();
		int dimensions = 0;
		while (name.charAt(dimensions) == '[') {
			dimensions++;
		}
		// An array names its element as "Lpackage.Class;", or by one letter for a primitive.
		if (dimensions > 0 && name.length() == dimensions + 1) {
			// A primitive array, such as "[[I" with two dimensions and length 3, is always
			// resolved.
			return super.resolveClass(desc);
		}
		// "[[Ljava.lang.String;" gives dimensions 2 and the element "java.lang.String", which is
		// then checked like a plain class name.
		String element = (dimensions > 0) ? name.substring(dimensions + 1, name.length() - 1) : name;
		// Each prefix ends in a dot, so "java.langx.Foo" does not pass as "java.lang.".
		for (String allowed : ALLOWED_PACKAGES) {
			if (element.startsWith(allowed)) {
				return super.resolveClass(desc);
			}
		}
		throw new InvalidClassException(name, "not a class that peers exchange");
	}

	@Override
	protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
		// Proxy classes are never resolved, whatever their interfaces.
		throw new InvalidClassException("proxy", "not a class that peers exchange");
	}
}
