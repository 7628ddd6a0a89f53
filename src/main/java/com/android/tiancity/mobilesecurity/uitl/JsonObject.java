/*
 * Turns server reply strings in JSON into maps, lists of maps or a ResCommon. Each parser first
 * reads the integer Success field (Status for the two news lists) and reads the result-specific
 * fields only when it equals Const.TC_100 (or 1). On any other value, the map parsers keep only
 * Success and ReturnString and the list parsers return an empty list. An empty reply gives an
 * empty map or list, except in getResCommon, which returns null, and a JSONException gives null,
 * so callers have three outcomes to handle. Only getResCommon first passes the reply and a key
 * through Utils.decryption.
 */
package com.android.tiancity.mobilesecurity.uitl;

import android.text.TextUtils;

import com.android.tiancity.mobilesecurity.bean.ResCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonObject {

	// 获取令牌信息
	/**
	 * @param result
	 *            {"Success":100,"AppKey":"","Token":"","Date":""}
	 * @return Map
	 */
	public static Map<String, Object> getTokenInfo(String result) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			int flag;
			// An empty reply skips parsing and returns an empty map, not null, so the caller finds
			// no Success key at all.
			if (!"".equals(result)) {
				JSONObject jsonObject = new JSONObject(result);
				// Calling toString before Integer.valueOf accepts Success sent either as a number
				// or as a quoted string, so 100 and "100" both give 100. A non-numeric value
				// throws NumberFormatException, which the JSONException catch does not handle.
				flag = Integer.valueOf(jsonObject.get("Success").toString());
				map.put("Success", flag);
				if (Const.TC_100 == flag) {
					map.put("AppKey", String.valueOf(jsonObject.get("AppKey")));
					map.put("Token", String.valueOf(jsonObject.get("Token")));
					map.put("Date", String.valueOf(jsonObject.get("Date")));
				} else {
					map.put("ReturnString", String.valueOf(jsonObject
							.get("ReturnString")));
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return map;
	}

	// 判断账户是否验证手机
	/**
	 * @param result
	 *            {"Success":102,"IsSafePhone":"||","UserToken":"0","UserNo":0}
	 * @return Map
	 */
	public static Map<String, Object> getIsSafePhone(String result) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			int flag;
			if (!"".equals(result)) {
				JSONObject jsonObject = new JSONObject(result);
				flag = Integer.valueOf(jsonObject.get("Success").toString());
				map.put("Success", flag);
				if (Const.TC_100 == flag) {
					map.put("IsSafePhone", String.valueOf(jsonObject
							.get("IsSafePhone")));
					map.put("UserToken", String.valueOf(jsonObject
							.get("UserToken")));
					map.put("UserNo", String.valueOf(jsonObject.get("UserNo")));
					map.put("LockStatus", String.valueOf(jsonObject
							.get("LockStatus")));
					map.put("Date", String.valueOf(jsonObject.get("Date")));
				} else {
					map.put("ReturnString", String.valueOf(jsonObject
							.get("ReturnString")));
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return map;
	}

	// 登录
	/**
	 * @param result
	 *            {"Success":200,"Sort":"5","City":"台北市","Date":"2010/04/02 19:42:46","ReturnString":""}
	 * @return Map
	 */
	public static Map<String, Object> getCity(String result) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			int flag;
			if (!"".equals(result)) {
				JSONObject jsonObject = new JSONObject(result);
				flag = Integer.valueOf(jsonObject.get("Success").toString());
				map.put("Success", flag);
				if (Const.TC_100 == flag) {
					map.put("City", String.valueOf(jsonObject.get("City")));
					map.put("Date", String.valueOf(jsonObject.get("Date")));
					map.put("ReturnString", String.valueOf(jsonObject
							.get("ReturnString")));
				} else {
					map.put("ReturnString", String.valueOf(jsonObject
							.get("ReturnString")));
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return map;
	}

	/**
	 * 解析数据
	 * 
	 * @param result
	 * @return
	 */
	public static Map<String, Object> getUserLoad(String result) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			int flag;
			if (!"".equals(result)) {
				JSONObject jsonObject = new JSONObject(result);
				flag = Integer.valueOf(jsonObject.get("Success").toString());
				map.put("Success", flag);
				if (Const.TC_100 == flag) {
					map.put("Type", String.valueOf(jsonObject.get("Type")));
					map.put("Date", String.valueOf(jsonObject.get("Date")));
					map.put("ReturnString", String.valueOf(jsonObject
							.get("ReturnString")));
				} else {
					map.put("ReturnString", String.valueOf(jsonObject
							.get("ReturnString")));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return map;
	}

	/**
	 * 卡号登录
	 * 
	 * @param result
	 *            {"Success":100,"Games":[{"Code":0,"Name":"","Desc":"","Type":0}]}
	 * @return
	 */
	public static List<HashMap<String, String>> getLoginLoad(String result) {
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		try {
			int flag;
			if (!"".equals(result)) {
				JSONObject jsonObject = new JSONObject(result);
				flag = Integer.valueOf(jsonObject.get("Success").toString());
				if (Const.TC_100 == flag) {
					// getJSONArray throws JSONException when Games is absent or not an array, and
					// the call then returns null.
					String str = jsonObject.getJSONArray("Games").toString();
					if (str != null) {
						JSONArray jsonArray = new JSONArray(str);
						for (int i = 0; i < jsonArray.length(); i++) {
							// Each element is read as text and parsed again, so every element must
							// be a JSON object; a bare number would throw and the whole list would
							// be lost as null.
							JSONObject jsonObj = new JSONObject(jsonArray
									.getString(i));
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("Code", String
									.valueOf(jsonObj.get("Code")));
							map.put("Name", String
									.valueOf(jsonObj.get("Name")));
							map.put("Desc", String
									.valueOf(jsonObj.get("Desc")));
							map.put("Type", String
									.valueOf(jsonObj.get("Type")));
							list.add(map);
						}

					}
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return list;
	}

	/**
	 * 地区登录
	 * 
	 * @param result
	 *            {"Success":100,"Games":[{"Code":0,"Name":"","Type":0}]}
	 * @return
	 */
	public static List<HashMap<String, String>> getGameLock(String result) {
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		try {
			int flag;
			if (!"".equals(result)) {
				JSONObject jsonObject = new JSONObject(result);
				flag = Integer.valueOf(jsonObject.get("Success").toString());
				if (Const.TC_100 == flag) {
					String str = jsonObject.getJSONArray("Games").toString();
					if (str != null) {
						JSONArray jsonArray = new JSONArray(str);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObj = new JSONObject(jsonArray
									.getString(i));
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("Code", String
									.valueOf(jsonObj.get("Code")));
							map.put("Name", String
									.valueOf(jsonObj.get("Name")));
							map.put("Type", String
									.valueOf(jsonObj.get("Type")));
							list.add(map);
						}

					}
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return list;
	}

	/**
	 * 获取手机绑定信息
	 * 
	 * @param result
	 *            {"Success":200,"Type":"0","Code":"","Date":"",}
	 * @return Map
	 */
	public static Map<String, Object> getBandSuccess(String result) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			int flag;
			if (!"".equals(result)) {
				JSONObject jsonObject = new JSONObject(result);
				flag = Integer.valueOf(jsonObject.get("Success").toString());
				map.put("Success", flag);
				if (Const.TC_100 == flag) {
					map.put("Type", String.valueOf(jsonObject.get("Type")));
					map.put("Code", String.valueOf(jsonObject.get("Code")));
					map.put("Date", String.valueOf(jsonObject.get("Date")));
				} else {
					map.put("ReturnString", String.valueOf(jsonObject
							.get("ReturnString")));
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return map;
	}

	/**
	 * 获取绑定用户信息
	 * 
	 * @param result
	 *            {"Success":100,"Users":[{"UserID":0,"State":0,"UserNo":""}],
	 *            "Date":"","ReturnString":""}
	 * @return List<HashMap<String, String>>
	 */
	public static List<HashMap<String, String>> getBindUser(String result) {
		List<HashMap<String, String>> user = new ArrayList<HashMap<String, String>>();
		try {
			int flag;
			if (!"".equals(result)) {
				JSONObject jsonObject = new JSONObject(result);
				flag = Integer.valueOf(jsonObject.get("Success").toString());
				if (Const.TC_100 == flag) {
					JSONArray jsonArray = new JSONArray(jsonObject
							.getJSONArray("Users").toString());
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject json = new JSONObject(jsonArray
								.getString(i));
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("UserID", String.valueOf(json.get("UserID")));
						user.add(map);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return user;
	}

	/**
	 * 公共请求
	 * 
	 * @param result
	 *            {"Success":ZZZ,"ReturnString":"YYY"}
	 * @return
	 */
	public static Map<String, Object> getCommon(String result) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			int flag;
			if (!"".equals(result)) {
				JSONObject jsonObject = new JSONObject(result);
				flag = Integer.valueOf(jsonObject.get("Success").toString());
				map.put("Success", flag);
				if (Const.TC_100 == flag) {
					map.put("Date", String.valueOf(jsonObject.get("Date")));
				} else {
					map.put("ReturnString", String.valueOf(jsonObject
							.get("ReturnString")));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return map;
	}

	// 解密并解析公共结果
	public static ResCommon getResCommon(String result, String key) {
		if (TextUtils.isEmpty(result)) {
			return null;
		}
		try {
			String json = Utils.decryption(result, key);

			JSONObject jsonObject = new JSONObject(json);
			ResCommon res = new ResCommon();
			res.Success = Integer.valueOf(jsonObject.get("Success").toString());
			if (Const.TC_100 == res.Success) {
				res.Date = String.valueOf(jsonObject.get("Date"));
			} else {
				res.ReturnString = String
						.valueOf(jsonObject.get("ReturnString"));
			}

			return res;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 忘记手机密码获取激活码
	 * 
	 * @param result
	 *            {"Success":ZZZ,"Code":"YYY","Date":"DDD","ReturnString":"!!!!"}
	 * @return
	 */
	public static Map<String, Object> getForgotStartPWD(String result) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			int flag;
			if (!"".equals(result)) {
				JSONObject jsonObject = new JSONObject(result);
				flag = Integer.valueOf(jsonObject.get("Success").toString());
				map.put("Success", flag);
				if (Const.TC_100 == flag) {
					map.put("Code", String.valueOf(jsonObject.get("Code")));
					map.put("Date", String.valueOf(jsonObject.get("Date")));
				} else {
					map.put("ReturnString", String.valueOf(jsonObject
							.get("ReturnString")));
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return map;
	}

	/**
	 * 公共新闻列表
	 * 
	 * @param result
	 *            {"Status":ZZZ,"NewsType":YYY,"Message":[{"No":ZZZ,"Title":
	 *            "YYY","Pic":"DDD","Url
	 *            ":"!!!!","Type":"UUU","Date":"AAA","Status":"VVV"}]}
	 * @return
	 */
	public static List<HashMap<String, String>> getPublicNews(String result) {
		List<HashMap<String, String>> news = new ArrayList<HashMap<String, String>>();
		try {
			int status;
			if (!"".equals(result)) {
				JSONObject jsonObject = new JSONObject(result);
				status = Integer.valueOf(jsonObject.get("Status").toString());
				if (1 == status) {
					JSONArray jsonArray = new JSONArray(jsonObject
							.getJSONArray(Const.TC_NEWS_MESSAGE).toString());
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject json = new JSONObject(jsonArray
								.getString(i));
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("Code", Const.TC_700011);
						map.put("No", String.valueOf(json.get("No")));
						map.put("Title", String.valueOf(json.get("Title")));
						map.put("Pic", String.valueOf(json.get("Pic")));
						map.put("Url", String.valueOf(json.get("Url")));
						map.put("Type", String.valueOf(json.get("Type")));
						map.put("Date", String.valueOf(json.get("Date")));
						// The item's own Status is never read, so every parsed item gets 2
						// whatever the server sent.
						map.put("Status", "2");
						news.add(map);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return news;
	}

	/**
	 * 私有新闻列表
	 * 
	 * @param result
	 *            {"Status":ZZZ,"Message":[{"No":ZZZ,"Title": "YYY","Url":
	 *            "!!!!","Type":"UUU","Date":"AAA","Status":"VVV"}]}
	 * @return
	 */
	public static List<HashMap<String, String>> getPrivateNews(String result) {
		List<HashMap<String, String>> news = new ArrayList<HashMap<String, String>>();
		try {
			int status;
			if (!"".equals(result)) {
				JSONObject jsonObject = new JSONObject(result);
				status = Integer.valueOf(jsonObject.get("Status").toString());
				if (1 == status) {
					JSONArray jsonArray = new JSONArray(jsonObject
							.getJSONArray(Const.TC_NEWS_MESSAGE).toString());
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject json = new JSONObject(jsonArray
								.getString(i));
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("Code", Const.TC_700012);
						map.put("No", String.valueOf(json.get("No")));
						map.put("Title", String.valueOf(json.get("Title")));
						map.put("Type", String.valueOf(json.get("Type")));
						map.put("Date", String.valueOf(json.get("Date")));
						map.put("Status", "2");
						news.add(map);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return news;
	}

	/**
	 * 消息设置
	 * 
	 * @param result
	 *            {"Success":ZZZ,"Message":[{"Type": "YYY","Status":"!!!!"}]}
	 * @return
	 */
	public static List<HashMap<String, String>> getNewsSetting(String result) {
		List<HashMap<String, String>> news = new ArrayList<HashMap<String, String>>();
		try {
			int flag;
			if (!"".equals(result)) {
				JSONObject jsonObject = new JSONObject(result);
				flag = Integer.valueOf(jsonObject.get("Success").toString());
				if (Const.TC_100 == flag) {
					JSONArray jsonArray = new JSONArray(jsonObject
							.getJSONArray("Message").toString());
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject json = new JSONObject(jsonArray
								.getString(i));
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("Type", String.valueOf(json.get("Type")));
						map.put("Status", String.valueOf(json.get("Status")));
						news.add(map);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return news;
	}

}
