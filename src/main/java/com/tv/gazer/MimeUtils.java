package com.tv.gazer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * MIME types by file extension, from a table of its own (the platform's map may be empty).
 */
public class MimeUtils {
	private static final Map<String, String> TYPES = new HashMap<String, String>();

	static {
		add("audio/mpeg", "mp3");
		add("audio/x-wav", "wav");
		add("audio/ogg", "ogg");
		add("audio/mp4", "m4a");
		add("audio/aac", "aac");
		add("audio/flac", "flac");
		add("audio/x-ms-wma", "wma");
		add("audio/amr", "amr");
		add("audio/midi", "mid", "midi");
		add("audio/ape", "ape");
		add("video/mp4", "mp4", "m4v");
		add("video/3gpp", "3gp");
		add("video/x-matroska", "mkv");
		add("video/x-msvideo", "avi");
		add("video/quicktime", "mov");
		add("video/x-ms-wmv", "wmv");
		add("video/x-flv", "flv");
		add("video/vnd.rn-realvideo", "rm", "rmvb");
		add("video/mp2t", "ts");
		add("video/mpeg", "mpg", "mpeg");
		add("video/webm", "webm");
		add("image/jpeg", "jpg", "jpeg");
		add("image/png", "png");
		add("image/gif", "gif");
		add("image/bmp", "bmp");
		add("image/webp", "webp");
		add("text/plain", "txt", "c", "cpp", "cs");
		add("text/html", "htm", "html");
		add("application/pdf", "pdf");
		add("application/epub+zip", "epub");
		add("application/zip", "zip");
		add("application/x-rar-compressed", "rar");
		add("application/msword", "doc");
		add("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
		add("application/vnd.ms-powerpoint", "ppt");
		add("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx");
		add("application/vnd.ms-excel", "xls");
		add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
		add("application/vnd.android.package-archive", "apk");
	}

	private static void add(String type, String... extensions) {
		for (String extension : extensions) {
			TYPES.put(extension, type);
		}
	}

	/**
	 * The type of a file name or path by its extension, in any letter case;
	 * "application/octet-stream" when unknown, never null.
	 */
	public static String getMimeType(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		String type = TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH));
		return type != null ? type : "application/octet-stream";
	}
}
