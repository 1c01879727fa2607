package com.dranero.security.network;

/**
 * The backend's addresses. Every request is a POST form to a path under HOST; LOCATIONFILE is the
 * folder that track files are fetched from with GET.
 */
public class HttpUrls {
	/** The backend; the stand-in in stubs/ listens here. */
	public static final String HOST = "http://127.0.0.1:8090/";

	// 账号
	public static final String GETCODEURL = HOST + "user/getcode";
	public static final String REGISTERURL = HOST + "user/register";
	public static final String LOGINURL = HOST + "user/login";
	public static final String FINDPWDURL = HOST + "user/findpwd";
	public static final String MODIFY_PHONE_URL = HOST + "user/setphone";

	// 车辆
	public static final String ADDCAR = HOST + "car/add";
	public static final String EDITCAR = HOST + "car/edit";
	public static final String DELETECAR = HOST + "car/delete";
	public static final String CARCOLORURL = HOST + "car/colors";

	// 车载设备
	public static final String BINDTACH = HOST + "tach/bind";
	public static final String UNBINDTACH = HOST + "tach/unbind";

	// 安防消息
	public static final String SAFEMSG = HOST + "msg/list";
	public static final String DELETE_ANFANG = HOST + "msg/delete";

	// 相册、分享、轨迹
	public static final String DAYALBUMLIST = HOST + "album/day";
	public static final String ALBUMPHOTOS = HOST + "album/photos";
	public static final String PUBLICPHOTO = HOST + "share/publish";
	public static final String LOCATIONFILE = HOST + "files/location/";
}
