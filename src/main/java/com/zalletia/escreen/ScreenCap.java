/*
 * Wraps native screen-capture functions and prepares for them. On first use of the class, the
 * static block runs su to hand the framebuffer device to this app's uid, then loads the native
 * libraries behind the native methods. Both root helpers collect su's standard output as one
 * string and differ only in how the command is passed.
 */
package com.zalletia.escreen;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ScreenCap {
	private static boolean librariesLoaded = false;
	private static final String tag = ScreenCap.class.getName();
	
	static public native byte[] ECloudCapScreen(int rotate, int fd, int bpp);
	static public native void ECloudEScreenDeinit();
	static public native void ECloudCapScreen2File(String filePath);
	
	static private native int EEShareCapGetScrW();
	static private native int EEShareCapGetScrH();
	static private native int ECloudEScreenInit(int dither, int padding1, int padding2);
	/**
	 * Runs the command by passing it as the argument of su -c, in an argument list.
	 * @param command
	 * @return the command's output, or null on failure
	 */
	private static String runSuCommand(String command) {
		try {
			Process p = Runtime.getRuntime().exec(new String[] { "su", "-c", command });
			InputStream stdout = p.getInputStream();
			InputStreamReader reader = new InputStreamReader(stdout);
			BufferedReader in  = new BufferedReader(reader);
			StringBuilder output = new StringBuilder();
			String line = null;
			while ((line = in.readLine()) != null) {
				// Lines are joined with no separator, so multi-line output comes back run
				// together.
				output.append(line);
			}
			// A nonzero exit status is only logged and the output is still returned; null comes
			// back only when starting, reading or waiting throws.
			if (p.waitFor() == 0) {
				Log.i(tag, "shellCmd() done");
			} else {
				Log.i(tag, "shellCmd() process.waitFor");
			}
			in.close();
			reader.close();
			stdout.close();
			return output.toString();
		} catch (IOException e) {
		} catch (InterruptedException e) {
		}
		return null;
	}
	/**
	 * Runs the command by writing it to the standard input of su.
	 * @param command
	 * @return the command's output, or null on failure
	 */
	private static String runSuWithStdin(String command) {
		try {
			// The string splits on whitespace into su and -, so the command goes in on stdin;
			// closing stdin afterwards gives su end of input so it can exit.
			Process p = Runtime.getRuntime().exec("su -\n");
			p.getOutputStream().write(command.getBytes());
			p.getOutputStream().flush();
			p.getOutputStream().close();
			InputStream stdout = p.getInputStream();
			InputStreamReader reader = new InputStreamReader(stdout);
			BufferedReader in  = new BufferedReader(reader);
			StringBuilder output = new StringBuilder();
			String line = null;
			while ((line = in.readLine()) != null) {
				output.append(line);
			}
			if (p.waitFor() == 0) {
				Log.i(tag, "shellCmd() done");
			} else {
				Log.i(tag, "shellCmd() process.waitFor");
			}
			in.close();
			reader.close();
			stdout.close();
			return output.toString();
		} catch (IOException e) {
		} catch (InterruptedException e) {
		}
		return null;
	}
	
    private static void loadNativeLibs() {
        if (!librariesLoaded) {
            // API 15 and below load three libraries, later releases two. The flag is set only
            // after every load returns, so a failing load throws out of here and leaves it false.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                System.loadLibrary("ecodecs");
            	System.loadLibrary("androidcap");
            	System.loadLibrary("escreen");
            } else {
                System.loadLibrary("ecodecs");
                System.loadLibrary("escreenst");
            }
            
            librariesLoaded = true;
        }
    }
    
	public static boolean isHighResolution() {
		// Compares the pixel count with 921600: 1280x720 gives true, while 960x540 (518400) gives
		// false.
		return EEShareCapGetScrW() * EEShareCapGetScrH() >= 1280 * 720;
	}

	public static void initCapture(){
		ECloudEScreenInit(0, 0, 0);
	}
	
	/** Gives the framebuffer to this app's user; the graphics group keeps it, others are shut out. */
	private static final String FB_ACCESS = "chown " + android.os.Process.myUid()
			+ " /dev/graphics/fb0 && chmod 660 /dev/graphics/fb0";

	static {
		// The grant is attempted both through stdin and through -c, and both results are ignored.
		runSuWithStdin(FB_ACCESS);
		runSuCommand(FB_ACCESS);
		loadNativeLibs();
	}
}
