/*
 * Saves and reads a user name and password as key/value properties in a file inside the
 * application's private files area.
 */
package com.talromex.mway.mobilepartner.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * setting保存类
 * */
public class CMCCConfigurationBean {
	private Context context;
	private final static String CONFIGURATION_FILE = "cmcc_login_config.cfg";
	
	/**
	* 创建文件
	* @return
	*/
	public boolean setConfig(File fileDir) {
		// Creates an empty file only. It is the same file the other methods use only when fileDir
		// is the context's files directory. Errors are printed, and the result is whether the file
		// exists.
		File setFile = new File(fileDir.getPath() + "/" + CONFIGURATION_FILE);
		try {
			if (!setFile.exists()) {
				setFile.createNewFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return setFile.exists();
	}

	public CMCCConfigurationBean(Context context) {
		this.context = context;
	}
	/**
	 * 保存用户名字
	 * 
	 * @param USERNAME
	 * @return
	 */
	public boolean saveCMCC_USERNAME(String USERNAME) {
		Properties ppt = new Properties();
		ppt.put("CMCC_USERNAME", USERNAME);
		boolean succee = false;
		try (FileOutputStream fos = context.openFileOutput(CONFIGURATION_FILE,
					Context.MODE_APPEND)) {
			ppt.store(fos, "");
			succee = true;
		} catch (Exception e) {
			Log.e("saveRegisterException", e.toString());
		}
		return succee;
	}
	/**
	 * 获取用户名
	 * @return
	 */
	public String getCMCC_USERNAME(){
		Properties ppt = new Properties();
		String register = "";
		try (FileInputStream fis = context.openFileInput(CONFIGURATION_FILE)) {
			ppt.load(fis);
			// A missing file or key ends in an exception that is swallowed, so the result is then
			// the empty string.
			register = ppt.getProperty("CMCC_USERNAME").toString();
		} catch (Exception e) {
		}
		return register;
	}
	/**
	 * 保存用户密码
	 * 
	 * @param CMCC_PWD
	 * @return
	 */
	public boolean saveCMCC_PWD(String CMCC_PWD) {
		Properties ppt = new Properties();
		ppt.put("CMCC_PWD", CMCC_PWD);
		boolean succee = false;
		try (FileOutputStream fos = context.openFileOutput(CONFIGURATION_FILE,
					Context.MODE_APPEND)) {
			ppt.store(fos, "");
			succee = true;
		} catch (Exception e) {
			Log.e("saveRegisterException", e.toString());
		}
		return succee;
	}
	/**
	 * 获取用户密码
	 * @return
	 */
	public String getCMCC_PWD(){
		Properties ppt = new Properties();
		String register = "";
		try (FileInputStream fis = context.openFileInput(CONFIGURATION_FILE)) {
			ppt.load(fis);
			register = ppt.getProperty("CMCC_PWD").toString();
		} catch (Exception e) {
		}
		return register;
	}
	

}
