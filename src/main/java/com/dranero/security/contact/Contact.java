/*
 * Gathers app-wide constants: request codes for activity results, keys for SharedPreferences
 * entries, a list of car colours, and a few mutable static fields that any class can read and
 * change. A constant means something only where it is passed and compared, so a value here must
 * match both the side that stores or sends it and the side that checks it.
 */
package com.dranero.security.contact;

public class Contact {
	/**
	 * These mutable statics are shared by the whole process and are not persisted, so they keep
	 * their values only while the process lives. tempCar and SELECTCAR start as null, like
	 * GROUPID.
	 */
	public static String tempCar;
	public static String SELECTCAR;
	public static String GROUPID = null;
   public static String UUID = "uuid";
	// 添加车的请求码
	public static final int ADDCAR = 10001;
	/**
	 * The request codes 10001 to 10009 are all distinct, so a result handler can switch on them. A
	 * new code must avoid every existing value.
	 */
	public static final int ADDCAR_BRAND = 10009;

	// 添加车主修改颜色的请求码
	public static final int ADD_COLOR_RESULT = 10002;

	// 从个人中心返回登录页面的标志
	public static final int PERSONAL_CENTER = 10003;
	public static final int PHONE_SET_OK = 10004;
	public static final int MAIL_SET_OK = 10005;
	public static final int PERSONAL_ALTER = 10006;
	public static final int SET_SEX = 10007;
	public static final int PERSONAL_SEX = 10008;

	// 调用相册标志
	public static final int SELECT_PICTURE = 1118481;

	
	// SharedPreferences标签
	public static final String USER = "user";
	public static final String USERID = "userid";
	public static final String CARFILE = "filename";
	/**
	 * AnFangFragment also spells out "user", "selectcarid" and "tachid" as literals. Changing
	 * USER, SELECTCARID or TACHID here would leave that fragment reading the old keys.
	 */
	public static final String SELECTCARID = "selectcarid";
	public static final String USERNAME = "username";
	public static final String CAR = "car";
	public static final String USERPWD = "userPwd";
	public static final String USERPHONE = "userPhone";
	public static final String USEREMAIL = "userEmail";
	public static final String USERWEIXIN = "userWeixin";
	public static final String USERSEX = "userSex";
	public static final String USEROLD = "userOld";
	public static final String USERCREATETIME = "userCreateTime";
	public static final String USERHUANXIN = "userHuanXin";
	public static final String TACHHUANXIN = "tachhuanxin";

	public static final String USERHEADIMG = "userHeadImg";
	public static final String FLOWSTARTDAY = "flowstartday";
	public static final String FLOWWARNVALUE = "flowwarn";

	public static final String USERSIGN = "userSign";
	public static final String ISFIRST = "isfirst";

	public static final String CARID = "carid";
	public static final String TACHID = "tachid";
	public static final String TACHPWD = "tachpwd";
	public static final String PUBLIC = "mypublic";

	public static final String CARNUM = "carnum";
	public static final String CARYEAR = "caryear";
	public static final String CARCOLOR = "carcolor";
	public static final String CARCERT = "carcert";
	public static final String CARENGNUM = "carengnum";
	public static final String CARTYPE = "cartype";
	public static final String CARNAME = "carname";
	public static final String CARAVATOR = "caravator";
	public static final String CARVOLUME = "carvolum";
	public static final String REMAINFLOW = "remainflow";
	public static final String ALLFLOW = "allflow";
	public static final String USEDFLOW = "usedflow";

	public static final String FLOW = "flow";

	// 车颜色的数据
	public static final String[] COLOR = { "白色", "黑色", "银灰色", "红色", "粉红色",
			"橙色", "黄色", "绿色", "蓝色", "紫色" };
	
	public static final String NETWORKTYPE = "networktype";
	
	/**
	 * These keys are not final, so any code can reassign them, and every later reader then uses
	 * the new key.
	 */
	public static String ANFSTOP="anfstop";
	public static String ANFSHAKE="anfangshake";
	public static String ANFBRAKE="anfbrake";
	public static String ANFTMP="anftmp";
	
	/**
	 * Starts at 0 and can be changed from anywhere in the process.
	 */
	public static int ConversationMode=0;
	
}
