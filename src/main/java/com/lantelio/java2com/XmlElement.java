/*
 * Parses one element from a PushbackReader: an optional run of "<?...>" declarations, then the tag
 * name, attributes, text and child elements, and finally the matching end tag. Children are parsed
 * recursively on the same reader. The methods coordinate by reading one character into current and
 * pushing it back when it belongs to the next step. '&' sequences are decoded as entities in
 * nextChar. Syntax errors throw RuntimeException with texts from Messages, and end of input throws
 * EOFException.
 */
package com.lantelio.java2com;

import java.io.EOFException;
import java.io.IOException;
import java.io.PushbackReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A simple (non-validating) XML parser.
 */
class XmlElement {

	/**
	 * Parsing happens entirely in the constructor and consumes the element's characters from the
	 * shared reader.
	 */
	XmlElement(PushbackReader reader) throws IOException {
		this.reader = reader;
		readHeader();
		readAttributes();
		nextChar();
		// A '/' right after the attributes marks a self-closing element: no text, children or end
		// tag.
		if (current == '/') {
			expect('>');
			return;
		}
		// The character was not '/', so it is pushed back for expect('>') to read.
		reader.unread(current);
		expect('>');
		for (;;) {
			nextChar();
			// A '<' that came from an entity is ordinary text. Only a literal '<' starts a child
			// or the end tag.
			if (current == '<' && !entity) {
				skipWhitespace();
				nextChar();
				if (current == '/')
					break;
				// Pushing back current and then '<' makes '<' the next character read, so the
				// child starts at its own '<'. The reader needs room for two pushed-back
				// characters.
				reader.unread(current);
				reader.unread('<');
				XmlElement child = new XmlElement(reader);
				children.addElement(child);
			} else {
				// All non-tag characters are concatenated here, including whitespace between
				// children.
				text += current;
			}
		}
		readEndTag();
	}

	private void readHeader() throws IOException {
		expect('<');
		nextChar();
		// Declarations are skipped up to the first '>', and the recursive call then handles
		// another declaration or the real start tag.
		if (current == '?') {
			// skip rest of header
			while (current != '>')
				nextChar();
			readHeader();
			return;
		}
		reader.unread(current);
		tagName = readName();
		skipWhitespace();
	}

	private void readAttributes() throws IOException {
		skipWhitespace();
		nextChar();
		for (;;) {
			// The terminator is pushed back so the constructor can tell "/>" from ">".
			if (current == '/' || current == '>') {
				reader.unread(current);
				break;
			}
			reader.unread(current);
			String key = readName();
			expect('=');
			expect('"');
			nextChar();
			String value = "";
			for (;;) {
				if (current == '"')
					break;
				value += current;
				nextChar();
			}
			// A repeated name overwrites the map entry, but both values stay in attributeValues.
			attributes.put(key, value);
			attributeValues.addElement(value);
			skipWhitespace();
			nextChar();
		}
	}

	// The named attribute; where the name is hidden (empty), the attribute at that position.
	String attribute(String name, int position) {
		// An empty name selects by position in document order, and out-of-range positions give
		// null. Any other name is looked up by name.
		if (name.length() == 0)
			return position < attributeValues.size() ? (String)attributeValues.elementAt(position) : null;
		return (String)attributes.get(name);
	}

	void readEndTag() throws IOException {
		String name = readName();
		if (!name.equals(tagName))
			throw new RuntimeException(Messages.translate(Messages.CLOSE_TAG_NAME_NOT_MATCHED, name, tagName));
		expect('>');
	}

	String readName() throws IOException {
		String name = "";
		nextChar();
		for (;;) {
			// Names may contain only letters, digits and '_'. Any other character, such as '-' or
			// ':', ends the name and is pushed back.
			if (!Character.isLetterOrDigit(current) && current != '_') {
				if (current == -1)
					throw new EOFException();
				reader.unread(current);
				// If no name character came before the stop character, a NAME_EXPECTED error is
				// raised.
				if (name.length() == 0) 
					throw new RuntimeException(Messages.NAME_EXPECTED);
				break;
			}
			name = name + current;
			nextChar();
		}
		return name;
	}

	void skipWhitespace() throws IOException {
		nextChar();
		for (;;) {
			// The first non-blank character is pushed back, so the caller's next nextChar starts
			// there.
			if (!Character.isWhitespace(current) || current == -1) {
				reader.unread(current);
				break;
			}
			nextChar();
		}
	}

	void expect(char c) throws IOException {
		skipWhitespace();
		nextChar();
		// The expected character is boxed and routed through the Object overload of translate.
		if (current != c)
			throw new RuntimeException(Messages.translate(Messages.CHAR_EXPECTED, new Character(c)));
	}

	void nextChar() throws IOException {
		int i = reader.read();
		if (i == -1)
			throw new EOFException();
		current = (char)i;
		// entity stays true even after readEntity changes current, which is how the constructor
		// tells decoded text from markup.
		entity = current == '&';
		if (entity)
			readEntity();
	}

    void readEntity() throws IOException {
        String entityName = "";
        int i = reader.read();
        if (i == -1)
            throw new EOFException();
        current = (char)i;
        while (true) {
            // Exactly one entity name is accepted, and it decodes to '<'. Any other name throws
            // UNKNOWN_TH.
            if (current == ';') {
                if (entityName.equals(decryptString("")))
                    current = '<';
                else
                    throw new RuntimeException(Messages.translate(Messages.UNKNOWN_TH, entityName));
                return;
            }
            entityName += current;
            i = reader.read();
            if (i == -1)
                throw new EOFException();
            current = (char)i;
        }
    }

    
	String tagName = "";
	String text = "";
	Hashtable attributes = new Hashtable(); // String -> String
	Vector attributeValues = new Vector(); // String, in document order
	Vector children = new Vector(); // XmlElement
	PushbackReader reader;
	/**
	 * The last character read, or the decoded entity character.
	 */
	char current;
	boolean entity; // current was decoded from an entity
	
    private static String decryptString(String string) {
        char[] value = string.toCharArray();
        for (int i = 0, n = value.length; i < n; i++) {
            int c = 0;
            switch (i % 5) {
                case 0: c = 89; break;
                case 1: c = 102; break;
                case 2: c = 33; break;
                case 3: c = 61; break;
                default: c = 95; break;
            }
            value[i] ^= c;
        }
        return new String(value);
    }	
}
