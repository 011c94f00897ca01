package com.adyen.library.util;

import android.util.Log;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a map written as XML, in the shape the tender requests use:
 * &lt;additionalData&gt;&lt;entry&gt;&lt;key&gt;k&lt;/key&gt;&lt;value&gt;v&lt;/value&gt;&lt;/entry&gt;...&lt;/additionalData&gt;.
 * Element names are compared without their namespace prefix, as in XmlUtil.
 */
public class XmlMap {

    private final static String tag = "adyen-lib-" + XmlMap.class.getSimpleName();

    /**
     * Only direct "entry" children are read; other children and whitespace are skipped. An entry
     * without a key is dropped, a missing value becomes "", and a repeated key keeps its last
     * value. The map keeps document order and is empty, never null, for a null or empty node.
     */
    public static Map<String, String> parseXml(Node node) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (node == null) {
            return map;
        }

        NodeList entries = node.getChildNodes();
        for (int i = 0; i < entries.getLength(); i++) {
            Node entry = entries.item(i);
            if (entry.getNodeType() != Node.ELEMENT_NODE || !"entry".equals(XmlUtil.removePrefix(entry.getNodeName()))) {
                continue;
            }

            String key = null;
            String value = "";
            NodeList fields = entry.getChildNodes();
            for (int j = 0; j < fields.getLength(); j++) {
                Node field = fields.item(j);
                if (field.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                String name = XmlUtil.removePrefix(field.getNodeName());
                if ("key".equals(name)) {
                    key = field.getTextContent();
                } else if ("value".equals(name)) {
                    value = field.getTextContent();
                }
            }

            if (key != null && key.length() > 0) {
                map.put(key, value);
            } else {
                Log.w(tag, "additional data entry without a key skipped");
            }
        }
        return map;
    }
}
