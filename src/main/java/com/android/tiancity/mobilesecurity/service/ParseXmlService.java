/*
 * Reads an update-description XML stream into a map. Each recognized tag name, matched
 * case-insensitively, is stored under a fixed camel-case key with its trimmed text. Unknown tags
 * are skipped. A parse or read error is logged, and the method returns whatever was collected so
 * far.
 */
package com.android.tiancity.mobilesecurity.service;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ParseXmlService {

	/**
	 * The map is created at START_DOCUMENT, the parser's first event. If setInput fails, the
	 * result is null. Tags that never appear are absent from the map rather than empty.
	 */
	public HashMap<String, String> parseXml(InputStream inputStream) {
		HashMap<String, String> hashMap = null;
		try {
			XmlPullParser pullParser = Xml.newPullParser();
			pullParser.setInput(inputStream, "UTF-8");
			int event = pullParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					hashMap = new HashMap<String, String>();
					break;
				case XmlPullParser.START_TAG:
					String name = pullParser.getName();
					// nextText reads the element's text up to its end tag. An element with child
					// elements makes it throw, which ends parsing. A repeated tag overwrites the
					// earlier value.
					if ("VERSIONCODE".equalsIgnoreCase(name)) {
						hashMap.put("versionCode", pullParser.nextText().trim());
					} else if ("FILENAME".equalsIgnoreCase(name)) {
						hashMap.put("fileName", pullParser.nextText().trim());
					} else if ("LOADURL".equalsIgnoreCase(name)) {
						hashMap.put("loadUrl", pullParser.nextText().trim());
					} else if ("UPDATENAME".equalsIgnoreCase(name)) {
						hashMap.put("updateName", pullParser.nextText().trim());
					} else if ("NEWFEATURES".equalsIgnoreCase(name)) {
						hashMap.put("newFeatures", pullParser.nextText().trim());
					} else if ("FEATURES_1".equalsIgnoreCase(name)) {
						hashMap.put("features_1", pullParser.nextText().trim());
					} else if ("FEATURES_2".equalsIgnoreCase(name)) {
						hashMap.put("features_2", pullParser.nextText().trim());
					} else if ("FEATURES_3".equalsIgnoreCase(name)) {
						hashMap.put("features_3", pullParser.nextText().trim());
					} else if ("FEATURES_4".equalsIgnoreCase(name)) {
						hashMap.put("features_4", pullParser.nextText().trim());
					} else if ("FEATURES_5".equalsIgnoreCase(name)) {
						hashMap.put("features_5", pullParser.nextText().trim());
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				// Advancing only here is correct even after nextText, because nextText leaves the
				// parser on the element's END_TAG.
				event = pullParser.next();
			}
			return hashMap;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return hashMap;
	}

}
