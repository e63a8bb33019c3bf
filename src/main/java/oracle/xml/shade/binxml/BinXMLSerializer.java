package oracle.xml.shade.binxml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;

import oracle.xml.shade.parser.v2.XMLSAXSerializer;

/**
 * The <code>BinXMLSerializer</code> class provides easy means to return the
 * contents of a BinXML document as an InputStream or a Reader<br>
 * 
 */
public class BinXMLSerializer {
	/**
	 * Internal constructor */
	BinXMLSerializer(BinXMLDecoder decoder) {
		this.decoder = decoder;
	}

	/**
	 * Returns an InputStream containing textual representation of the
	 * document decoded by the decoder.
	 */
	public InputStream getInputStream() throws IOException, BinXMLException {

		//
		// Creating PipedOutputStream and connecting it to PipedInputStream
		//
		PipedOutputStream pOutStream = new PipedOutputStream();
		// The pipe is connected before the thread starts writing. Piped reads and writes must run
		// on different threads, which is why decoding gets its own thread.
		PipedInputStream pInStream = new PipedInputStream(pOutStream);

		//
		// Creating XMLSAXSerializer instance and inserting proper properties
		//
		XMLSAXSerializer ser = new XMLSAXSerializer(pOutStream);
		setProperty(ser);

		//
		// Creating Decode thread and initiating decode process in it
		//
		DecodeThread thread = new DecodeThread(decoder, ser);
		thread.setOutputStream(pOutStream);
		// As a daemon, a thread blocked on an unread pipe does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();

		// Returned before decoding finishes. Data arrives as the thread writes it, and the stream
		// ends when the thread closes the write side.
		return pInStream;
	}

	/**
	 * Returns a Reader containing textual representation of the document
	 * decoded by the decoder.
	 */
	public Reader getReader() throws IOException, BinXMLException {
		//
		// Creating PipedWriter and connecting it to PipedReader
		//
		PipedWriter pWriter = new PipedWriter();
		PipedReader pReader = new PipedReader(pWriter);

		//
		// Creating XMLSAXSerializer instance and inserting proper properties
		//
		XMLSAXSerializer ser = new XMLSAXSerializer(new PrintWriter(pWriter));
		setProperty(ser);

		DecodeThread thread = new DecodeThread(decoder, ser);
		thread.setWriter(pWriter);
		thread.setDaemon(true);
		thread.start();
		return pReader;
	}

	/**
	 * Accepts only ENCODING with a String value, and INDENT or OMIT_XML_DECL with a Boolean. Any
	 * other name or value type gives IllegalArgumentException. Values affect streams and readers
	 * created afterwards.
	 */
	public void setProperty(String propName, Object propValue) {
		try {
			if (ENCODING.equals(propName)) {
				encoding = (String) propValue;
			} else if (INDENT.equals(propName)) {
				indent = (Boolean) propValue;
			} else if (OMIT_XML_DECL.equals(propName)) {
				omit_decl = (Boolean) propValue;
			} else {
				throw new IllegalArgumentException();
			}

		} catch (Exception ex) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Properties left null keep the serializer's defaults.
	 */
	void setProperty(XMLSAXSerializer ser) {
		if (encoding != null)
			ser.setProperty(ENCODING, encoding);
		if (indent != null)
			ser.setProperty(INDENT, indent);
		if (omit_decl != null)
			ser.setProperty(OMIT_XML_DECL, omit_decl);
	}

	// The thread which performs the decode operation
	static class DecodeThread extends Thread {
		DecodeThread(BinXMLDecoder decoder, XMLSAXSerializer ser) {
			this.decoder = decoder;
			this.ser = ser;
		}

		void setOutputStream(OutputStream stream) {
			this.stream = stream;
		}

		void setWriter(Writer writer) {
			this.writer = writer;
		}

		@Override
		public void run() {
			try {
				decoder.decode(ser, ser);

				// Closing the write side marks end of data for the reader. Only one of stream or
				// writer is set.
				if (stream != null) {
					stream.flush();
					stream.close();
				} else if (writer != null) {
					writer.flush();
					writer.close();
				}
			} catch (Exception ex) {
				// Left to the thread's uncaught exception handler; the write side stays open, so the
				// reader gets an IOException instead of a clean end of data.
				throw new RuntimeException(ex);
			}
		}

		BinXMLDecoder decoder;
		XMLSAXSerializer ser;
		OutputStream stream;
		Writer writer;
	}

	BinXMLDecoder decoder;
	String encoding;
	Boolean indent;
	Boolean omit_decl;

	public static final String ENCODING = "oracle.xml.shade.parser.v2.XMLSAXSerializer.encoding";
	public static final String INDENT = "oracle.xml.shade.parser.v2.XMLSAXSerializer.indent";
	public static final String OMIT_XML_DECL = "oracle.xml.shade.parser.v2.XMLSAXSerializer.omit-xml-decl";
}
