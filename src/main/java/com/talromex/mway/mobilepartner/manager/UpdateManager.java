/*
 * Asks a server whether a newer app version exists. checkUpdate sends a GET with the app name, the
 * installed versionName and a fixed system string, then parses the XML reply with UpdateHandler.
 * It keeps the parsed Version only if its version string compares greater than the installed one.
 * The result lives in a static field that getNewVersion reads and initVersion clears, so
 * getNewVersion returns null until a checkUpdate finds a newer version.
 */
package com.talromex.mway.mobilepartner.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.talromex.mway.mobilepartner.MainApplication;
import com.talromex.mway.mobilepartner.model.Version;
import com.talromex.mway.mobilepartner.parser.UpdateHandler;
import com.talromex.mway.mobilepartner.utils.LogHelper;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class UpdateManager {
	private static Version newVersion;
	public static final String UPDATE_URL = "http://203.0.113.10:9080/mwayadmin/appUpdate";
	/**
	 * System property that, when set, replaces UPDATE_URL; runs and tests set it to the local
	 * stand-in.
	 */
	public static final String UPDATE_URL_PROPERTY = "mobilepartner.update.url";

	public static void checkUpdate() {
		// Cleared first, so any failure below leaves no stale result from an earlier check.
		newVersion = null;
		HttpClientManager httpClientManager = new HttpClientManager();
		String nowVersion = getNowVersionName();
		StringBuffer sb = new StringBuffer();
		// The query is appended to this base. URLEncoder turns spaces into "+", so phoneSys is
		// sent as "android+2.1".
		sb.append(System.getProperty(UPDATE_URL_PROPERTY, UPDATE_URL));
		sb.append("?");
		sb.append("appName=iGT");
		// If encoding throws, the parameter is sent empty.
		String fv = "";
		try {
			fv = URLEncoder.encode(nowVersion, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		String ps = "";
		try {
			ps = URLEncoder.encode("android 2.1", "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		sb.append("&fileVersion=" + fv);
		sb.append("&phoneSys=" + ps);
		LogHelper.trace("update url=" + sb.toString());
		byte[] respBytes = httpClientManager.httpGet(sb.toString());
		if (respBytes != null) {
			// The bytes are decoded with the platform default charset.
			String content = new String(respBytes);
			LogHelper.trace("now=" + nowVersion + ",content=" + content);
			try {
				UpdateHandler handler = new UpdateHandler();
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				XMLReader xr = spf.newSAXParser().getXMLReader();
				// Do not resolve external entities; ignored where unsupported
				try {
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception ignored) {
				}
				xr.setContentHandler(handler);
				InputSource inputSource = new InputSource(new StringReader(
						content));
				xr.parse(inputSource);

				newVersion = (Version) handler.getResult();
				// A reply that parses to no Version, or to one that is not newer, leaves
				// newVersion null.
				if (newVersion != null
						&& (compareVersions(newVersion.getVersion(), nowVersion) > 0)) {
					newVersion.isForceUpdate();
				} else {
					newVersion = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				newVersion = null;
			}
		} else {
			LogHelper.trace("queryResult error");
		}

	}

	public static Version getNewVersion() {
		return newVersion;
	}

	public static String getNowVersionName() {
		Context context = MainApplication.getContext();

		PackageManager packageManager = context.getPackageManager();
		PackageInfo packInfo;
		try {
			packInfo = packageManager.getPackageInfo(context.getPackageName(),
					0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
		return packInfo.versionName;
	}

	public static void initVersion() {
		newVersion = null;
	}

	/**
	 * Compares dot-separated parts numerically from the left and pads the shorter string with "0":
	 * "1.10" vs "1.9" is positive, and "2.0" vs "2" is 0. A part that is not a whole number is
	 * compared as a string instead, so "1.2a" vs "1.2b" is negative.
	 */
	private static int compareVersions(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			String sa = i < pa.length ? pa[i].trim() : "0";
			String sb = i < pb.length ? pb[i].trim() : "0";
			int c;
			try {
				c = Long.valueOf(sa).compareTo(Long.valueOf(sb));
			} catch (NumberFormatException e) {
				c = sa.compareTo(sb);
			}
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	public static void showNewVersionDlg(final Context context) {
	}
}
