package pl.wm.snapclub.libs.image_selector.utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

	/**
	 * 用户指定时间戳与格式,获取特定时间格式
	 * @param time 时间戳
	 * @param pattern 格式
	 * @return
	 */
	public static String timeFormat(final long time , final String pattern){
		// Builds a new formatter on each call, so no formatter is shared between threads; the
		// default time zone applies.
		return new SimpleDateFormat(pattern,Locale.CHINA).format(new Date(time));
	}

	/**
	 * 根据时间戳，得到相机拍的照的格式化时间<br/>
	 * 如：2015-09-09
	 *
	 * @param time
	 * @return
	 */
	public static String formatPhotoDate(long time) {
		return timeFormat(time , "yyyy-MM-dd");
	}

	/**
	 * 根据照片原路径，得到相机拍的照的格式化时间<br/>
	 * 如：2015-09-09
	 * 
	 * @param path
	 * @return
	 */
	public static String formatPhotoDate(String path) {
		File file = new File(path);
		if (file.exists()) {
			long time = file.lastModified();
			return formatPhotoDate(time);
		}
		// A missing file yields this fixed date string rather than null.
		return "1970-01-01";
	}

}
