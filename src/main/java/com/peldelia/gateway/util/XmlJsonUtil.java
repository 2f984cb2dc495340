/*
 * Converts between JSON and XML and edits either format by path expressions. XML text is parsed by
 * readDocument with one SAXReader per thread. The XPath helpers read, replace, delete or add
 * nodes. When a plain selection throws, most of them retry with a prefix-to-URI map built by
 * getNamespaceMap. The JSON side has two converters, jsonToXml and xmlToJson, plus JSONPath
 * readers and batch editors. The batch editors split a path such as $.list[*].key on '*', walk up
 * to three nested arrays, and return a freshly parsed copy. The only shared state is the logger
 * and the per-thread reader.
 */
package com.peldelia.gateway.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.alibaba.fastjson.parser.Feature;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.XPathException;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML和JSON转换工具类
 *
 */
public class XmlJsonUtil {
	/**
	 * Used by the XML edit methods, which catch their exceptions, log them here and return the
	 * document with whatever edits were made before the failure.
	 */
	private final static Logger logger = LoggerFactory.getLogger(XmlJsonUtil.class);
	/**
	 * Each thread builds its own reader on its first get(), so readDocument never hands one reader
	 * to two threads at once.
	 */
	private static final ThreadLocal<SAXReader> reader = new ThreadLocal<SAXReader>() {
		@Override
		protected SAXReader initialValue() {
			// false makes the reader non-validating.
			SAXReader reader = new SAXReader(false);
			// DTD declarations, external or internal, are not kept in the resulting Document.
			reader.setIncludeExternalDTDDeclarations(false);
			reader.setIncludeInternalDTDDeclarations(false);
			// 禁止加载外部实体和外部DTD
			try {
				// Turns off external general entities, external parameter entities and loading of
				// an external DTD. All three calls share one try block, so if one feature throws,
				// the features after it are left unset and only a warning is logged.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			} catch (SAXException e) {
				logger.warn("SAXReader feature not supported", e);
			}
			// Parses a tiny document once so the parser is built before the first real read; any
			// error from this warm-up is ignored.
			InputSource source = new InputSource(new StringReader("<root/>")); //$NON-NLS-1$
			try {
				reader.read(source);
			} catch (Exception e) {
				// 预热解析器，忽略异常
			}
			// This configured instance is what reader.get() returns on this thread from now on.
			return reader;
		}
	};

	/**
	 * 判断此String是否是Json格式
	 *
	 * @param json
	 * @return
	 */
	public static boolean isJson(String json) {
		// Only an object or an array counts. Text such as 123 or "a" parses to a number or a
		// string, which is not a JSON instance, so it gives false. A parse error or a null result
		// also gives false.
		try {
			Object obj = JSON.parse(json);

			if (!(obj instanceof JSON))
				return false;
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Tries a full parse with the thread's reader and throws the Document away. Any exception,
	 * whether malformed text or a null argument, gives false.
	 */
	public static boolean isXml(String xml) {
		try {
			readDocument(xml);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * 将JSON转成XML
	 *
	 * @param json
	 * @return
	 */
	public static String jsonToXml(JSON json) {
		// Chooses the root element first. An array, or an object with more than one key, gets an
		// element named root. An object with exactly one key uses that key as the root. For
		// example, {"a":1,"b":2} gives <root><a>1</a><b>2</b></root>, and {"a":{"b":1}} gives
		// <a><b>1</b></a>.
		Document document = DocumentHelper.createDocument();
		Element root = null;
		if (json instanceof JSONArray) {
			root = document.addElement("root");
		} else {
			// The cast assumes any non-array input is a JSONObject. An empty object {} leaves root
			// null, and the method then returns an empty string.
			if (((JSONObject) json).entrySet().size() > 1) // 超过一个就添加根节点
				root = document.addElement("root");
			else {
				// Runs once, for the single key. The key names the root, and its value decides
				// what is converted below.
				for (Map.Entry<String, Object> entry : ((JSONObject) json).entrySet()) {
					root = document.addElement(entry.getKey());
					if (entry.getValue() instanceof JSONObject || entry.getValue() instanceof JSONArray) {
						// The inner value replaces json, so the key is not emitted twice. With
						// {"a":[1,2]}, root is <a> and the array branch below yields
						// <a>1</a><a>2</a>.
						json = (JSON) entry.getValue();
					} else {
						// A scalar value becomes the root's text, and null becomes empty text.
						// Setting json to null sends control to the single-root branch below.
						root.addText(Objects.toString(entry.getValue(), ""));
						json = null;
					}
				}
			}
		}
		// Stays empty when no root element was created.
		String xmlResult = "";
		if (json != null) {
			if (json instanceof JSONArray) {
				JSONArray jsonArray = (JSONArray) json;
				// The same root element is reused for every item. It is filled, serialized, then
				// cleared. So [{"x":1},{"x":2}] yields <root><x>1</x></root><root><x>2</x></root>,
				// with one top-level element per item and nothing around them.
				for (int i = 0; i < jsonArray.size(); i++) {
					Object inJson = jsonArray.get(i);
					try {
						jsonToXmlElement(inJson, root, null);
					} catch (NullPointerException e) {
						logger.error(e.getMessage());
					}
					if (root != null) {
						xmlResult += root.asXML();
						root.clearContent();
					}
				}
			} else {
				// A NullPointerException here is not caught and reaches the caller.
				jsonToXmlElement(json, root, null);
				if (root != null)
					xmlResult = root.asXML();
			}
		} else {
			if (root != null)
				xmlResult = root.asXML(); // 单根节点
		}
		return xmlResult;
	}

	/**
	 * Recursive worker. name is the key under which json sits, and it is null only for the top
	 * call. An object with a name gets its own child element. Without a name, its entries go
	 * straight into parentElement. Every scalar with a name ends up as an element or an attribute.
	 */
	private static void jsonToXmlElement(Object json, Element parentElement, String name) {
		if (json instanceof JSONObject) {
			JSONObject jsonObject = (JSONObject) json;
			Element currentElement = null;
			// Without a name, currentElement stays null and each entry's target below falls back
			// to parentElement.
			if(name!=null) {
				currentElement = parentElement.addElement(name);
			}
			// Entry order follows the JSONObject's own key order, so the child order in the XML is
			// that order.
			for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
				Object value = entry.getValue();
				if (value instanceof JSONArray) {
					JSONArray values = (JSONArray) value;
					// Each array item is emitted as its own element under the array's key, so
					// {"item":[1,2]} becomes <item>1</item><item>2</item>. An item that is itself
					// an array is not an object, so it becomes one element whose text is that
					// array's toString.
					for (int i = 0; i < values.size(); i++) {
						Object o = values.get(i);
						if (o instanceof JSONObject) {
							jsonToXmlElement(values.getJSONObject(i), currentElement != null ? currentElement : parentElement, entry.getKey());
						} else {
							jsonToXmlElement(o, currentElement != null ? currentElement : parentElement, entry.getKey());
						}
					}
				} else {
					// A nested object recurses with the key as its name. A scalar reaches the else
					// branch below.
					jsonToXmlElement(entry.getValue(), currentElement != null ? currentElement : parentElement, entry.getKey());
				}
			}

		} else {
			if (name == null) {
				// A scalar with no name, such as an element of a top-level array, becomes the text
				// of parentElement: ["1","2"] yields <root>1</root><root>2</root>.
				parentElement.addText(Objects.toString(json, ""));
			} else if (name.startsWith("@") && name.length() > 1) {
				// A key starting with '@' and longer than one character becomes an attribute on
				// parentElement, without the '@'. The value's toString is used, so a null value
				// throws NullPointerException here.
				parentElement.addAttribute(name.substring(1), json.toString());
				// 命名空间处理
				if (name.contains("xmlns") && name.contains(":")) {
					// For "@xmlns:ns" with value urn:x, the attribute xmlns:ns is set and the
					// namespace prefix ns is declared with URI urn:x on parentElement.
					parentElement.addNamespace(name.substring((name.indexOf(":") + 1), name.length()), json.toString());
				}
			} else {
				// Any other scalar becomes a child element named by the key, holding the value's
				// toString. Null gives an empty element.
				Element element = parentElement.addElement(name);
				if (json == null) {
					element.addText("");
				} else {
					element.addText(json.toString());
				}
			}
		}
	}

	/**
	 * 将XML转成JSON
	 *
	 * @param document
	 * @return
	 */
	public static String xmlToJson(Document document) {
		// The top-level JSON object has a single key, the root element's name. It is serialized as
		// compact JSON text.
		JSON json = xmlToJsonObject(document.getRootElement());
		return json.toJSONString();
	}

	private static JSONObject xmlToJsonObject(Element element) {
		JSONObject jsonObject = new JSONObject();

		// 有属性时文本用#text标示，属性用@标示
		if (element.attributes().size() == 0)
			jsonObject.put(element.getName(), element.getText());
		else {
			JSONObject textObject = new JSONObject();
			textObject.put("#text", element.getText());
			jsonObject.put(element.getName(), textObject);
		}

		// Only direct child elements are visited, and each one recurses.
		List<Element> elements = element.elements();
		for (Element e : elements) {
			// 同名子元素用数组存放
			JSONObject currentJsonObject = jsonObject.getJSONObject(element.getName());
			// When getJSONObject gives null for the stored value, the else branch replaces the
			// value with the child's whole {childName: ...} object. The element's own text is
			// dropped then, and later children merge into that new object.
			if (currentJsonObject != null) {
				// A second child with the same name finds the first one's value here, which
				// triggers the array conversion.
				Object obj = currentJsonObject.get(e.getName());
				if (obj != null) {
					JSONArray jsonArray = null;
					// From the third same-named child on, the existing array is appended to.
					if (obj instanceof JSONArray) {
						jsonArray = (JSONArray) obj;
					} else {
						jsonArray = new JSONArray();
						jsonArray.add(obj);
						// The single earlier value moves into a new array. The key is removed and
						// put back below with the array.
						currentJsonObject.remove(e.getName());
					}
					// Only the child's value is kept, not the {childName: value} wrapper that the
					// recursive call returns.
					jsonArray.add(xmlToJsonObject(e).get(e.getName()));
					currentJsonObject.put(e.getName(), jsonArray);
				} else {
					// First child with this name: its value is stored directly under the name.
					currentJsonObject.put(e.getName(), xmlToJsonObject(e).get(e.getName()));
				}
			} else {
				jsonObject.put(element.getName(), xmlToJsonObject(e));
			}

		}

		// 属性格式： '@'+属性名称
		for (Object obj : element.attributes()) {
			Attribute attr = (Attribute) obj;
			// Attributes are added after the children, so the element's entry is an object by now,
			// since it was built as {"#text": ...} and so is never a plain string.
			jsonObject.getJSONObject(element.getName()).put("@" + attr.getName(), attr.getValue());
		}
		return jsonObject;
	}

	/**
	 * 通过json path获取json value
	 *
	 * @param json
	 * @param jsonPathExpression
	 * @return
	 */
	public static String getJsonValueByJsonPath(JSON json, String jsonPathExpression) {
		// eval returns null when the path matches nothing, and null is returned then.
		JSONPath jsonPath = JSONPath.compile(jsonPathExpression);
		// A match that is an object or array comes back as its JSON text, and a number as its
		// decimal form.
		return Objects.toString(jsonPath.eval(json), null);
	}
	/**
	 * Same evaluation as getJsonValueByJsonPath, but the matched value is returned without
	 * conversion. The path is compiled again on every call.
	 */
	public static Object getJsonValueObjectByJsonPath(JSON json, String jsonPathExpression) {
		JSONPath jsonPath = JSONPath.compile(jsonPathExpression);
		return jsonPath.eval(json);
	}

	/**
	 * 替换json key, 替换旧的json key形式返回新的json key json array
	 *
	 * @param json
	 * @param oldkeypath
	 * @param newKeyPath
	 * @param value 值含*时取同一元素中其他字段的值，如$.list[*].otherKey
	 * @return
	 */
	public static JSON replaceOldJsonByAndNewKeyJsonPathBatch(JSON json, String oldkeypath, String newKeyPath, String value) {
		// Renames a key inside every element of one, two or three nested arrays. Splitting on '*'
		// gives two, three or four pieces, one more than the number of wildcards. Each element
		// gets newKey set, either to value or to another field of the same element when value
		// contains '*'. oldKey is then removed. Any other piece count returns the input unchanged.
		String[] keyArray = oldkeypath.split("\\*");
		String[] newKeyArray = newKeyPath.split("\\*");
		if(keyArray.length == 2) {
            //格式如$.list[*].key
            String arrayKey=oldkeypath.substring(Math.min(oldkeypath.indexOf(".") + 1,oldkeypath.indexOf("*") - 1),oldkeypath.indexOf("*") - 1);
            // The last segment after the final '.', for example key. newKey comes from newKeyPath
            // in the same way.
            String oldKey=oldkeypath.substring(oldkeypath.lastIndexOf(".") + 1,oldkeypath.length());
            String newKey=newKeyPath.substring(newKeyPath.lastIndexOf(".") + 1,newKeyPath.length());

            if (StringUtils.isEmpty(arrayKey)) {
                // Parsing the serialized text gives new objects, so the caller's json is not
                // modified.
                JSONArray array=JSONArray.parseArray(json.toJSONString());
                //default 值为空
                String valueKey="";
                //取其他字段值作为新值
                if(value.contains("*")) {
                    // For value "$[*].other", the pieces are "$[" and ".other", so valueKey is
                    // other.
                    String[] valueArray=value.split("\\*");
                    valueKey =valueArray[1].substring(valueArray[1].indexOf(".") + 1, valueArray[1].length());
                }
                if (null!=array&&array.size()>0) {
                    for (Object obj:array) {
                        JSONObject target=(JSONObject) obj;
                        // With a valueKey, the new key copies that field from the same element; a
                        // missing field gives null. Without one, the literal value is stored.
                        if (StringUtils.isNotEmpty(valueKey)) {
                            target.put(newKey, target.get(valueKey));
                        }else {
                            target.put(newKey,value);
                        }
                        // The new key is written before the old one is removed.
                        target.remove(oldKey);
                    }
                }
                // A null parse result yields an empty array.
                return array!=null?(JSON)JSON.parse(array.toJSONString()):new JSONArray();

            }
            JSONObject jsonObject=JSONObject.parseObject(json.toJSONString());
            JSONObject newJson=new JSONObject();
            String valueKey="";
            // Here valueKey is the text after the last '.' of value, rather than the second '*'
            // piece used in the top-level array case.
            if (StringUtils.isNotEmpty(value)&&value.contains("*")) {
                valueKey = value.substring(value.lastIndexOf(".") + 1,value.length());
            }
            // The result is rebuilt key by key in the source's order. Only the matched array is
            // rebuilt, and other keys are copied over. With no matching key, the result is a plain
            // copy.
            for (Iterator iterator= jsonObject.keySet().iterator();iterator.hasNext();){
                String key=(String)iterator.next();
                if (key.equals(arrayKey)) {
                    JSONArray array=jsonObject.getJSONArray(key);
                    JSONArray newArray =new JSONArray();
                    // Each array element is cast to JSONObject, so a scalar element throws
                    // ClassCastException.
                    for (Object temp:array) {
                        JSONObject oldJson=(JSONObject)temp;
                        if (StringUtils.isNotEmpty(valueKey)) {
                            oldJson.put(newKey, oldJson.get(valueKey));
                        } else {
                            oldJson.put(newKey,value);
                        }
                        oldJson.remove(oldKey);
                        newArray.add(oldJson);
                    }
                    newJson.put(arrayKey, newArray);
                }else {
                    newJson.put(key,jsonObject.get(key));
                }
            }
            // Parsing again turns newJson into a detached JSON value of the right type.
            json=(JSON)JSON.parse(newJson.toJSONString());
            return json;
        }else if (keyArray.length == 3) {
            //格式如$.list[*].subList[*].key
            // For "$.list[*].sub[*].key", splitting on '*' gives "$.list[", ".sub[" and ".key".
            // The name is the text between '.' and '['. A first part with no '[' makes substring
            // throw.
            String firstKey =keyArray[0].substring(keyArray[0].indexOf(".") + 1, keyArray[0].indexOf("["));
            // ".sub[" gives sub, the name of the array nested inside each element of the first
            // array.
            String secKey =keyArray[1].substring(keyArray[1].indexOf(".") + 1, keyArray[1].indexOf("["));
            // The last piece, ".key", gives the key being renamed in the innermost elements.
            String targetKey=keyArray[2].substring(keyArray[2].indexOf(".") + 1, keyArray[2].length());
            //第三层新key
            String newTargetKey=newKeyArray[2].substring(newKeyArray[2].indexOf(".")+1, newKeyArray[2].length());
            JSONObject jsonObject=JSONObject.parseObject(json.toJSONString());
            //取其他字段值作为新值
            String valueKey="";
            if(value.contains("*")) {
                String[] valueArray=value.split("\\*");
                // A value that contains '*' needs at least three pieces after splitting, such as
                // $.list[*].sub[*].other, which gives other.
                valueKey =valueArray[2].substring(valueArray[2].indexOf(".") + 1, valueArray[2].length());
            }
            // With an empty firstKey, nothing is edited, and a reparsed copy is returned.
            if (StringUtils.isNotEmpty(firstKey)) {
                // Comparing each key to firstKey finds at most one matching key, the same entry a
                // direct lookup would give.
                for (Iterator iterator= jsonObject.keySet().iterator();iterator.hasNext();){
                    String key=(String)iterator.next();
                    if (key.equals(firstKey)) {
                        JSONArray array=jsonObject.getJSONArray(key);
                        for (Object temp:array) {
                            JSONObject secJson=(JSONObject)temp;
                            for (Iterator secIterator= secJson.keySet().iterator();secIterator.hasNext();){
                                String secAllkey=(String)secIterator.next();
                                if (secAllkey.equals(secKey)) {
                                    JSONArray secArray=secJson.getJSONArray(secAllkey);
                                    for (Object targetTemp:secArray) {
                                        JSONObject target=(JSONObject)targetTemp;
                                        if (StringUtils.isNotEmpty(valueKey)) {
                                            target.put(newTargetKey, target.get(valueKey));
                                        } else {
                                            target.put(newTargetKey,value);
                                        }
                                        target.remove(targetKey);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The copy was edited in place and is serialized and parsed again for the return
            // value.
            return (JSON)JSON.parse(jsonObject.toJSONString());
        }else if (keyArray.length == 4) {
            //格式如$.list[*].subList[*].thirdList[*].key
            String firstKey =keyArray[0].substring(keyArray[0].indexOf(".") + 1, keyArray[0].indexOf("["));
            String secKey =keyArray[1].substring(keyArray[1].indexOf(".") + 1, keyArray[1].indexOf("["));
            // For "$.a[*].b[*].c[*].k", the pieces are "$.a[", ".b[", ".c[" and ".k", giving a, b,
            // c and k.
            String thirdKey =keyArray[2].substring(keyArray[2].indexOf(".") + 1, keyArray[2].indexOf("["));
            String targetKey=keyArray[3].substring(keyArray[3].indexOf(".") + 1, keyArray[3].length());
            //第四层新key
            String newTargetKey=newKeyArray[3].substring(newKeyArray[3].indexOf(".")+1, newKeyArray[3].length());
            JSONObject jsonObject=JSONObject.parseObject(json.toJSONString());
            //取其他字段值作为新值
            String valueKey="";
            if(value.contains("*")) {
                String[] valueArray=value.split("\\*");
                // The fourth piece of value names the field to copy from the innermost element.
                valueKey =valueArray[3].substring(valueArray[3].indexOf(".") + 1, valueArray[3].length());
            }
            if (StringUtils.isNotEmpty(firstKey)) {
                for (Iterator iterator= jsonObject.keySet().iterator();iterator.hasNext();){
                    String key=(String)iterator.next();
                    if (key.equals(firstKey)) {
                        JSONArray array=jsonObject.getJSONArray(key);
                        for (Object temp:array) {
                            JSONObject secJson=(JSONObject)temp;
                            for (Iterator secIterator= secJson.keySet().iterator();secIterator.hasNext();){
                                String secAllkey=(String)secIterator.next();
                                if (secAllkey.equals(secKey)) {
                                    JSONArray secArray=secJson.getJSONArray(secAllkey);
                                    for (Object thirdTemp:secArray) {
                                        JSONObject thirdJson=(JSONObject)thirdTemp;
                                        for (Iterator thirdIterator= thirdJson.keySet().iterator();thirdIterator.hasNext();){
                                            String thirdAllkey=(String)thirdIterator.next();
                                            if (thirdAllkey.equals(thirdKey)) {
                                                JSONArray thirdArray=thirdJson.getJSONArray(thirdKey);
                                                for (Object targetTemp:thirdArray) {
                                                    JSONObject target=(JSONObject)targetTemp;
                                                    if (StringUtils.isNotEmpty(valueKey)) {
                                                        target.put(newTargetKey, target.get(valueKey));
                                                    } else {
                                                        target.put(newTargetKey,value);
                                                    }
                                                    target.remove(targetKey);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Edits were made on the parsed copy, not on the caller's json.
            return (JSON)JSON.parse(jsonObject.toJSONString());
        }
		// Reached for paths with no '*' or with more than three; the same object that was passed
		// in is returned.
		return json;
	}

	/**
	 * 替换json key, 删除旧json key json array
	 *
	 * @param json
	 * @param jsonPathExpression
	 * @return
	 */
	public static JSON deleteOldKeyJsonPathBatch(JSON json, String jsonPathExpression) {
		// Removes one key from every element of one, two or three nested arrays, using the same
		// '*' split as the rename method. Any other piece count returns the input unchanged.
		String[] keyArray = jsonPathExpression.split("\\*");
		if (keyArray.length == 2) {
			// Derived as in the rename method: "$.list[*].key" gives list, and "$[*].key" gives an
			// empty name, meaning a top-level array.
			String arrayKey = jsonPathExpression.substring(Math.min(jsonPathExpression.indexOf(".") + 1, jsonPathExpression.indexOf("*") - 1), jsonPathExpression.indexOf("*") - 1);
			// The key to remove is the text after the last '.'.
			String targetKey = jsonPathExpression.substring(jsonPathExpression.lastIndexOf(".") + 1, jsonPathExpression.length());
			if (StringUtils.isEmpty(arrayKey)) {
				JSONArray array = JSONArray.parseArray(json.toJSONString());
				if (null != array && array.size() > 0) {
					for (Object obj : array) {
						JSONObject target = (JSONObject) obj;
						// Removing a key the element lacks changes nothing.
						target.remove(targetKey);
					}
				}

				return array != null ? (JSON) JSON.parse(array.toJSONString()) : new JSONArray();

			}
			// Edits happen on a reparsed copy, so the caller's json is left as it was.
			JSONObject jsonObject = JSONObject.parseObject(json.toJSONString());
			for (Iterator iterator = jsonObject.keySet().iterator(); iterator.hasNext();) {
				String key = (String) iterator.next();
				if (key.equals(arrayKey)) {
					JSONArray array = jsonObject.getJSONArray(key);
					// Elements must be objects, or the cast throws.
					for (Object temp : array) {
						JSONObject oldJson = (JSONObject) temp;
						if (oldJson.containsKey(targetKey)) {
							oldJson.remove(targetKey);
						}
					}
				}
			}
			// The edited copy is parsed again for the return value.
			return (JSON) JSON.parse(jsonObject.toJSONString());
		} else if (keyArray.length == 3) {
            //格式如$.list[*].subList[*].key
            // The nested paths follow the same split as the replace method; the key is removed
            // only from elements that contain it.
            String firstKey =keyArray[0].substring(keyArray[0].indexOf(".") + 1, keyArray[0].indexOf("["));
            String secKey =keyArray[1].substring(keyArray[1].indexOf(".") + 1, keyArray[1].indexOf("["));
            // Taken from the last piece, after its '.'.
            String targetKey=keyArray[2].substring(keyArray[2].indexOf(".") + 1, keyArray[2].length());
            JSONObject jsonObject=JSONObject.parseObject(json.toJSONString());
            if (StringUtils.isNotEmpty(firstKey)) {
                for (Iterator iterator= jsonObject.keySet().iterator();iterator.hasNext();){
                    String key=(String)iterator.next();
                    if (key.equals(firstKey)) {
                        JSONArray array=jsonObject.getJSONArray(key);
                        for (Object temp:array) {
                            JSONObject secJson=(JSONObject)temp;
                            for (Iterator secIterator= secJson.keySet().iterator();secIterator.hasNext();){
                                String secAllkey=(String)secIterator.next();
                                if (secAllkey.equals(secKey)) {
                                    JSONArray secArray=secJson.getJSONArray(secAllkey);
                                    for (Object targetTemp:secArray) {
                                        JSONObject target=(JSONObject)targetTemp;
                                        if (target.containsKey(targetKey)) {
                                            target.remove(targetKey);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Returns the edited copy; the input object is untouched.
            return (JSON)JSON.parse(jsonObject.toJSONString());
        }else if (keyArray.length == 4) {
            //格式如$.list[*].subList[*].thirdList[*].key
            String firstKey =keyArray[0].substring(keyArray[0].indexOf(".") + 1, keyArray[0].indexOf("["));
            String secKey =keyArray[1].substring(keyArray[1].indexOf(".") + 1, keyArray[1].indexOf("["));
            String thirdKey =keyArray[2].substring(keyArray[2].indexOf(".") + 1, keyArray[2].indexOf("["));
            // Four pieces mean three nested arrays: firstKey, secKey, thirdKey, then the key to
            // drop.
            String targetKey=keyArray[3].substring(keyArray[3].indexOf(".") + 1, keyArray[3].length());
            JSONObject jsonObject=JSONObject.parseObject(json.toJSONString());
            if (StringUtils.isNotEmpty(firstKey)) {
                for (Iterator iterator= jsonObject.keySet().iterator();iterator.hasNext();){
                    String key=(String)iterator.next();
                    if (key.equals(firstKey)) {
                        JSONArray array=jsonObject.getJSONArray(key);
                        for (Object temp:array) {
                            JSONObject secJson=(JSONObject)temp;
                            for (Iterator secIterator= secJson.keySet().iterator();secIterator.hasNext();){
                                String secAllkey=(String)secIterator.next();
                                if (secAllkey.equals(secKey)) {
                                    JSONArray secArray=secJson.getJSONArray(secAllkey);
                                    for (Object thirdTemp:secArray) {
                                        JSONObject thirdJson=(JSONObject)thirdTemp;
                                        for (Iterator thirdIterator= thirdJson.keySet().iterator();thirdIterator.hasNext();){
                                            String thirdAllkey=(String)thirdIterator.next();
                                            if (thirdAllkey.equals(thirdKey)) {
                                                JSONArray thirdArray=thirdJson.getJSONArray(thirdKey);
                                                for (Object targetTemp:thirdArray) {
                                                    JSONObject target=(JSONObject)targetTemp;
                                                    if (target.containsKey(targetKey)) {
                                                        target.remove(targetKey);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The edited copy is parsed again for the return value.
            return (JSON)JSON.parse(jsonObject.toJSONString());
        }
		// No '*', or more than three, returns the same object unchanged.
		return json;
	}

	/**
	 * 新增json key, 新增新json key json array
	 *
	 * @param json
	 * @param jsonPathExpression
	 * @return
	 */
	public static JSON addNewKeyJsonPathBatch(JSON json, String jsonPathExpression, String value) {
		// Sets a key on every element of one, two or three nested arrays, overwriting any existing
		// value. The value is either the literal string or, when value contains '*', another field
		// of the same element.
		String[] keyArray = jsonPathExpression.split("\\*");
		if(keyArray.length == 2) {
            // Same derivation as the other batch methods; an empty result means the input is a
            // top-level array.
            String arrayKey=jsonPathExpression.substring(Math.min(jsonPathExpression.indexOf(".") + 1,jsonPathExpression.indexOf("*") - 1),jsonPathExpression.indexOf("*") - 1);
            // The text after the last '.' is the key that gets set.
            String newKey=jsonPathExpression.substring(jsonPathExpression.lastIndexOf(".") + 1,jsonPathExpression.length());
            // Filled only in the nested-array case below.
            JSONObject newJson=new JSONObject();

            if (StringUtils.isEmpty(arrayKey)) {
                JSONArray array=JSONArray.parseArray(json.toJSONString());
                //default 值为空
                String valueKey="";
                //取其他字段值作为新值
                if(StringUtils.isNotEmpty(value)&&value.contains("*")) {
                    // Here valueKey is the text after the last '.', so "$[*].other" gives other.
                    valueKey =value.substring(value.lastIndexOf(".") + 1, value.length());
                }
                if (null!=array&&array.size()>0) {
                    for (Object obj:array) {
                        JSONObject target=(JSONObject) obj;
                        if (StringUtils.isNotEmpty(valueKey)) {
                            target.put(newKey, target.get(valueKey));
                        }else {
                            // A null value is stored as is when value is null.
                            target.put(newKey,value);
                        }
                    }
                }
                return array!=null?(JSON)JSON.parse(array.toJSONString()):new JSONArray();

            }
            // Edits happen on a copy of the object.
            JSONObject jsonObject=JSONObject.parseObject(json.toJSONString());
            //取其他字段值作为新值
            String valueKey="";
            if (StringUtils.isNotEmpty(value)&&value.contains("*")) {
                valueKey = value.substring(value.lastIndexOf(".") + 1,value.length());
            }
            // The result is rebuilt key by key; other top-level keys are carried over unchanged.
            for (Iterator iterator= jsonObject.keySet().iterator();iterator.hasNext();){
                String key=(String)iterator.next();
                if (key.equals(arrayKey)) {
                    JSONArray array=jsonObject.getJSONArray(key);
                    JSONArray newArray =new JSONArray();
                    for (Object temp:array) {
                        JSONObject oldJson=(JSONObject)temp;
                        if (StringUtils.isNotEmpty(valueKey)) {
                            oldJson.put(newKey, oldJson.get(valueKey));
                        }else {
                            oldJson.put(newKey,value);
                        }
                        newArray.add(oldJson);

                    }
                    newJson.put(arrayKey, newArray);
                }else {
                    newJson.put(key,jsonObject.get(key));
                }
            }
            // Returns a new JSON built from newJson.
            return (JSON)JSON.parse(newJson.toJSONString());
	    }else if (keyArray.length == 3) {
            //格式如$.list[*].subList[*].key
            JSONObject jsonObject=JSONObject.parseObject(json.toJSONString());
            // For "$.list[*].sub[*].key", firstKey is list, secKey is sub and targetKey is key.
            String firstKey =keyArray[0].substring(keyArray[0].indexOf(".") + 1, keyArray[0].indexOf("["));
            String secKey =keyArray[1].substring(keyArray[1].indexOf(".") + 1, keyArray[1].indexOf("["));
            String targetKey=keyArray[2].substring(keyArray[2].indexOf(".") + 1, keyArray[2].length());
            //取其他字段值作为新值
            String valueKey="";
            if(value.contains("*")) {
                String[] valueArray=value.split("\\*");
                // The third '*' piece of value names the field to copy.
                valueKey =valueArray[2].substring(valueArray[2].indexOf(".") + 1, valueArray[2].length());
            }
            if (StringUtils.isNotEmpty(firstKey)) {
                for (Iterator iterator= jsonObject.keySet().iterator();iterator.hasNext();){
                    String key=(String)iterator.next();
                    if (key.equals(firstKey)) {
                        JSONArray array=jsonObject.getJSONArray(key);
                        for (Object temp:array) {
                            JSONObject secJson=(JSONObject)temp;
                            for (Iterator secIterator= secJson.keySet().iterator();secIterator.hasNext();){
                                String secAllkey=(String)secIterator.next();
                                if (secAllkey.equals(secKey)) {
                                    JSONArray secArray=secJson.getJSONArray(secAllkey);
                                    for (Object targetTemp:secArray) {
                                        JSONObject target=(JSONObject)targetTemp;
                                        if (StringUtils.isNotEmpty(valueKey)) {
                                            target.put(targetKey, target.get(valueKey));
                                        } else {
                                            target.put(targetKey,value);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The edited copy is parsed again for the return value.
            return (JSON)JSON.parse(jsonObject.toJSONString());
        }else if (keyArray.length == 4) {
            //格式如$.list[*].subList[*].thirdList[*].key
            JSONObject jsonObject=JSONObject.parseObject(json.toJSONString());
            String firstKey =keyArray[0].substring(keyArray[0].indexOf(".") + 1, keyArray[0].indexOf("["));
            String secKey =keyArray[1].substring(keyArray[1].indexOf(".") + 1, keyArray[1].indexOf("["));
            String thirdKey =keyArray[2].substring(keyArray[2].indexOf(".") + 1, keyArray[2].indexOf("["));
            // Four pieces: three array names, then the key to set.
            String targetKey=keyArray[3].substring(keyArray[3].indexOf(".") + 1, keyArray[3].length());
            //取其他字段值作为新值
            String valueKey="";
            if(value.contains("*")) {
                String[] valueArray=value.split("\\*");
                // value must split into four pieces when it contains '*'.
                valueKey =valueArray[3].substring(valueArray[3].indexOf(".") + 1, valueArray[3].length());
            }
            if (StringUtils.isNotEmpty(firstKey)) {
                for (Iterator iterator= jsonObject.keySet().iterator();iterator.hasNext();){
                    String key=(String)iterator.next();
                    if (key.equals(firstKey)) {
                        JSONArray array=jsonObject.getJSONArray(key);
                        for (Object temp:array) {
                            JSONObject secJson=(JSONObject)temp;
                            for (Iterator secIterator= secJson.keySet().iterator();secIterator.hasNext();){
                                String secAllkey=(String)secIterator.next();
                                if (secAllkey.equals(secKey)) {
                                    JSONArray secArray=secJson.getJSONArray(secAllkey);
                                    for (Object thirdTemp:secArray) {
                                        JSONObject thirdJson=(JSONObject)thirdTemp;
                                        for (Iterator thirdIterator= thirdJson.keySet().iterator();thirdIterator.hasNext();){
                                            String thirdAllkey=(String)thirdIterator.next();
                                            if (thirdAllkey.equals(thirdKey)) {
                                                JSONArray thirdArray=thirdJson.getJSONArray(thirdKey);
                                                for (Object targetTemp:thirdArray) {
                                                    JSONObject target=(JSONObject)targetTemp;
                                                    if (StringUtils.isNotEmpty(valueKey)) {
                                                        target.put(targetKey, target.get(valueKey));
                                                    } else {
                                                        target.put(targetKey,value);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Returns the edited copy; the input object is untouched.
            return (JSON)JSON.parse(jsonObject.toJSONString());
        }
		// Paths with no '*' or more than three return the input unchanged.
		return json;
	}

	/**
	 * 替换json key, 替换旧的json key形式返回新的json key json array
	 *
	 * @param json
	 * @param jsonPathExpression
	 * @param value
	 * @return
	 */
	public static JSON replaceOldJsonByJsonPathBatch(JSON json, String jsonPathExpression, String value) {
		// Sets an existing or new key on every element of one, two or three nested arrays. No key
		// is removed, unlike replaceOldJsonByAndNewKeyJsonPathBatch. The steps match
		// addNewKeyJsonPathBatch, except that the top-level array case takes valueKey from the
		// second '*' piece of value.
		String[] keyArray = jsonPathExpression.split("\\*");
        if(keyArray.length == 2) {
            // "$.list[*].name" gives list, and "$[*].name" gives an empty name, meaning a
            // top-level array.
            String arrayKey=jsonPathExpression.substring(Math.min(jsonPathExpression.indexOf(".") + 1,jsonPathExpression.indexOf("*") - 1),jsonPathExpression.indexOf("*") - 1);
            String newKey=jsonPathExpression.substring(jsonPathExpression.lastIndexOf(".") + 1,jsonPathExpression.length());

            if (StringUtils.isEmpty(arrayKey)) {
                JSONArray array=JSONArray.parseArray(json.toJSONString());
                //default 值为空
                String valueKey="";
                //取其他字段值作为新值
                if(value.contains("*")) {
                    String[] valueArray=value.split("\\*");
                    // For value "$[*].code", this gives code.
                    valueKey =valueArray[1].substring(valueArray[1].indexOf(".") + 1, valueArray[1].length());
                }
                if (null!=array&&array.size()>0) {
                    for (Object obj:array) {
                        JSONObject target=(JSONObject) obj;
                        if (StringUtils.isNotEmpty(valueKey)) {
                            target.put(newKey, target.get(valueKey));
                        } else {
                            target.put(newKey,value);
                        }
                    }
                }
                return array!=null?(JSON)JSON.parse(array.toJSONString()):new JSONArray();

            }
            // newJson collects the rebuilt object, key by key.
            JSONObject newJson=new JSONObject();
            JSONObject jsonObject=JSONObject.parseObject(json.toJSONString());
            String valueKey="";
            if (StringUtils.isNotEmpty(value)&&value.contains("*")) {
                valueKey = value.substring(value.lastIndexOf(".") + 1,value.length());
            }
            // As in addNewKeyJsonPathBatch, the result is rebuilt key by key, keeping the other
            // top-level keys.
            for (Iterator iterator= jsonObject.keySet().iterator();iterator.hasNext();){
                String key=(String)iterator.next();
                if (key.equals(arrayKey)) {
                    JSONArray array=jsonObject.getJSONArray(key);
                    JSONArray newArray =new JSONArray();
                    for (Object temp:array) {
                        JSONObject oldJson=(JSONObject)temp;
                        if (StringUtils.isNotEmpty(valueKey)) {
                            oldJson.put(newKey, oldJson.get(valueKey));
                        } else {
                            oldJson.put(newKey,value);
                        }
                        newArray.add(oldJson);
                    }
                    newJson.put(arrayKey, newArray);
                }else {
                    newJson.put(key,jsonObject.get(key));
                }
            }
            // Returns a new JSON built from newJson.
            return (JSON)JSON.parse(newJson.toJSONString());
        }else if (keyArray.length == 3) {
            //格式如$.list[*].subList[*].key
            JSONObject jsonObject=JSONObject.parseObject(json.toJSONString());
            String firstKey =keyArray[0].substring(keyArray[0].indexOf(".") + 1, keyArray[0].indexOf("["));
            String secKey =keyArray[1].substring(keyArray[1].indexOf(".") + 1, keyArray[1].indexOf("["));
            // The key written in each innermost element.
            String targetKey=keyArray[2].substring(keyArray[2].indexOf(".") + 1, keyArray[2].length());
            //取其他字段值作为新值
            String valueKey="";
            if(value.contains("*")) {
                String[] valueArray=value.split("\\*");
                // The third piece of value, after '.', names the field copied from the same
                // element.
                valueKey =valueArray[2].substring(valueArray[2].indexOf(".") + 1, valueArray[2].length());
            }
            if (StringUtils.isNotEmpty(firstKey)) {
                for (Iterator iterator= jsonObject.keySet().iterator();iterator.hasNext();){
                    String key=(String)iterator.next();
                    if (key.equals(firstKey)) {
                        JSONArray array=jsonObject.getJSONArray(key);
                        for (Object temp:array) {
                            JSONObject secJson=(JSONObject)temp;
                            for (Iterator secIterator= secJson.keySet().iterator();secIterator.hasNext();){
                                String secAllkey=(String)secIterator.next();
                                if (secAllkey.equals(secKey)) {
                                    JSONArray secArray=secJson.getJSONArray(secAllkey);
                                    for (Object targetTemp:secArray) {
                                        JSONObject target=(JSONObject)targetTemp;
                                        if (StringUtils.isNotEmpty(valueKey)) {
                                            target.put(targetKey, target.get(valueKey));
                                        } else {
                                            target.put(targetKey,value);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The edited copy is parsed again for the return value.
            return (JSON)JSON.parse(jsonObject.toJSONString());
        }else if (keyArray.length == 4) {
            //格式如$.list[*].subList[*].thirdList[*].key
            JSONObject jsonObject=JSONObject.parseObject(json.toJSONString());
            String firstKey =keyArray[0].substring(keyArray[0].indexOf(".") + 1, keyArray[0].indexOf("["));
            String secKey =keyArray[1].substring(keyArray[1].indexOf(".") + 1, keyArray[1].indexOf("["));
            String thirdKey =keyArray[2].substring(keyArray[2].indexOf(".") + 1, keyArray[2].indexOf("["));
            // The fourth piece gives the key set in elements of the third-level array.
            String targetKey=keyArray[3].substring(keyArray[3].indexOf(".") + 1, keyArray[3].length());
            //取其他字段值作为新值
            String valueKey="";
            if(value.contains("*")) {
                String[] valueArray=value.split("\\*");
                valueKey =valueArray[3].substring(valueArray[3].indexOf(".") + 1, valueArray[3].length());
            }
            if (StringUtils.isNotEmpty(firstKey)) {
                for (Iterator iterator= jsonObject.keySet().iterator();iterator.hasNext();){
                    String key=(String)iterator.next();
                    if (key.equals(firstKey)) {
                        JSONArray array=jsonObject.getJSONArray(key);
                        for (Object temp:array) {
                            JSONObject secJson=(JSONObject)temp;
                            for (Iterator secIterator= secJson.keySet().iterator();secIterator.hasNext();){
                                String secAllkey=(String)secIterator.next();
                                if (secAllkey.equals(secKey)) {
                                    JSONArray secArray=secJson.getJSONArray(secAllkey);
                                    for (Object thirdTemp:secArray) {
                                        JSONObject thirdJson=(JSONObject)thirdTemp;
                                        for (Iterator thirdIterator= thirdJson.keySet().iterator();thirdIterator.hasNext();){
                                            String thirdAllkey=(String)thirdIterator.next();
                                            if (thirdAllkey.equals(thirdKey)) {
                                                JSONArray thirdArray=thirdJson.getJSONArray(thirdKey);
                                                for (Object targetTemp:thirdArray) {
                                                    JSONObject target=(JSONObject)targetTemp;
                                                    if (StringUtils.isNotEmpty(valueKey)) {
                                                        target.put(targetKey, target.get(valueKey));
                                                    } else {
                                                        target.put(targetKey,value);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Returns the edited copy; the input object is untouched.
            return (JSON)JSON.parse(jsonObject.toJSONString());
        }
		// Returned unchanged for paths with no '*' or more than three.
		return json;
	}

	/**
	 * json中新增 单或多元素
	 *
	 * @param json
	 * @param jsonPathExpression
	 * @param value
	 * @return
	 */
	public static JSON addToJsonByJsonPath(JSON json, String jsonPathExpression, String value) {
		// A path with '*' goes to the batch method, which returns a new object. Without one,
		// JSONPath.set changes the given json in place, and that same object is returned. Callers
		// should use the return value either way.
		if (jsonPathExpression.contains("*"))
			return addNewKeyJsonPathBatch(json, jsonPathExpression, value);
		else {
			JSONPath jsonPath = JSONPath.compile(jsonPathExpression);
			// value is stored as a string.
			jsonPath.set(json, value);
		}
		return json;
	}

	/**
	 * 通过Xpath获取XML上的某元素值
	 *
	 * @param element
	 * @param xpathExpression
	 * @return
	 */
	public static String getXmlValueByXpath(Element element, String xpathExpression) {
		Node node = null;

		try {
			// The namespace fallback runs only if the plain selection throws. It maps the prefixes
			// found under element, and returns null when the path selects nothing.
			node = element.selectSingleNode(xpathExpression);
		} catch (Exception e) {
			// 处理XML命名空间
			Map nsMap = new HashMap<>();
			// Holds prefix-to-URI pairs from element and all its descendants, so the XPath can
			// resolve prefixes used below element.
			nsMap = getNamespaceMap(nsMap, element);
			XPath xPath = element.createXPath(xpathExpression);
			xPath.setNamespaceURIs(nsMap);
			Node node2 = xPath.selectSingleNode(element);
			return node2 != null ? node2.getText() : null;
		}
		// For an attribute, getText gives its value. For an element, it gives the element's own
		// text.
		if (node != null)
			return node.getText();
		else
			return null;
	}

	/**
	 * 通过Xpath获取XML上的某元素值list
	 *
	 * @param element
	 * @param xpathExpression
	 * @return
	 */
	public static List<Node> getXmlValuesByXpath(Element element, String xpathExpression) {

		// Returns every match. The namespace fallback runs on any exception from the first
		// attempt.
		List<Node> nodes = null;

		try {
			nodes = element.selectNodes(xpathExpression);
		} catch (Exception e) {
			// 处理XML命名空间
			Map nsMap = new HashMap<>();
			// The prefix map comes from element and its descendants only.
			nsMap = getNamespaceMap(nsMap, element);
			XPath xPath = element.createXPath(xpathExpression);
			xPath.setNamespaceURIs(nsMap);
			List<Node> node2 = xPath.selectNodes(element);
			return node2;
		}

		return nodes;

	}

	/**
	 * 通过Xpath获取XML上的某元素值 当遇到命名空间的时候
	 *
	 * @param document
	 * @param xpathExpression
	 * @return
	 */
	public static String getXmlValueByXpath(Document document, String xpathExpression) {
		Node node = null;
		try {
			// A path with prefixes that are undeclared in the XPath context throws. The fallback
			// then collects the prefix-to-URI pairs from the whole tree and evaluates again; it
			// returns a node's text, or null if nothing matches.
			node = document.selectSingleNode(xpathExpression);
		} catch (Exception e) {
			// 处理XML命名空间
			Map nsMap = new HashMap<>();

			// 获取所有命名空间
			nsMap = getNamespaceMap(nsMap, document.getRootElement());
			// Evaluated against the document, so an absolute path resolves from the root.
			XPath xPath = document.createXPath(xpathExpression);
			xPath.setNamespaceURIs(nsMap);
			Node node2 = xPath.selectSingleNode(document);
			return node2 != null ? node2.getText() : null;

		}
		if (node != null)
			return node.getText();
		else
			return null;
	}

	/**
	 * document根据xpath替换内容
	 * 根据xpath定位的对象替换为newXpath对象的Node,  newXpath应与xpath在同一父节点下
	 *
	 * @param document
	 * @param xpathExpression 定位的对象
	 * @param newXpathExpression 应与xpathExpression在同一父节点下
	 * @param value
	 * @return
	 */
	public static Document replaceXmlByXpath(Document document, String xpathExpression, String newXpathExpression, String value) {
		// With a null newXpathExpression, every match gets value as its text. Otherwise each match
		// is detached and handed to the private addToXmlByXpath. When that path already matches
		// nodes, the moved node takes the target's name and is added to the target's parent.
		try {
			// No namespace fallback here. A path that needs prefixes throws, and the exception is
			// logged by the catch below.
			List<Node> nodeList = document.selectNodes(xpathExpression);
			for (Node node : nodeList) {
				if (newXpathExpression == null) {
					node.setText(value);
				} else {
					node.detach(); // 从原有的父节点移除
					addToXmlByXpath(document, newXpathExpression, node, value);
				}
			}
		} catch (Exception e) {
			// The log line includes the document's toString and all three arguments. Nodes handled
			// before the failure stay changed.
			logger.error("replaceXmlByXpath failed.[" + document + "][" + xpathExpression + "][" + newXpathExpression + "][" + value + "]", e);
		}

		return document;

	}

	/**
	 * document根据xpath删除该节点内容
	 *
	 * @param document
	 * @param xpathExpression
	 * @return
	 */
	public static Document deleteFromXmlByXpath(Document document, String xpathExpression) {
		// Detaches every node the path selects. If the plain selection throws XPathException, the
		// fallback removes only the first match.
		try {
			List<Node> nodeList = null;
			try {
				nodeList = document.selectNodes(xpathExpression);
			} catch (XPathException e) {
				// 处理XML命名空间
				Map nsMap = new HashMap<>();

				// 获取所有命名空间
				nsMap = getNamespaceMap(nsMap, document.getRootElement());
				XPath xPath = document.createXPath(xpathExpression);
				xPath.setNamespaceURIs(nsMap);
				// selectSingleNode means one node at most is removed on this path.
				Node node = xPath.selectSingleNode(document);
				if (node != null) {
					node.detach(); // 从xml原有的父节点移除
				}
				return document;
			}
			// Detaching removes each node from its parent, along with its subtree.
			for (Node node : nodeList) {
				node.detach(); // 从xml原有的父节点移除
			}
		} catch (Exception e) {
			// Other exceptions are logged, and the document is returned as it stands.
			logger.error("deleteFromXmlByXpath failed.[" + document + "][" + xpathExpression + "]", e);
		}
		return document;
	}

	/**
	 * document根据xpath添加该节点内容
	 *
	 * @param document
	 * @param xpathExpression
	 * @return
	 */
	public static Document addToXmlByXpath(Document document, String xpathExpression, String value) {
		// Passes no node to move, so value becomes the text of the element that is found or
		// created.
		return addToXmlByXpath(document, xpathExpression, null, value);
	}

	/**
	 * document根据xpath添加添加Node
	 *
	 * @param document
	 * @param xpathExpression 可能是新增多级元素 如/PARENT/CHILD1/CHILD2 如果/PARENT/CHILD1不存在 则创建
	 * @param oldNode
	 * @param value  可能为null
	 * @return
	 */
	private static Document addToXmlByXpath(Document document, String xpathExpression, Node oldNode, String value) {
		// Has three outcomes. If the path matches, each match gets a same-named sibling holding
		// value, or receives oldNode. If it matches nothing, the nearest existing ancestor is
		// found, and the missing steps are created there by addSubElement. If the plain selection
		// throws XPathException, the namespace-aware fallback edits or creates a single target.
		try {
			List<Node> nodeList = null;
			try {
				nodeList = document.selectNodes(xpathExpression);
			} catch (XPathException e) {
				// 处理XML命名空间
				Map nsMap = new HashMap<>();

				// 获取所有命名空间
				nsMap = getNamespaceMap(nsMap, document.getRootElement());

				XPath xPath = document.createXPath(xpathExpression);
				xPath.setNamespaceURIs(nsMap);
				// In this fallback, an existing target has its text replaced, rather than getting
				// a sibling added as in the plain branch.
				Node node = xPath.selectSingleNode(document);
				// 空的获取上级节点
				if (node == null) {
					// 获取上级节点
					String parentExpression = xpathExpression.substring(0, xpathExpression.lastIndexOf("/"));
					// 所要加的节点值
					String name = xpathExpression.substring(xpathExpression.lastIndexOf("/") + 1, xpathExpression.length());
					// For "/a:r/a:b/a:c", the parent path is "/a:r/a:b" and the new element's name
					// is a:c.
					XPath parentPath = document.createXPath(parentExpression);
					parentPath.setNamespaceURIs(nsMap);
					Node parentNode = parentPath.selectSingleNode(document);
					if (parentNode == null) {
						// Missing ancestors are built by createParentNode, and the parent is then
						// selected again.
						document = createParentNode(document, parentExpression, nsMap);
						parentNode = parentPath.selectSingleNode(document);
					}
					// If the parent still cannot be found, the cast yields null, and the
					// NullPointerException is logged by the outer catch.
					Element parentEle = (Element) parentNode;
					parentEle.addElement(name).setText(value);
					return document;
				} else {
					node.setText(value);
					return document;
				}

			}

			if (nodeList.isEmpty()) {
				// Steps are pushed from last to first, trimming the path each time, until some
				// prefix of it matches. With only <r> present, "/r/a/b/c" pushes c, b and a, stops
				// at "/r", and addSubElement then builds a, b and c under r.
				String[] pathArray = xpathExpression.split("/");
				Stack<String> pathStack = new Stack<String>();
				for (int i = pathArray.length - 1; i >= 0; i--) {
					String path = pathArray[i];
					// A step such as *[name()='c'] becomes "'c'" after the '=' with the ']'
					// dropped, and then c after the quotes are stripped.
					if (path.startsWith("*[") && path.indexOf("=") > 0) { // 形如*[name()='xxx']时取出元素名
						path = path.substring(path.indexOf("=") + 1, path.length() - 1);
						if (path.startsWith("'"))
							path = path.substring(path.indexOf("'") + 1, path.length() - 1);
					}
					pathStack.push(path);
					// Drops the last step, which is already on the stack.
					xpathExpression = xpathExpression.substring(0, xpathExpression.lastIndexOf("/"));
					// When only slashes remain, even the first step is missing. With root r,
					// "/x/c" stops here with nothing matched, and the document is returned
					// unchanged.
					if ("".equals(xpathExpression.replace("/", ""))) {
						break;
					}
					// The trimmed paths are selected without a namespace map.
					nodeList = document.selectNodes(xpathExpression);
					if (nodeList.isEmpty())
						continue;
					else
						break;

				}
				if (!nodeList.isEmpty())
					addSubElement(pathStack, value, nodeList, oldNode);
				return document;
			}

			for (Node node : nodeList) {
				if (oldNode != null) {
					// The moved node is renamed to the target's name and appended to the target's
					// parent, after the existing children.
					oldNode.setName(node.getName());
					if (value != null)
						oldNode.setText(value);
					node.getParent().add(oldNode);

				}
				else {
					// 如果根节点具有命名空间，那么公共节点在xpath中不带命名空间的情况在添加的时候会产生xmlns＝“”
					if(isHasChildNameSpace(document.getRootElement())) {
						node.setText(value);
					}else {
						// Adds a sibling after the existing ones: <r><a>1</a></r> with path /r/a
						// and value 2 becomes <r><a>1</a><a>2</a></r>.
						node.getParent().addElement(node.getName()).setText(value);
					}

				}
			}
		} catch (Exception e) {
			// Logged with the path as it stood when the failure happened; the walk-back may have
			// shortened it.
			logger.error("addToXmlByXpath failed.[" + document + "][" + xpathExpression + "]", e);
		}
		return document;
	}

	/**
	 * Creates one path level per call. It pops the next step name and adds it under every node in
	 * nodeList, then recurses with the new elements as parents. At the last step it sets value or
	 * attaches oldNode.
	 */
	private static void addSubElement(Stack<String> pathStack, String value, List<Node> nodeList, Node oldNode) {
		List<Node> subNodeList = new ArrayList<Node>();
		String path = pathStack.pop();
		for (Node node : nodeList) {
			// An empty stack after the pop means this is the final step, so the new element gets
			// the value or the moved node.
			if (pathStack.isEmpty()) {// 创建的同时赋值
				if (oldNode != null) {
					oldNode.setName(path);
					if (value != null)
						oldNode.setText(value);
					// At the final step oldNode goes under the node with the popped step's name;
					// further parents get a copy, because a node has only one parent.
					((Element) node).add(oldNode.getParent() == null ? oldNode : (Node) oldNode.clone());

				} else {
					// value stays unset when it is null, leaving an empty element.
					Element element = ((Element) node).addElement(path);
					if (value != null)
						element.setText(value);
				}

			} else {
				// Intermediate levels are created empty. Each parent gets its own branch of the
				// chain.
				Element element = ((Element) node).addElement(path);
				subNodeList.add(element);// 此时的subNodeList是本轮新创建的节点，作为下一层的父节点
			}
		}
		// Recursion ends when every step has been popped.
		if (!pathStack.isEmpty()) {
			addSubElement(pathStack, value, subNodeList, oldNode);
		}
	}

	/**
	 * Reads the encoding from an XML declaration and falls back to UTF-8. Splitting on space, '='
	 * and quotes turns <?xml version="1.0" encoding="ISO-8859-1"?> into <?xml, version, 1.0,
	 * encoding and ISO-8859-1, so the token after encoding is returned.
	 */
	private static String getEncoding(String text) {
		String result = null;

		String xml = text.trim();

		if (xml.startsWith("<?xml")) { //$NON-NLS-1$
			// A declaration with no "?>" gives end -1, and substring throws.
			int end = xml.indexOf("?>"); //$NON-NLS-1$
			String sub = xml.substring(0, end);
			StringTokenizer tokens = new StringTokenizer(sub, " =\"'"); //$NON-NLS-1$

			while (tokens.hasMoreTokens()) {
				String token = tokens.nextToken();
				if ("encoding".equals(token)) { //$NON-NLS-1$
					if (tokens.hasMoreTokens()) {
						result = tokens.nextToken();
					}
					break;
				}
			}
		}
		// No declaration, or no encoding in it, gives UTF-8.
		if (result == null)
			result = "UTF-8"; //$NON-NLS-1$

		return result;
	}

	/**
	 * Json具有排序功能 有序的
	 *
	 * @param jsonString
	 * @return
	 */
	public static JSON readJson(String jsonString) {
		try {
			// OrderedField keeps object keys in their text order. Scalars and parse errors give
			// null.
			Object json = JSON.parse(jsonString, Feature.OrderedField);
			if (!(json instanceof JSON))
				return null;
			return (JSON) json;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Parses from a character stream, so a declared encoding does not change how the characters
	 * are decoded. Malformed text throws DocumentException.
	 */
	public static Document readDocument(String xml) throws DocumentException {
		InputSource source = new InputSource(new StringReader(xml));
		// Uses the calling thread's own reader.
		return reader.get().read(source);
	}

	/**
	 * 按原报文的xml头输出
	 *
	 * @param document
	 * @param xml
	 * @return
	 */
	public static String returnXmlString(Document document, String xml) {
		// The original text's declared encoding is set on the document for output.
		document.setXMLEncoding(getEncoding(xml));
		// The check is made on the untrimmed text, while getEncoding trims it. Text with a
		// declaration is written as the full document, declaration included; otherwise only the
		// root element's markup is written.
		if (xml.startsWith("<?xml"))//$NON-NLS-1$
			return document.asXML();
		else {
			return document.getRootElement().asXML();
		}
	}

	/**
	 * Walks element and all its descendants depth first and records each element's prefix and URI
	 * in the given map, which is also returned. A prefix seen again overwrites the URI stored for
	 * it. Prefixes used only on attributes are not collected.
	 */
	public static Map getNamespaceMap(Map map, Element element) {
		if (element.getNamespace() != null) {
			map.put(element.getNamespacePrefix(), element.getNamespaceURI());
		}

		for (Iterator it = element.elementIterator(); it.hasNext();) {
			Element childElement = (Element) it.next();
			getNamespaceMap(map, childElement);
		}
		return map;
	}

	// 当不存在父节点的时候，则创建该父节点，子节点为空
	public static Document createParentNode(Document document, String xpathExpression, Map nsMap) {
		// 获取上级节点
		String parentExpression = xpathExpression.substring(0, xpathExpression.lastIndexOf("/"));
		// 所要加的节点值
		String name = xpathExpression.substring(xpathExpression.lastIndexOf("/") + 1, xpathExpression.length());
		// Makes sure the parent of the path exists, then adds an empty element named by the last
		// step. For "/r/a/b" with only r present, it recurses to add a under r, selects /r/a
		// again, and then adds b.
		XPath parentPath = document.createXPath(parentExpression);
		parentPath.setNamespaceURIs(nsMap);
		Node parentNode = parentPath.selectSingleNode(document);
		if (parentNode == null) {
			// The recursive call adds the missing parent, so the selection just after it can find
			// it.
			createParentNode(document, parentExpression, nsMap);
			parentNode = parentPath.selectSingleNode(document);
		}
		Element parentEle = (Element) parentNode;
		// If the parent still cannot be found, nothing is added.
		if (parentEle != null) {
			parentEle.addElement(name).setText("");
		}
		return document;

	}

	/**
	 * document根据xpath添加具有子元素的节点
	 *
	 * @param document
	 * @param xpathExpression 可能是多级元素 如/PARENT/CHILD1/CHILD2
	 * @return
	 */
	public static Document addHasChildToXmlByXpath(Document document, String xpathExpression, List<Element> newElementList) {
		// Appends a clone of every element in newElementList under each node the path selects.
		// Missing steps are created first, either by walking back to an existing ancestor or, in
		// the namespace fallback, by createParentNode. The caller's elements are never attached
		// themselves.
		try {
			List<Element> nodeList = null;
			try {
				nodeList = document.selectNodes(xpathExpression);
			} catch (XPathException e) {
				// 处理XML命名空间
				Map nsMap = new HashMap<>();

				// 获取所有命名空间
				nsMap = getNamespaceMap(nsMap, document.getRootElement());
				XPath xPath = document.createXPath(xpathExpression);
				xPath.setNamespaceURIs(nsMap);
				Node node = xPath.selectSingleNode(document);
				// 空的获取上级节点
				if (node == null) {
					// 获取上级节点
					String parentExpression = xpathExpression.substring(0, xpathExpression.lastIndexOf("/"));
					// 所要加的节点值
					String name = xpathExpression.substring(xpathExpression.lastIndexOf("/") + 1, xpathExpression.length());
					XPath parentPath = document.createXPath(parentExpression);
					parentPath.setNamespaceURIs(nsMap);
					Node parentNode = parentPath.selectSingleNode(document);
					if (null == parentNode) {
						// 创建上级父节点
						document = createParentNode(document, xpathExpression, nsMap);
						// createParentNode gets the full path, so it creates the target as an
						// empty element, along with any missing ancestors. The target is then
						// selected again.
						parentNode = xPath.selectSingleNode(document);
					} else {
						// The parent exists but the target does not, so the target itself is
						// created as an empty element, and the clones are added inside it.
						document = createParentNode(document, xpathExpression, nsMap);
						parentNode = xPath.selectSingleNode(document);
					}
					Element parentEle = (Element) parentNode;
					for (int j = 0; j < newElementList.size(); j++) {
						Element newElement = newElementList.get(j);
						// A clone per target keeps the caller's elements detached and gives each
						// target its own copy.
						parentEle.add((Element) newElement.clone());
					}

					return document;
				} else {
					// The target already exists, so clones go straight into it.
					Element parentEle = (Element) node;
					for (int j = 0; j < newElementList.size(); j++) {
						Element newElement = newElementList.get(j);
						parentEle.add((Element) newElement.clone());
					}
					return document;
				}

			}
			// Kept because the walk-back below shortens xpathExpression.
			String newPath = xpathExpression;
			if (nodeList.isEmpty()) {
				// The same walk-back as addToXmlByXpath, but steps are pushed as written, with no
				// *[name()=...] handling.
				String[] pathArray = xpathExpression.split("/");
				Stack<String> pathStack = new Stack<String>();
				for (int i = pathArray.length - 1; i >= 0; i--) {
					String path = pathArray[i];
					pathStack.push(path);
					xpathExpression = xpathExpression.substring(0, xpathExpression.lastIndexOf("/"));
					if ("".equals(xpathExpression.replace("/", ""))) {
						break;
					}
					nodeList = document.selectNodes(xpathExpression);
					if (nodeList.isEmpty())
						continue;
					else
						break;

				}
				if (!nodeList.isEmpty()) {
					// Builds the missing chain of empty elements; the full path is then selected
					// again to find the new targets.
					addSubHasChildElement(pathStack, nodeList);
					List<Element> elementList = document.selectNodes(newPath);
					appendElement(newElementList, elementList);
					// Prints the whole document to standard output.
					System.out.println(document.asXML());
				}
				return document;
			}
			// Targets exist, so clones are appended to each.
			appendElement(newElementList, nodeList);
		} catch (Exception e) {
			logger.error("addHasChildToXmlByXpath failed.[" + document + "][" + xpathExpression + "]", e);
		}
		return document;
	}

	/**
	 * Each target gets a clone of every new element, in list order.
	 */
	private static void appendElement(List<Element> newElementList, List<Element> nodeList) {
		for (int i = 0; i < nodeList.size(); i++) {
			Element element = nodeList.get(i);
			for (int j = 0; j < newElementList.size(); j++) {
				Element newElement = newElementList.get(j);
				element.add((Element) newElement.clone());
			}
		}
	}

	/**
	 * Like addSubElement but with no value. Every created level is empty, and the deepest level
	 * receives the clones afterwards.
	 */
	private static void addSubHasChildElement(Stack<String> pathStack, List<Element> nodeList) {
		List<Element> subNodeList = new ArrayList<Element>();
		String path = pathStack.pop();
		for (Node node : nodeList) {

			Element element = ((Element) node).addElement(path);
			subNodeList.add(element);// 此时的subNodeList是本轮新创建的节点，作为下一层的父节点
		}
		if (!pathStack.isEmpty()) {
			addSubHasChildElement(pathStack, subNodeList);
		}
	}

	// 判断新值是否有子元素
	public static boolean newValueIsHasChild(Document document, String newValue) {
		// True only when the selected node has at least one child element. The namespace fallback
		// runs on any exception from the first attempt, including a failed cast.
		Element node = null;
		try {
			node = (Element) document.selectSingleNode(newValue);
		} catch (Exception e) {
			// 处理XML命名空间
			Map nsMap = new HashMap<>();

			// 获取所有命名空间
			nsMap = getNamespaceMap(nsMap, document.getRootElement());
			XPath xPath = document.createXPath(newValue);
			xPath.setNamespaceURIs(nsMap);
			Element element = (Element) xPath.selectSingleNode(document);
			if (element != null && element.elements().size() > 0) {
				return true;
			} else {
				return false;
			}

		}
		// No match, or an element with only text, gives false.
		if (node != null && node.elements().size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * document根据xpath删除该节点的子元素
	 *
	 * @param document
	 * @param xpathExpression
	 * @return
	 */
	public static Document deleteHasNameSpaceFromXmlByXpath(Document document, String xpathExpression) {
		// Removes the child elements of every match, keeping the match itself, its text and its
		// attributes. In the namespace fallback, only the first match is emptied.
		try {
			List<Node> nodeList = null;
			try {
				nodeList = document.selectNodes(xpathExpression);
			} catch (XPathException e) {
				// 处理XML命名空间
				Map nsMap = new HashMap<>();

				// 获取所有命名空间
				nsMap = getNamespaceMap(nsMap, document.getRootElement());
				XPath xPath = document.createXPath(xpathExpression);
				xPath.setNamespaceURIs(nsMap);
				Node node = xPath.selectSingleNode(document);
				if (node != null) {
					// Only element children are detached; text nodes inside the match stay.
					for (Iterator it = ((Element) node).elementIterator(); it.hasNext();) {
						Element element = (Element) it.next();
						element.detach(); // 从原有的父节点移除
					}
				}
				return document;
			}
			for (Node node : nodeList) {
				for (Iterator it = ((Element) node).elementIterator(); it.hasNext();) {
					Element element = (Element) it.next();
					element.detach(); // 从原有的父节点移除
				}
			}
		} catch (Exception e) {
			// The log text carries the name deleteFromXmlByXpath, the same as the other delete
			// method.
			logger.error("deleteFromXmlByXpath failed.[" + document + "][" + xpathExpression + "]", e);
		}
		return document;
	}

	/**
	 * 判断子孙元素中是否有带命名空间前缀的元素
	 *
	 * @param element
	 * @return
	 */
	public static boolean isHasChildNameSpace(Element element) {

		// True when any descendant of element, not element itself, has a non-empty prefix.
		// Elements in a default namespace have an empty prefix and do not count.
		String childNameSpace = null;
		Iterator it = element.elementIterator();
		boolean found = false;
		while (it.hasNext()) {
			Element childElement = (Element) it.next();
			childNameSpace = childElement.getNamespacePrefix();
			if (StringUtils.isNotEmpty(childNameSpace)) {
				found = true;
			}
			// Once a match is found, no further subtrees are searched, although the remaining
			// siblings are still iterated.
			if (!found) {
				found = isHasChildNameSpace(childElement);
			}
		}
		return found;
	}
}
