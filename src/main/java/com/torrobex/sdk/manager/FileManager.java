/*
 * Builds absolute paths for the SDK's data files and wraps FileTool reads, writes and deletes
 * behind an external-storage check. Each path getter returns null when external storage is
 * unavailable, and DataManager passes those paths to getData when syncing its profile cache. Most
 * paths are formed under SystemTool.getRootPath(), either directly or within its data or assets
 * folders.
 */
package com.torrobex.sdk.manager;

import android.os.Environment;

import com.torrobex.sdk.I2WConfig;
import com.torrobex.sdk.utility.FileTool;
import com.torrobex.sdk.utility.L;
import com.torrobex.sdk.utility.SystemTool;

import java.io.File;

public class FileManager {

	public static final String VALID_CAMPAIGN_FILE_NAME = "campaignData";
	public static final String VALID_MEMBER_INFO_FILE_NAME = "member_info";
	public static final String VALID_UNCLAIMS_FILE_NAME = "unclaims";
	public static final String VALID_UID_FILE_NAME = "uuid";

	public static final String FIRST_AD = "FIRST_AD";
	public static final String ASSETS = "assets";
	public static final String CAMPAIGNS = "campaigns";
	public static final String ASSETS_OK = "ASSETS_OK";
	public static final String SERVER_DIFF_TIME = "SERVER_DIFF_TIME";
	public static final String DATA_FOLDER = "data";
	public static final String FIRST_CAMPAIGN = "FIRST_CAMPAIGN";

	public static final String TAG = "dd";

	private static FileManager mInstance = null;

	/**
	 * Lazily creates the shared instance on first call.
	 */
	public static FileManager getInstance() {
		if (null == mInstance) {
			mInstance = new FileManager();
		}
		return mInstance;
	}

	private FileManager() {
		super();
	}

	/**
	 * The root path is joined without adding a separator, so these paths assume the root already
	 * ends with one.
	 */
	public String getFirstCampaignPath() {
		if (SystemTool.isExternalStorageAvailable()) {
			return SystemTool.getRootPath() + DATA_FOLDER + "/" + FIRST_CAMPAIGN;
		}
		return null;
	}

	/**
	 * Unlike the other paths, this one starts from the external storage directory and ends in
	 * ddad/log/<packageName>/ConnectedServiceInfo.
	 */
	public String getConnectedServiceInfoPath(String packageName) {
		if (SystemTool.isExternalStorageAvailable()) {
			return new StringBuilder().append(Environment.getExternalStorageDirectory()).append("/ddad/").append("log/").append(packageName)
					.append("/ConnectedServiceInfo").toString();
		}
		return null;
	}

	public String getAssetsOKAbsPath() {
		if (SystemTool.isExternalStorageAvailable()) {
			return SystemTool.getRootPath() + ASSETS + "/" + ASSETS_OK;
		}
		return null;
	}

	public String getFirstAdAbsPath() {
		if (SystemTool.isExternalStorageAvailable()) {
			return SystemTool.getRootPath() + DATA_FOLDER + "/" + FIRST_AD;
		}
		return null;
	}

	public String getServerDiffTImeAbsPath() {
		if (SystemTool.isExternalStorageAvailable()) {
			return SystemTool.getRootPath() + DATA_FOLDER + "/" + SERVER_DIFF_TIME;
		}
		return null;
	}

	public String getValidCampaignAbsPath() {
		if (SystemTool.isExternalStorageAvailable()) {
			return SystemTool.getRootPath() + DATA_FOLDER + "/" + VALID_CAMPAIGN_FILE_NAME;
		}
		return null;
	}

	public String getAssetsAbsPath() {
		if (SystemTool.isExternalStorageAvailable()) {
			return SystemTool.getRootPath() + ASSETS;
		}
		return null;
	}

	public String getValidMemberInfoAbsPath() {
		if (SystemTool.isExternalStorageAvailable()) {
			return SystemTool.getRootPath() + DATA_FOLDER + "/" + VALID_MEMBER_INFO_FILE_NAME;
		}
		return null;
	}

	public String getValidUnclaimsAbsPath() {
		if (SystemTool.isExternalStorageAvailable()) {
			return SystemTool.getRootPath() + DATA_FOLDER + "/" + VALID_UNCLAIMS_FILE_NAME;
		}
		return null;
	}

	public String getValidUIDAbsPath() {
		if (SystemTool.isExternalStorageAvailable()) {
			return SystemTool.getRootPath() + DATA_FOLDER + "/" + VALID_UID_FILE_NAME;
		}
		return null;
	}

	/**
	 * Same file name as getValidUIDAbsPath, but directly under the root rather than the data
	 * folder.
	 */
	public String getValidOLDUIDAbsPath() {
		if (SystemTool.isExternalStorageAvailable()) {
			return SystemTool.getRootPath() + VALID_UID_FILE_NAME;
		}
		return null;
	}

	/**
	 * Returns false without writing when storage is unavailable; otherwise it returns
	 * FileTool.write's result.
	 */
	public boolean saveData(String absFilename, String content) {

		if (!SystemTool.isExternalStorageAvailable()) {
			if (I2WConfig.DEBUG_MODE)
				L.w("[" + absFilename + "]" +"ExternalStorage not available");
			return false;
		}

		return FileTool.write(absFilename, content);
	}

	public String getData(String absFilename) {

		// Returns null only when storage is neither available nor read-only, so read-only media
		// can still be read.
		if (!SystemTool.isExternalStorageAvailable() && !SystemTool.isExternalStorageReadOnly()) {
			if (I2WConfig.DEBUG_MODE)
				L.w("[" + absFilename + "]" + "ExternalStorage not available");
			return null;
		}

		return FileTool.getContent(absFilename);
	}

	/**
	 * Returns false without deleting when storage is unavailable.
	 */
	public boolean remove(String absFilename) {

		if (!SystemTool.isExternalStorageAvailable()) {
			if (I2WConfig.DEBUG_MODE)
				L.w("[" + absFilename + "]" + "ExternalStorage not available to remove");
			return false;
		}

		return FileTool.deleteFile(new File(absFilename));
	}
}
