package ru.lanvera.lanvera.rgclasses;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Разбор XML ответов сервера карт
 */
public class XMLParser {

    /**
     * DOM документ, или null, если текст не разбирается
     */
    public Document getDomElement(String xml) {
        try {
            InputSource is = new InputSource(new StringReader(xml));
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Текст первого вложенного элемента с этим тегом, "" если его нет
     */
    public String getValue(Element item, String tag) {
        if (item == null) return "";
        NodeList n = item.getElementsByTagName(tag);
        return n.getLength() > 0 ? getElementValue(n.item(0)) : "";
    }

    public String getElementValue(Node elem) {
        return elem == null ? "" : elem.getTextContent();
    }
}
