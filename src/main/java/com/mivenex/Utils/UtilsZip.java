/*
 * Extracts zip archives into directories from an input stream, a File or a path string, and checks
 * that a listed set of files exists. Every extractor asks isInsideDir whether an entry's resolved
 * target stays under the destination, and skips the entry otherwise. expDefFile feeds the bundled
 * default.zip asset to the stream extractor; when that fails, it shows an alert whose handler
 * finishes the main activity. The three extractors differ in how they join paths, create folders
 * and report failure.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mivenex.Activity.MainActivity;
import com.mivenex.export.UtilsDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class UtilsZip {
	
	//定义输入输出流缓冲区的大小
	static final int BUFFER_SIZE = 65536;

	/**
	 * Any message it receives finishes the main activity; it is handed to the unzip-failure alert.
	 */
	static Handler exitHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message arg0) {
			MainActivity._mainAct.finish();
			return true;
		}
	});

	/**
	 * Always returns 0. Failure to open the asset is only logged, and a failed extraction shows
	 * the alert instead.
	 */
	protected static int expDefFile(Context context, String path) {
		path = UtilsFile.getPath(path);
		
		AssetManager am = context.getResources().getAssets();
		InputStream tableInputStream = null;
		try {
			tableInputStream = am.open("default.zip");
			if (!unZip(tableInputStream, path)) {
				UtilsDialog.showAlert("lang.common.alert.unzip", exitHandler);
			}
			tableInputStream.close();
		} catch (IOException e) {
			Log.e("lzhAssetsUtil", "default.zip");
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Returns 0 when every listed name other than blanks, "." and ".." exists under path. Returns
	 * -1 for an empty list, a missing file or a read error. Only the first read of at most 65536
	 * bytes is parsed, and names are appended to path directly, so path needs a trailing
	 * separator.
	 */
	protected static int checkFiles(String path, String filestxt) {
		byte buffer[] = new byte[BUFFER_SIZE];
		
		String files = "";
		int length = 0;
		FileInputStream fi = null;
		try {
			fi = new FileInputStream(filestxt);
			// 只读取文件列表的第一块内容
			if ((length = fi.read(buffer, 0, BUFFER_SIZE)) != -1) {
				files += new String(buffer, 0, length);
				length = fi.read(buffer, 0, BUFFER_SIZE);
			}
			if (files.isEmpty())
				return -1;
			String[] list = files.split("\n");
			for (int i = 0; i < list.length; i++) {
				if (list[i].isEmpty() || list[i].equals(".") || list[i].equals(".."))
					continue;
				File f = new File(path + list[i]);
				if (!f.exists())
					return -1;
			}
			return 0;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Joins path and entry names directly, so path must end with a separator. Returns false when
	 * the stream cannot be read, a containment check throws, or any file write fails; a failed
	 * write stops extraction at that entry.
	 */
	public static boolean unZip(InputStream fs, String path) {
		try {
			ZipInputStream inZip = new ZipInputStream(fs);
			ZipEntry zipEntry;
			String szName = "";
			while ((zipEntry = inZip.getNextEntry()) != null) {
				szName = zipEntry.getName();
				if (!isInsideDir(path, path + szName)) {
					inZip.closeEntry();
					continue;
				}
				if (zipEntry.isDirectory()) {
					File folder = new File(path + szName);
					if (!folder.exists()) {
						folder.mkdirs();
					}
				} else {
					// Creates each parent prefix in turn: for "a/b/c.txt" it makes path+"a" at i=1
					// and path+"a/b" at i=3, then indexOf returns -1.
					int i = szName.indexOf('/');
					while (i > 0) {
						File subFile = new File(path+szName.substring(0, i));
						if (!subFile.exists()) {
							subFile.mkdirs();
						}
						i = szName.indexOf('/', i + 1);
					}
					String new_path = new String(path + zipEntry.getName());
					try {
						FileOutputStream fos = new FileOutputStream(new_path);
						byte[] buffer = new byte[BUFFER_SIZE];
						int length;
						while ((length = inZip.read(buffer, 0, buffer.length)) != -1) {
							fos.write(buffer, 0, length);
						}
						fos.close();
					} catch (Exception e) {
						System.out.println("there is a problem");
						return false;
					}
				}
				inZip.closeEntry();
			}
			return true;
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 解压zip文件到指定目录
	 *
	 * @param file 压缩文件
	 * @param descDir 解压后要保存的路径
	 * @return 解压是否成功
	 */
	public static boolean unZip(File file, String descDir) {
		// A missing archive throws RuntimeException instead of returning false. Any exception
		// while extracting returns false and leaves earlier entries on disk; the finally block
		// closes the archive either way.
		long startTime = System.currentTimeMillis();
		
		if (!file.exists()) {
			throw new RuntimeException(file.getPath() + "所指文件不存在");
		}

		ZipFile zf = null;
		try {
			zf = new ZipFile(file);
			for (Enumeration<?> entries = zf.entries(); entries.hasMoreElements();) {
				ZipEntry entry = ((ZipEntry) entries.nextElement());

				System.out.println("解压" + entry.getName());

				if (!isInsideDir(descDir + "/", descDir + "/" + entry.getName())) {
					continue;
				}

				if (entry.isDirectory()) {
					// 如果是文件夹，就创建个文件夹
					String dirPath = descDir + "/" + entry.getName();
					File dir = new File(dirPath);
					dir.mkdirs();
				} else {
					// 如果是文件，就先创建一个文件，然后用io流把内容copy过去
					File targetFile = new File(descDir + "/" + entry.getName());
					// 保证这个文件的父文件夹必须要存在
					if (!targetFile.getParentFile().exists()) {
						targetFile.getParentFile().mkdirs();
					}
					// createNewFile does nothing if the file already exists; the stream below then
					// overwrites it from the start.
					targetFile.createNewFile();
					// 将压缩文件内容写入到这个文件中
					InputStream is = zf.getInputStream(entry);
					FileOutputStream fos = new FileOutputStream(targetFile);
					int len;
					byte[] buf = new byte[BUFFER_SIZE];
					while ((len = is.read(buf)) != -1) {
						fos.write(buf, 0, len);
					}
					// 关流顺序，先打开的后关闭
					fos.close();
					is.close();
				}
			}
			long endTime = System.currentTimeMillis();
			System.out.println("解压完成，耗时：" + (endTime - startTime) + " ms");
		} catch (Exception e) {
			return false;
		} finally {
			if (zf != null) {
				try {
					zf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	/**
	 *  解压zip包到指定目录
	 */
	public static int unzip(String saveFilePath, String zipPath) {
		// Takes the destination first and the archive path second. Returns 0 on success and -1 on
		// any IOException.
		try {
			ZipFile zipFile = new ZipFile(zipPath);
			Enumeration<?> emu = zipFile.entries();
			while(emu.hasMoreElements()){
				ZipEntry entry = (ZipEntry)emu.nextElement();
				// Directory entries are not created here; they and files in missing folders fail
				// on open and end the loop early, giving -1.
				if (!isInsideDir(saveFilePath + "/", saveFilePath + "/" + entry.getName())) {
					continue;
				}
				InputStream is = zipFile.getInputStream(entry);
				File file = new File(saveFilePath + "/" + entry.getName());
				FileOutputStream fos = new FileOutputStream(file);
				int BUFFER = 8192;
				int count;
				byte data[] = new byte[BUFFER];
				while (( count = is.read(data, 0, BUFFER) ) != -1) {
					fos.write(data, 0, count);
				}
				fos.close();
				is.close();
			}
			zipFile.close();
		} catch (IOException e2) {
			return -1;
		}
		return 0;
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links; an empty string stands for
	 * the current directory.
	 */
	private static boolean isInsideDir(String base, String target) throws IOException {
		String b = new File(base.isEmpty() ? "." : base).getCanonicalPath();
		String t = new File(target.isEmpty() ? "." : target).getCanonicalPath();
		// The added separator keeps a sibling such as /x/out2 from matching base /x/out. An entry
		// "../evil" under base /x/out resolves to /x/evil and is rejected.
		String prefix = b.endsWith(File.separator) ? b : b + File.separator;
		return t.equals(b) || t.startsWith(prefix);
	}
}
