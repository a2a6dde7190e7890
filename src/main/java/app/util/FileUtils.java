/*
 * Static file helpers that stream through 8 KB buffers. md5Hex, writeStream and writeBytes report
 * failure by a return value ("" or false), while copyFile and readBytes throw IOException to the
 * caller.
 */
package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * File helpers for downloads, caches and photos.
 */
public abstract class FileUtils {

	/** MD5 of the file's content as lower-case hex; "" when it cannot be read. */
	public static String md5Hex(String path) {
		try (InputStream in = new FileInputStream(path)) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0)
				md.update(buffer, 0, read);
			// HexUtils.toHex gives upper case, so the digest is lowered, e.g. "D4" becomes "d4".
			return HexUtils.toHex(md.digest()).toLowerCase();
		} catch (Exception e) {
			return "";
		}
	}

	/** Copies the stream into the file (parent folders created) and closes it. */
	public static boolean writeStream(InputStream in, String path) {
		File file = new File(path);
		// The result of mkdirs is not checked; if the folders are missing, opening the output
		// throws and the method returns false.
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		// The given stream is also a resource of this try, so it is closed even when the copy
		// fails.
		try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
			copy(source, out);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static void copyFile(File from, File to) throws IOException {
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
			copy(in, out);
		}
	}

	public static byte[] readBytes(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			byte[] bytes = new byte[(int) file.length()];
			int total = 0;
			int read;
			// Reads until the array, sized from the file length at open, is full or the stream
			// ends; bytes not read stay zero.
			while (total < bytes.length && (read = in.read(bytes, total, bytes.length - total)) > 0)
				total += read;
			return bytes;
		}
	}

	public static boolean writeBytes(byte[] bytes, String path) {
		try (OutputStream out = new FileOutputStream(path)) {
			out.write(bytes);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) > 0)
			out.write(buffer, 0, read);
	}
}
