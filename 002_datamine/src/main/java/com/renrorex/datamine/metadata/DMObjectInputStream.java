/*
 * Object stream that rewrites any serialized class name beginning with com.raqsoft. to the same
 * name under com.quatafen. before loading it, so such streams deserialize into these classes;
 * other names resolve normally.
 */
package com.renrorex.datamine.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class DMObjectInputStream extends ObjectInputStream {

	protected DMObjectInputStream() throws IOException, SecurityException {
		super();
	}

	protected DMObjectInputStream(InputStream in) throws IOException {
		super(in);
	}

	/**
	 * Example of the mapping: com.raqsoft.dm.Table is loaded as com.quatafen.dm.Table. Any other
	 * name uses normal resolution.
	 */
	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		String name = desc.getName();
		String RAQ_PACKAGE = "com.raqsoft.";
		if (name != null) {
			// 旧包名下序列化的类映射到新包名
			if (name.startsWith(RAQ_PACKAGE)) {
				// Class.forName(String) loads through this class's own class loader, not the one
				// super.resolveClass would pick.
				name = "com.quatafen." + name.substring(RAQ_PACKAGE.length());
				return Class.forName(name);
			}
		}
		return super.resolveClass(desc);
	}
}
