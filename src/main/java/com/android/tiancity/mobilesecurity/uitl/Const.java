/*
 * Holds the app's shared constants: key names, six-digit code strings, result numbers, screen and
 * tab indexes, separators and three server addresses. The only code that runs here is the three
 * System.getProperty reads, done once when the class is first loaded. JsonObject compares the
 * parsed Success value with TC_100 and tags news items with TC_700011 or TC_700012, so changing
 * those values changes what the parsers accept and produce.
 */
package com.android.tiancity.mobilesecurity.uitl;

public class Const {
	
	/**
	 * Plain int indexes 0 to 2, one per screen named in the trailing comment; they must stay
	 * distinct to tell the screens apart.
	 */
	public static final int TC_LAST_ACTIVITY_0 = 0;//PasswordSecurityActivity
	public static final int TC_LAST_ACTIVITY_1 = 1;//DimensionalCodeActivity
	public static final int TC_LAST_ACTIVITY_2 = 2;//KeyLoginActivity
	
	/**
	 * Key names are exact, case-sensitive strings, so data written under one of these keys can
	 * only be found again by the same text.
	 */
	public static final String TC_Context = "Context";
	public static final String TC_FIRST_ACTIVITY = "First";
	public static final String TC_LAST_ACTIVITY = "LastActivity";
	public static final String TC_TOP_ACTIVITY = "TopActivity";
	public static final String TC_CURRENT_USER = "CurrentUser";
	public static final String TC_PASSWORD = "Password";
	public static final String TC_IS_SAFE_PHONE = "IsSafePhone";
	public static final String TC_CURRENT_USER_TOKEN = "CurrentUserToken";
	
	/**
	 * Code, Name and Desc have the same text as the keys getLoginLoad writes for each game, and
	 * City matches the key getCity writes, so these constants can read those maps.
	 */
	public static final String TC_GAMES = "Games";
	public static final String TC_CODE = "Code";
	public static final String TC_NAME = "Name";
	public static final String TC_DESC = "Desc";	
	public static final String TC_CITY = "City";
	
	/**
	 * Codes are kept as six-digit strings, not ints, and their first digit runs from 1 to 7 by
	 * group; no two code strings in this class share a value.
	 */
	public static final String TC_BILLING_CONSUME_LOCK = "600011";
	public static final String TC_BILLING_CONSUME_LOAD = "600010";
	
	
	public static final String TC_MEMBER_LOGIN = "200010";//卡号登录
	public static final String TC_MEMBER_AREA = "200011";//地区游戏
	public static final String TC_MEMBER_CHANGE_PASSWORD = "200012";	
	public static final String TC_MEMBER_ACCOUNT_LOCK = "200013";
	public static final String TC_MEMBER_ACCOUNT_LOAD = "200014";
	
	public static final String TC_MEMBER_QRCODE_LOGIN = "200015";//二维码登录
	public static final String TC_MEMBER_QUICK_LOGIN = "200016";//一键登录游戏
	
	public static final String TC_MEMBER_GAME_LOAD = "200017";
	public static final String TC_MEMBER_GAME_LOCK = "200018";
	
	public static final String TC_MH_RESET_USERLOG = "200021";//梦幻复位
		
	public static final String TC_SECURITY_PHONE_BIND = "300010";//手机绑定
	public static final String TC_SECURITY_APP_BIND = "300011";//APP绑定
	public static final String TC_INIT_APP = "100010";
	public static final String TC_EDIT_ACTIVATION_CODE = "100011";//发送激活码
	public static final String TC_SECURITY_APP_BIND_RE_SEND = "300012";
	public static final String TC_SECURITY_APP_UNBIND = "300014";
	public static final String TC_SECURITY_APP_UNBIND_MSG = "300013";//解绑定信息
	public static final String TC_SECURITY_LOGIN_PROTECT_LOCK = "300017";
	public static final String TC_SECURITY_LOGIN_PROTECT_LOAD = "300015";//登陆保护信息
	public static final String TC_CHECK_DATETIME = "400010";
	
		
	public static final String TC_MESSAGE_NEWS_LOAD = "500010";//新闻加载
	public static final String TC_MESSAGE_SAFE_LOAD = "500011";
	public static final String TC_MESSAGE_SAFE_STATUS_LOAD = "500012";
	public static final String TC_MESSAGE_SAFE_STATUS_SETTING = "500013";
		
	//start. 新闻菜单 -------------------------------------------------------------
	public static final String TC_NEWS_STATUS = "Status";
	public static final String TC_NEWS_TYPE = "Type";
	public static final String TC_NEWS_MENU_ALL = "AllNews";
	public static final String TC_NEWS_MENU_LOGIN = "LoginNews";
	public static final String TC_NEWS_MENU_SECURITY = "SecurityNews";
	public static final String TC_NEWS_MENU_DYNAMIC = "DynamicNews";
	public static final String TC_NEWS_MENU_SYSTEM = "SystemNews";
	
	public static final String TC_NEWS_MENU_TYPE = "NewsType";
	public static final String TC_NEWS_MENU_TEXT = "NewsText";
	//end. 新闻菜单 -------------------------------------------------------------
	
	
	//start. 新闻项 -------------------------------------------------------------
	public static final String TC_NEWS_MESSAGE = "Message";
	public static final String TC_NEWS_NO = "No";
	public static final String TC_NEWS_TITLE = "Title";
	public static final String TC_NEWS_PIC = "Pic";
	public static final String TC_NEWS_URL = "Url";
	public static final String TC_NEWS_DATE = "Date";
	/**
	 * TC_NEWS_CODE and TC_CODE are both Code, TC_NEWS_TYPE and TC_TYPE are both Type, and
	 * TC_NEWS_DATE and TC_DATE are both Date, so either constant of a pair reads the same entry.
	 */
	public static final String TC_NEWS_CODE = "Code";
	
	public static final String TC_PUSH_MESSAGE = "PushMessage";
	public static final String TC_PROMPT_ACTIVITY = "Prompt";
	public static final String TC_SWITCH_ACTIVITY = "Swtich";
	
	public final static String TC_LOCKSTATUS = "LockStatus";
	public final static String TC_LOAD_PWD = "LoadPwd";
	
	final public static String TC_PASSWORD_COUNT = "PasswordCount";
	final public static String TC_PASSWORD_SECOND = "PasswordSecond";
	final public static String TC_PASSWORD_MINUTE = "PasswordMinute";
	
	final public static String TC_NOTIFICATION = "Notification";
	public static final String TC_BAI_DU_USER_ID = "BaiDuUserID";
	public static final String TC_BAI_DU_CHANNEL_ID = "BaiDuChannelID";
	public static final String TC_BAI_DU_APK_ID = "BaiDuAppId";
	public static final String TC_COUNT_NEWS = "CountNews";
	public static final String TC_MAX_NEWS = "MaxNews";
	public static final String TC_MIN_NEWS = "MinNews";
	
	public final static String TC_HELP_HTML = "HelpHtml";
	public static final String TC_HELP_HTML_TITLE = "HelpHtmlTitle";
	
	public static final String TC_HINT = "Hint";
	public static final String TC_SET = "Set";
	public static final String TC_SHOW = "Show";
	public static final String TC_TEXT = "Text";
	
	//start. 安全设置项 -------------------------------------------------------------
	public static final String TC_SHIELD_LOGIN_TYPE = "ShieldLoginType";
	public static final String TC_SHIELD_NIGHTTIIME_TYPE = "ShieldNighttimeType";
	public static final String TC_SHIELD_SECURITY_TYPE = "ShieldSecurityType";
	public static final String TC_SHIELD_LOGIN_KEY_TYPE = "ShieldLoginKeyType";
	public static final String TC_LOGIN_PROTECT_TYPE = "LoginProtectType";	
	public static final String TC_CONSUME_LOCK_TYPE = "ConsumeLockType";
	
	public static final String TC_USER_LOCK_TYPE = "UserLockType";
	//end. 安全设置项 -------------------------------------------------------------
	
	public static final String TC_TAB_LAST_ACTIVITY = "TabLastActivity";
	
	/**
	 * Tab indexes run from 0 to 3, one more than the TC_LAST_ACTIVITY set.
	 */
	public static final int TC_TAB_LAST_ACTIVITY_0 = 0;
	public static final int TC_TAB_LAST_ACTIVITY_1 = 1;
	public static final int TC_TAB_LAST_ACTIVITY_2 = 2;
	public static final int TC_TAB_LAST_ACTIVITY_3 = 3;
	
	public final static String TC_SCREEN = "TcScreen";
	
	
	
	/**
	 * JsonObject reads its result-specific fields only when Success equals TC_100; for any other
	 * value, such as 200, 201 or 204, the map parsers keep only ReturnString.
	 */
	public final static int TC_100 = 100;//访问接口成功
	public final static int TC_200 = 200;//绑定成功
	public final static int TC_201 = 201;//绑定失败
	public final static int TC_204 = 204;//接口解析出错
	
	/**
	 * TC_300017 is the int form of the string TC_SECURITY_LOGIN_PROTECT_LOCK; an int never equals
	 * a String, so comparing the two needs a parse or String.valueOf.
	 */
	public final static int TC_300017 = 300017;
	public final static String TC_APP_OPINION = "100014";// 提交APP反馈意见
	
	// 新闻--------------------
	public final static String TC_700010 = "700010";// 欢迎页面
	public final static String TC_700011 = "700011";// 公共新闻
	public final static String TC_700012 = "700012";// 私有新闻
	
	public final static String ACTION_SHOW_MESSAGE = "bccsclient.action.SHOW_MESSAGE";
	public final static String ACTION_RESPONSE = "bccsclient.action.RESPONSE";
	
	public static final String ACTION_LOGIN = "com.baidu.pushdemo.action.LOGIN";
	public static final String ACTION_MESSAGE = "com.baiud.pushdemo.action.MESSAGE";
	public static final String EXTRA_ACCESS_TOKEN = "access_token";
	public static final String EXTRA_MESSAGE = "message";
	public static final String RESPONSE_ERRCODE = "errcode";
	public static final String RESPONSE_METHOD = "method";
	public static final String RESPONSE_CONTENT = "content";
	public static final String DATE_FROMAT = "yyyy-MM-dd HH:mm";
	
	/**
	 * These share their values 1 to 3 with the screen and tab indexes, so only the constant used
	 * tells them apart.
	 */
	public static final int TC_WEB_LOGIN = 1;//用户登录
	public static final int TC_WEB_CONSUME = 2;
	public static final int TC_GAME_LOGIN = 3;
	
	public static final String TC_APK_TYPE = "Android_";
	// The back-end, its news pages and the update file are settings (Java system properties), so a
	// run can point the app at another server.
	public static final String TC_URL = System.getProperty("tc.url", "https://app.example/");
	public static final String TC_KY = "ky";
	public static final String TC_CARD = "Card";
	public static final String TC_CD = "cd";
	public static final String TC_PM = "pm";
	public static final String TC_TYPE = "Type";
	public static final String TC_TITLE = "Title";
	public static final String TC_PHONE = "Phone";
	public static final String TC_PERCENTAGE = "%";
	
	/**
	 * AppKey, Token, UserToken and UserNo have the same text as the keys getTokenInfo and
	 * getIsSafePhone put into their result maps.
	 */
	public static final String TC_APP_KEY = "AppKey";
	public static final String TC_APPNO = "AppNo";
	public static final String TC_USERTOKEN = "UserToken";	
	
	/**
	 * Single-character separators, written out as in a query string of the form
	 * ?key=value&key=value.
	 */
	public final static String TC_EQUAL = "=";
	public final static String TC_AND = "&";
	public final static String TC_QUESTION = "?";
	public final static String TC_COMMA = ",";
	
	public static final String TC_PARAM = "Param";
	/**
	 * Like TC_URL and UPDATEVERSIONXMLPATH, this is static final and read once when the class
	 * loads, so setting the property after that has no effect on the value.
	 */
	public static final String TC_NEWS_URL_CONTENT = System.getProperty("tc.news.url", "http://app.example/MessageNews/news/");
	public final static int TC_TIMEOUT = 5000;// 连接超时/毫秒
	
	/**
	 * This is a regular expression, not a literal: the escaped pipe matches the | character, so
	 * String.split with it turns a||b into a, an empty string and b. A value of || gives an empty
	 * array, because split drops trailing empty strings.
	 */
	public static final String TC_DELIMITER = "\\|";
	
	public static final String TC_MOBIL_GET_BINDS = "100012";// 获取绑定用户列表
	public static final String TC_MOBIL_SET_SESSION = "100013";// 保留技术支持会话
	public static final String TC_USERNO = "UserNo";
	public static final String TC_USERS = "Users";
	public static final String TC_USER_ID = "UserID";
	
	public static final String TC_SEND_FGT_MSG = "100015";
	public static final String TC_CHECK_FGT_MSG = "100016";
	public static final String TC_FEEDBACK_CLASS = "Class";
	public static final String TC_FEEDBACK_CLASS_CHECK = "ClassCheck";
	/**
	 * Success and ReturnString have the same text as the two keys every map parser in JsonObject
	 * fills on failure.
	 */
	public static final String TC_SUCCESS = "Success";
	public static final String UPDATEVERSIONXMLPATH = System.getProperty("tc.update.url", "http://update.example/server/mobilesecurity/version.xml");
	public static final String TC_RETURN_STRING = "ReturnString";
	
	public static final String TC_KEY = "Key";
	public static final String TC_DATE = "Date";
	public static final String TC_NEWS_SORT = "Sort";

	public final static String TC_OSVERSION = "OsVersion";
	public static final String TC_TOKEN_DEVICE = "Token";
	
}
