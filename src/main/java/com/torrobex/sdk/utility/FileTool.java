package com.torrobex.sdk.utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileTool {

	/** Writes exactly the content (null as empty), creating the parent folders. */
	public static boolean write(String absPath, String content) {
		File file = new File(absPath);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write((content == null ? "" : content).getBytes("UTF-8"));
			return true;
		} catch (IOException e) {
			L.e("Failed to write %s : %s", absPath, e.toString());
			return false;
		}
	}

	/** Returns the file's text, or null when it can't be read. */
	public static String getContent(String absPath) {
		File file = new File(absPath);
		if (!file.isFile()) {
			return null;
		}
		try (InputStream in = new FileInputStream(file)) {
			ByteArrayOutputStream buff = new ByteArrayOutputStream();
			byte[] stuff = new byte[1024];
			int read;
			while ((read = in.read(stuff)) != -1) {
				buff.write(stuff, 0, read);
			}
			return buff.toString("UTF-8");
		} catch (IOException e) {
			L.e("Failed to read %s : %s", absPath, e.toString());
			return null;
		}
	}

	/** Deletes a file, or a folder with all it holds; true when nothing is left. */
	public static boolean deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		return file.delete() || !file.exists();
	}
}
