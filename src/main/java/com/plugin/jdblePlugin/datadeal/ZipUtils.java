package com.plugin.jdblePlugin.datadeal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips a file, or a folder with everything below it, into one archive.
 */
public class ZipUtils {

	/**
	 * Entries are named relative to src's parent, so a folder keeps its own name as the top
	 * folder. Returns false when src is missing or writing fails.
	 */
	public static boolean zipFile(String src, String des) {
		File srcFile = new File(src);
		if (!srcFile.exists()) {
			return false;
		}
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(des))) {
			addEntry(zos, srcFile, srcFile.getName());
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static void addEntry(ZipOutputStream zos, File file, String name) throws IOException {
		if (file.isDirectory()) {
			zos.putNextEntry(new ZipEntry(name + "/"));
			zos.closeEntry();
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					addEntry(zos, child, name + "/" + child.getName());
				}
			}
			return;
		}
		zos.putNextEntry(new ZipEntry(name));
		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) > 0) {
				zos.write(buffer, 0, len);
			}
		}
		zos.closeEntry();
	}
}
