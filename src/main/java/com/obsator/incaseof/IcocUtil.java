/*
 * Two helpers: one reads a whole asset file as UTF-8 text, and the other turns a byte array back
 * into a Java object with standard serialization.
 */
package com.obsator.incaseof;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Helpers of the plan screens: asset page templates, and objects that PubWebExtractor serialized.
 */
public class IcocUtil {

	private Context context;

	public IcocUtil(Context context) {
		this.context = context;
	}

	/**
	 * The text of an asset page, or an empty string when it cannot be read.
	 */
	public String getHTMLwrapper(String assetName) {
		try {
			InputStream is = context.getAssets().open(assetName);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = is.read(buffer)) > 0) {
				bos.write(buffer, 0, n);
			}
			is.close();
			// Decoding happens only after all bytes are collected, so a multi-byte character split
			// across two 4096-byte reads still decodes correctly.
			return bos.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * The inverse of PubWebExtractor.serializeObject; null when the bytes hold no object.
	 */
	public static Object deserializeObject(byte[] bytes) {
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
			Object obj = ois.readObject();
			ois.close();
			return obj;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// Reached after either exception, so callers get null both for unreadable bytes and for an
		// unknown class.
		return null;
	}
}
