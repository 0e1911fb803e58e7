/*
 * Turns an XML resource made of dict, key, array, string and integer elements into a list of
 * DarkCornerParam objects, each holding a filter id and blend-material settings. Parser first
 * tries the stream as plain XML and, if that fails, parses text that the native library decrypts
 * from the file path. The DOM is then walked by parseDict and parseArray into MtDict/KeyValue
 * trees, which parseDarkCorner and parseDict(MtDict) map onto the parameter classes. The builder,
 * document, result list and directory prefix are static fields shared by every call, and Parser
 * sets the list and prefix before the walk reads them.
 */
package com.renvozo.realtime.parse;

import com.renvozo.core.NativeLibrary;
import com.renvozo.realtime.param.DarkCornerMaterialParam;
import com.renvozo.realtime.param.DarkCornerParam;
import com.renvozo.realtime.util.MeituDebug;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DarkCornerParser {
	
	/**
	 * Element names compared against getNodeName() while walking the document.
	 */
	public final static String TAG_ARRAY = "array";
	public final static String TAG_DICT = "dict";
	public final static String TAG_STRING = "string";
	public final static String TAG_INTEGER = "integer";
	private static final String END_LINE = "\r";
	
	/**
	 * Built once, the first time Parser runs, and reused afterwards; the document itself is
	 * replaced by each successful parse.
	 */
	private static Document xmlDocument = null;
	private static DocumentBuilder xmlBuilder = null;
	
	/**
	 * Recreated by each Parser call; parseArray appends to it directly, so it must exist before
	 * the walk starts.
	 */
	private static ArrayList<DarkCornerParam> darkCornerParams=null;
	/**
	 * Prefix put in front of material file names; it is empty when no material directory is given.
	 */
	private static String dirHead = null;

	/**
	 * 判断资源文件是不是加密文件
	 * @param ins文件流
	 * @return true是加密文件，false解密文件
	 */
	
	private static boolean detectCrypt(InputStream ins) {
		// A parse failure is taken to mean the content is encrypted, so true is returned. A null
		// stream also gives true. The stream is closed only in the true case; on success it stays
		// open and Parser closes it later.
		boolean ret = true;
		try {
			if (ins != null) {
				xmlDocument = xmlBuilder.parse(ins);
				ret = false;
			}
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (ins != null && ret) {
					ins.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	/**
	 *解析数据 ins为文件流
	 **/
	public static ArrayList<DarkCornerParam> Parser(InputStream ins, String filePath,String materialDir) throws ParserConfigurationException{
		
		// Both fields stay set after the first call, so the factory features are applied only once
		// for the life of the class.
		if (xmlDocument == null || xmlBuilder == null) {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 禁止加载外部实体和外部DTD
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			xmlBuilder = factory.newDocumentBuilder();
			factory.setIgnoringComments(true);
			factory.setIgnoringElementContentWhitespace(true);
			factory.setValidating(false);
			xmlDocument = xmlBuilder.newDocument();
		}
		
		// The encrypted path reads from filePath, not from the stream, and parses the decrypted
		// text as UTF-8 bytes. Any IO or SAX failure here makes the whole call return null.
		if (detectCrypt(ins)) {

			try {
				String decryptData = NativeLibrary.loadCryptString(filePath);
				if (decryptData != null && decryptData.length() > 0) {
					ins = new ByteArrayInputStream(decryptData.getBytes("UTF-8"));
				}
				if (ins == null) {
					return null;
				}

				try {
					xmlDocument = xmlBuilder.parse(ins);
				} catch (SAXException e) {
					e.printStackTrace();
					return null;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}	
		dirHead = "";
		// For example, materialDir "dark" gives dirHead "dark/", and a material value "a.png"
		// later becomes "dark/a.png".
		if (!isTextEmpty(materialDir)) {
			dirHead = materialDir + "/";
		}
		if (ins == null) {
			return null;
		}
		// A fresh list per call keeps results from a previous file out of this one.
		darkCornerParams = new ArrayList<DarkCornerParam>();
		try {
			xmlDocument.normalize();
			final Element rootElement = xmlDocument.getDocumentElement();

			final NodeList childNodes = rootElement.getChildNodes();
			if (null != childNodes) {
				final int CHILD_NODE_SIZE = childNodes.getLength();

				// Only element children of the root count; whitespace text and other node types
				// are skipped.
				for (int i = 0; i < CHILD_NODE_SIZE; i++) {
					final Node node = childNodes.item(i);
					final String nodeName = node.getNodeName();
					final short nodeType = node.getNodeType();

					if (nodeType != Node.ELEMENT_NODE) {
						continue;
					}

					if (nodeName.equals(TAG_ARRAY)) {
						// With isSame false, parseArray adds every converted dict to
						// darkCornerParams itself, so its return value is not needed here.
						parseArray(node, null, false);
					} else if (nodeName.equals(TAG_DICT)) {
						MtDict dict = parseDict(node);
						if (null != dict) {
							DarkCornerParam darkCornerParam = parseDarkCorner(dict);
							darkCornerParams.add(darkCornerParam);
						}
					}
				}

			}
		} finally {
			// The stream is closed on every path that reaches the walk, including when it throws.
			try {
				ins.close();
			} catch (IOException ee) {
				ee.printStackTrace();
			}
		}
		// An empty list is logged as a failure, but the empty list is still returned rather than
		// null.
		if (darkCornerParams != null && darkCornerParams.size() > 0) {
			MeituDebug.d("lier", "Parse from " + filePath + " result effect length =" + darkCornerParams.size());
		} else {
			MeituDebug.e("lier", "failed parse from " + filePath);
		}
		return darkCornerParams;
	}
	
	/**
	 * Collects the dicts inside an array element, flattening nested arrays into one list. When ref
	 * is given and the array holds scalar elements, their texts go to ref's pending key instead.
	 * isSame false means a top-level array, whose dicts are converted and added to
	 * darkCornerParams.
	 */
	private static final List<MtDict> parseArray(Node parentNode, MtDict ref, boolean isSame) {
		List<MtDict> dicts = new ArrayList<MtDict>();
		if (null == parentNode) {
			return dicts;
		}

		short nodeType = parentNode.getNodeType();
		if (nodeType == Node.ELEMENT_NODE) {
			String nodeName = null;
			final NodeList childNodes = parentNode.getChildNodes();
			final int childSize = childNodes.getLength();
			for (int i = 0; i < childSize; i++) {
				Node childNode = childNodes.item(i);
				nodeType = childNode.getNodeType();

				if (nodeType == Node.ELEMENT_NODE) {
					nodeName = childNode.getNodeName();
					if (nodeName.equals(TAG_DICT)) {
						// parseDict can return null for an empty dict, so the list may contain
						// nulls; later loops skip them.
						dicts.add(parseDict(childNode));
					} else if (nodeName.equals(TAG_ARRAY)) {
						List<MtDict> childDicts = parseArray(childNode, null, true);
						for (MtDict d : childDicts) {
							dicts.add(d);
						}
					} else if (null != ref && childSize > 0) {
						for (int j = 0; j < childSize; j++) {
							childNode = childNodes.item(j);
							if (childNode.getNodeType() == Node.ELEMENT_NODE) {
								ref.appendKeyValues(childNode.getTextContent());
							}
						}
						// Submitting clears ref's pending key, so the setKeyValue(List) call that
						// parseDict makes afterwards adds nothing more for this key.
						ref.submitKeyValues();
						break;
					}
				}
			}
		}
		if (!isSame) {
			for (MtDict dict : dicts) {
				if (null != dict) {
					darkCornerParams.add(parseDarkCorner(dict));
				}
			}

		}
		return dicts;
	}
	 
	/**
	 * 对xml文件的每个key进行不同的解析
	 **/
	private static final DarkCornerParam parseDarkCorner(MtDict dict) {
		List<KeyValue> keyValues = dict.getKeyValues();
		if(keyValues != null){
			DarkCornerParam resultParam = new DarkCornerParam();
			for (KeyValue kv : keyValues) {
				// Keys are matched exactly; other keys are ignored. Only the first number of
				// Filterid is used.
				if (kv.key.equals("Filterid")) {
					int[] values = parseIntArray(kv);
					if(values!=null&&values.length>0){
						resultParam.setFilterId(values[0]);
					}
				}else if(kv.key.equals("darkDict")) {
					DarkCornerMaterialParam materialParam =parseDictArray(kv);
					if(materialParam!=null){
					     resultParam.setDarkMaterialParam(materialParam);
					}
				}
			}
			return resultParam;
		}
		return null;

	}
	
	private static DarkCornerMaterialParam parseDictArray(KeyValue kv){
		if(kv==null){
			return null;
		}
		@SuppressWarnings("unchecked")
		List<MtDict> list = (List<MtDict>) kv.value;
		DarkCornerMaterialParam materialParam = null;
		if(list!=null){
			// Each dict is converted in turn and the last non-null result wins, so with several
			// dicts only the last one's settings are kept.
			for (MtDict dt : list) {
				if(parseDict(dt)!=null){
					materialParam = parseDict(dt);
				} 				
			}
		}
		return materialParam;
	}
	private static DarkCornerMaterialParam parseDict(MtDict dt){
		if(dt==null){
			return null;
		}
		// Any setting whose key is missing keeps the default from DarkCornerMaterialParam.
		DarkCornerMaterialParam materialParam = new DarkCornerMaterialParam();
		List<KeyValue> keyvalues =dt.keyValues;
		for (KeyValue kv : keyvalues) {
			if (kv.key.equals("DarkBlendmaterials")) {
				String[] values = getKeyValues(kv);
				if(values!=null&&values.length>0){
					// File-name values get the material directory prefix; numeric values below do
					// not.
					materialParam.setDarkBlendMaterials(dirHead + values[0]);
				}			
			}else if(kv.key.equals("DarkBlendstyle")) {
				String[] values = getKeyValues(kv);
				if(values!=null&&values.length>0){
					materialParam.setDarkBlendStyle(dirHead + values[0]);
				}			
			}else if(kv.key.equals("DarkBlendalpha")) {
				float[] values = parseFloatArray(kv);
				if(values!=null&&values.length>0){
					materialParam.setDarkBlendAlpha(values[0]);
				}
			}else if(kv.key.equals("DarkBlendstate")) {
				int[] values = parseIntArray(kv);
				if(values!=null&&values.length>0){
					materialParam.setDarkBlendState(values[0]);
				}
			}else if(kv.key.equals("DarkAfter")) {
				int[] values = parseIntArray(kv);
				if(values!=null&&values.length>0){
					materialParam.setDarkAfter(values[0]);
				}
			}
		}
		return materialParam;
	}
	
	private static HashMap<String, String> parseNAME(MtDict dt){
		if(dt==null){
			return null;
		}
		List<KeyValue> keyvalues =dt.keyValues;
		// Maps each key to the first comma-separated part of its value.
		HashMap<String, String> names = new HashMap<String, String>();
		for (KeyValue kv : keyvalues) {
			String[] keyValue = getKeyValues(kv);
			if (keyValue != null&&keyValue.length>0) {
				names.put(kv.key,keyValue[0]);
			}		
		}
		return names;
	}
	private static int[] parseIntArray(KeyValue kv) {
		String[] strArray = getKeyValues(kv);
		return parseIntArray(strArray);
	}
	
	/**
	 * Spaces are removed and empty entries dropped before sizing the result. Each entry is parsed
	 * as a float and truncated toward zero, so "2.7" gives 2 and "-1.5" gives -1.
	 */
	private static int[] parseIntArray(String[] strArray){
		if (strArray != null) {
			ArrayList<String> validateArray = new ArrayList<String>();
			for (String str : strArray) {
				str = str.replace(" ", "");
				if (str.length() == 0 || str.equals("")) {
					continue;
				} else {
					validateArray.add(str);
				}
			}
			if (validateArray.size() > 0) {
				int[] resultValue = new int[validateArray.size()];
				for (int i = 0; i < validateArray.size(); i++) {
					String str = validateArray.get(i);
					try {
						resultValue[i] = (int) Float.parseFloat(str);
					} catch (Exception e) {
						// The slot keeps 0 on a bad entry: "1,x,3" gives [1,0,3]. Null is returned
						// only when no non-empty entry exists.
						continue;
					}
				}
				return resultValue;
			}
		}
		return null;
	}
	
	private static float[] parseFloatArray(KeyValue kv) {
			String[] strArray = getKeyValues(kv);
			return parseFloatArray(strArray);
		}
	/**
	 * Same cleanup as parseIntArray; a bad entry leaves 0.0 in its slot.
	 */
	private static float[] parseFloatArray(String[] strArray) {
		if (strArray != null) {
			ArrayList<String> validateArray = new ArrayList<String>();
			for (String str : strArray) {
				str = str.replace(" ", "");
				if (str.length() == 0 || str.equals("")) {
					continue;
				} else {
					validateArray.add(str);
				}
			}
			if (validateArray.size() > 0) {
				float[] resultValue = new float[validateArray.size()];
				for (int i = 0; i < validateArray.size(); i++) {
					String str = validateArray.get(i);
					try {
						resultValue[i] = Float.parseFloat(str);
					} catch (Exception e) {
						continue;
					}
				}
				return resultValue;
			}
		}
		return null;
	}
	
	private static String[] getArrayValues(KeyValue kv) {
		if (kv == null) {
			return null;
		}
		// Newlines are removed and the text is split on semicolons, not commas.
		String text = (String) kv.value;
		text = text.replace("\n", "");
		String[] parts = text.split(";");
		return parts;
	}
	
	private static String[] getKeyValues(String value){
		String[] values=null;
		if(value!=null){
			value =value.replace(";", "");
			value = value.replace("{", "");
			value = value.replace("}", "");
			values = value.split(",");
		}
		return values;
	}
	
	/**
	 * Splits a value into comma-separated parts after stripping semicolons and braces, for example
	 * "{1,2};" gives ["1","2"]. A List value or a null value gives null.
	 */
	private static String[] getKeyValues(KeyValue kv) {
		if (kv == null) {
			return null;
		}
		String[] values = null;
		if (kv.value instanceof StringBuilder) {
			StringBuilder builder = (StringBuilder) kv.value;
			int length = builder.length();
			if (length > 0) {
				// The trailing comma added by appendKeyValues is removed from the builder in
				// place, so "3,5," becomes "3,5". The deletion changes the stored value as well.
				int lastIndex = builder.lastIndexOf(",");
				if (lastIndex > 0 && lastIndex == length-1) {
					builder.deleteCharAt(lastIndex);
				}
				String valueList = builder.toString();
				valueList = valueList.replace(";", "");
				valueList = valueList.replace("{", "");
				valueList = valueList.replace("}", "");
				values = valueList.split(",");
			}
		} else if (kv.value instanceof String) {
			String text = (String) kv.value;
			if (text != null) {
				text = text.replace(";", "");
				text = text.replace("{", "");
				text = text.replace("}", "");
				values = text.split(",");
			}
		}
		return values;
	}
	
	/**
	 * 解析dict下面的内容，分别处理key值和value值，封装为MtDict对象。
	 */
	private static final MtDict parseDict(Node parentNode) {
		final NodeList children = parentNode.getChildNodes();
		final int childSize = children.getLength();
		// A dict holding only whitespace text still has children, so it yields an empty MtDict
		// rather than null.
		if (childSize == 0) {
			return null;
		}
		if (childSize > 0) {
			final MtDict dict = new MtDict();
			String childNodeName = null;  
			String childNodeValue = null;
			List<MtDict> childNodes = null;
			for (int i = 0; i < childSize; i++) {
				final Node childNode = children.item(i);

				if (childNode.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}

				childNodeName = childNode.getNodeName();
				childNodeValue = childNode.getTextContent();

				if (childNodeName.equals(MtDict.TAG_ARRAY)) {
					// dict is passed as ref so scalar array items land on the pending key.
					childNodes = parseArray(childNode, dict, true);
					dict.setKeyValue(childNodes);
				} else if (childNodeName.equals(MtDict.TAG_KEY)) {
					dict.newKeyValue(childNodeValue);
				} else if (childNodeName.equals(TAG_DICT)) {
					MtDict _dict = parseDict(childNode);
					if (null != _dict) {
						// A nested dict is wrapped in a one-element list so it has the same shape
						// as an array of dicts.
						childNodes = new ArrayList<MtDict>();
						childNodes.add(_dict);
						dict.setKeyValue(childNodes);
					}
				} else {
					// Any other element, such as string or integer, stores its text as a String
					// value.
					dict.setKeyValue(childNodeValue);
				}
			}

			return dict;
		}
		return null;
	}
	
	/**
	 * MtDict类对象封装为keyValues列表和chilren数组列表
	 */
	public static final class MtDict {
		public final static String TAG_KEY = "key";
		public final static String TAG_ARRAY = "array";

		public final List<KeyValue> keyValues = new ArrayList<KeyValue>();
		public final List<MtDict> children = new ArrayList<MtDict>();

		/**
		 * The key waiting for its value. setKeyValue does not clear it, so a second value with no
		 * new key re-adds the same object with the newer value.
		 */
		private KeyValue mKeyValue = null;

		public List<KeyValue> getKeyValues() {
			return keyValues;
		}

		public void newKeyValue(String key) {
			mKeyValue = new KeyValue();
			mKeyValue.key = key;
		}

		public void setKeyValue(String value) {
			// A value that comes before any key is dropped.
			if (null != mKeyValue) {
				mKeyValue.value = value;
				keyValues.add(mKeyValue);
			}
		}

		public void appendKeyValues(String value) {
			if (null != mKeyValue && null != value) {
				if (null == mKeyValue.value) {
					StringBuilder strBuilder = new StringBuilder(
							value + ",");
					mKeyValue.value = strBuilder;
				} else {
					((StringBuilder) mKeyValue.value).append(value + ",");
				}
			}
		}
		
		public void submitKeyValues() {
			// Nothing is added unless at least one item was appended.
			if (null != mKeyValue && null != mKeyValue.value) {
				keyValues.add(mKeyValue);
				mKeyValue = null;
			}
		}
		
		public void setKeyValue(List<MtDict> value) {
			if (null != mKeyValue) {
				mKeyValue.value = value;
				keyValues.add(mKeyValue);
			}
		}
	}
	
	public static final class KeyValue {
		/**
		 * 对于integer、string的key，value是String；
		 * 对于array的key，value是List<MtDict>，
		 * 或者是以逗号拼接各元素内容的StringBuilder。
		 */
		public String key;
		public Object value;
	}
	
	private static boolean isTextEmpty(String text) {
		return (text == null || text.length() == 0 || text.equals(""));
	}
	
	public static String inputStream2String(InputStream is) throws IOException{
		// Lines are joined with nothing between them, so "a\nb" becomes "ab". Bytes are decoded
		// with the platform default charset.
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		StringBuffer buffer = new StringBuffer();
		String line = null;
		while ((line = in.readLine()) != null) {
			buffer.append(line);
		}
		return buffer.toString();
	}
}
