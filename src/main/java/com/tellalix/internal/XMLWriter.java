/*
 * Writes XML text straight to a Writer, keeping two pieces of state. The first is a stack of open
 * element names. The second is a flag for a start tag still waiting for its closing ">".
 * Attributes are legal only while that flag is set. Writing text or a child element closes the tag
 * first. Ending an element pops the stack and writes either "/>" or a full closing tag.
 */
package com.tellalix.internal;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Streaming XML writer. A start tag stays open for attributes until text, a child element or its
 * end is written; an element with no content is closed as an empty tag.
 */
public class XMLWriter {
    private final Writer m_writer;
    /**
     * The innermost open element is on top. writeEndElement pops it to name the closing tag.
     */
    private final Deque<String> m_elements = new ArrayDeque<String>();
    /**
     * True from the moment "<name" is written until its ">" or "/>".
     */
    private boolean m_startTagOpen;

    public XMLWriter(Writer writer) {
        m_writer = writer;
    }

    public void writeStartDocument() throws IOException {
        writeStartDocument(false);
    }

    /**
     * Writes the XML declaration, naming the encoding when the writer is an OutputStreamWriter.
     */
    public void writeStartDocument(boolean standalone) throws IOException {
        m_writer.write("<?xml version=\"1.0\"");
        if (m_writer instanceof OutputStreamWriter) {
            // Other kinds of Writer give a declaration without an encoding attribute.
            m_writer.write(" encoding=\"" + ((OutputStreamWriter) m_writer).getEncoding() + "\"");
        }
        if (standalone) {
            m_writer.write(" standalone=\"yes\"");
        }
        m_writer.write("?>");
    }

    public void writeStartElement(String name) throws IOException {
        // Closes the parent's start tag first, so this element becomes part of its content.
        closeStartTag();
        m_writer.write("<" + name);
        m_elements.push(name);
        m_startTagOpen = true;
    }

    public void writeAttributeString(String name, String value) throws IOException {
        // This fails after text or a child element has closed the tag, and before any element has
        // been started.
        if (!m_startTagOpen) {
            throw new IOException("Attribute " + name + " written outside a start tag");
        }
        // The name is written as given. Only the value is escaped.
        m_writer.write(" " + name + "=\"" + escape(value, true) + "\"");
    }

    public void writeString(String text) throws IOException {
        closeStartTag();
        // Null text writes nothing, but it still closes an open start tag.
        m_writer.write(escape(text, false));
    }

    public void writeElementString(String name, String text) throws IOException {
        // Empty or null text still closes the start tag. So writeElementString("b", "") gives
        // "<b></b>", not "<b/>".
        writeStartElement(name);
        writeString(text);
        writeEndElement();
    }

    public void writeEndElement() throws IOException {
        if (m_elements.isEmpty()) {
            throw new IOException("No element to end");
        }
        String name = m_elements.pop();
        // If the start tag is still open, the element has no content. It is then closed as an
        // empty tag, for example "<a x=\"1\"/>".
        if (m_startTagOpen) {
            m_writer.write("/>");
            m_startTagOpen = false;
        } else {
            m_writer.write("</" + name + ">");
        }
    }

    /**
     * Ends every element still open.
     */
    public void writeEndDocument() throws IOException {
        // Innermost first, so open "a" then "b" ends as "<b/></a>".
        while (!m_elements.isEmpty()) {
            writeEndElement();
        }
        // Flushes but does not close; close() is a separate call.
        m_writer.flush();
    }

    public void close() throws IOException {
        m_writer.close();
    }

    private void closeStartTag() throws IOException {
        if (m_startTagOpen) {
            m_writer.write(">");
            m_startTagOpen = false;
        }
    }

    /**
     * Works character by character, so "&lt;" in the input becomes "&amp;lt;" and is never left as
     * an entity. Double quotes are escaped only inside attribute values.
     */
    private static String escape(String text, boolean attribute) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append(attribute ? "&quot;" : "\""); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
