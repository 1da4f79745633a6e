/*
 * Base for response parsers that receive an XML body compressed as raw deflate data.
 * parseCompressedXml inflates the whole stream into a string and then builds a DOM Document from
 * it. Subclasses implement parse to walk that document with the getFirstByTag and getAttribute
 * helpers. Each read, inflate or XML failure becomes a TmsUpdateException with its own error code.
 */
package com.tellalix.chipdnamobile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

abstract class CompressedXmlParser {
    /**
     * Returns the first descendant with this tag at any depth, or null when none matches, since
     * item(0) on an empty list yields null.
     */
    protected Node getFirstByTag(String tag, Element element) {
        return element.getElementsByTagName(tag) != null ? element.getElementsByTagName(tag).item(0) : null;
    }
    /**
     * Returns null both when the node has no attributes and when the key is absent, so callers
     * cannot tell the two cases apart.
     */
    protected String getAttribute(Node node, String key) {
        NamedNodeMap map = node.getAttributes();
        if(map == null || map.getLength() == 0) return null;
        Node prop = map.getNamedItem(key);
        if (prop == null) return null;
        return prop.getNodeValue();
    }

    abstract void parse(InputStream stream) throws TmsUpdateException;

    protected Document parseCompressedXml(InputStream responseBodyStream) throws TmsUpdateException {
        InputStream inputStream = new ByteArrayInputStream(inflate(responseBodyStream).getBytes());
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        try {
            // Refusing DOCTYPE declarations blocks entity expansion in the response; a parser that
            // rejects the feature just continues without it.
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch(ParserConfigurationException ex) {
            // feature not supported by this parser
        }
        DocumentBuilder dBuilder;
        try {
            dBuilder = dbFactory.newDocumentBuilder();
        } catch(ParserConfigurationException ex) {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToParseResponseXml);
        }
        try {
            return dBuilder.parse(inputStream);
        } catch(SAXException ex) {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.ErrorParsingResponseXml);
        } catch(IOException ex) {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToReadResponseXml);
        }
    }

    private String inflate(InputStream responseBodyStream) throws TmsUpdateException {
        try {
            byte[] buff = new byte[1024];
            BlobAssembler assembler = new BlobAssembler();
            // With nowrap set to true, the Inflater expects raw deflate data with no zlib header
            // or checksum.
            Inflater inflater = new Inflater(true);
            InflaterInputStream uncompresser = new InflaterInputStream(responseBodyStream, inflater);
            int readCount;
            try {
                while((readCount = uncompresser.read(buff, 0, buff.length)) > 0) {
                    assembler.append(buff, 0, readCount);
                }
            } finally {
                // The stream was given its own Inflater, so closing the stream does not release
                // the native inflater; end() does that, and close() also closes the response
                // stream.
                inflater.end();
                uncompresser.close();
            }
            // The bytes are decoded with the platform default charset.
            return new String(assembler.toByteArray());
        } catch(IOException ex) {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToReadResponse);
        }
    }
}
