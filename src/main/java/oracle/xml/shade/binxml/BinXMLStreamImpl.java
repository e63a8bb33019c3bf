package oracle.xml.shade.binxml;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import oracle.xml.shade.scalable.BinaryStream;
import oracle.xml.shade.scalable.InfosetReader;
import oracle.xml.shade.util.XMLError;

/**
 * Internal Implementation of the BinaryStream Interface. Manages the data for
 * this stream.
 * 
 */
public class BinXMLStreamImpl extends BinaryStream implements BinXMLStream {

	BinXMLEncoderImpl encoder;
	// The encoder associated with this stream

	String streamURI;
	// The identifier of this stream

	boolean isURLStream = false;
	URL url = null;

	BinXMLStreamImpl(BinXMLProcessor binXMLProcessor) {
		this.binXMLProcessor = (BinXMLProcessorImpl) binXMLProcessor;
		this.err = this.binXMLProcessor.getXMLError();
	}

	/**
	 * Returns a new encoder for this stream
	 * 
	 * @return The BinXML encoder
	 */
	@Override
	public BinXMLEncoder getEncoder() throws BinXMLException {
		// Only one encoder per stream: a request fails while the encoder field is set.
		if (encoder != null) {
			throw new BinXMLException("Encoder already out");
		}

		BinXMLEncoderImpl newEncoder = new BinXMLEncoderImpl(this);

		newEncoder.setXMLError(err);
		encoder = newEncoder;
		// A URL stream without paged IO writes to the URL connection's output stream. File URLs already got
		// FilePagedIO in setURL.
		if (isURLStream == true && pagedio == null) {
			pagedio = new BinaryStream.StreamPagedIO();
			try {
				URLConnection conn = this.url.openConnection();
				conn.setDoOutput(true);
				((BinaryStream.StreamPagedIO) pagedio).setOutputStream(conn
						.getOutputStream());
			} catch (IOException ioe) {
				throw new BinXMLException(ioe);
			}
		}
		return newEncoder;
	}

	/**
	 * Returns a new decoder for this stream.
	 * 
	 * @return The BinXML decoder
	 */
	@Override
	public BinXMLDecoder getDecoder() throws BinXMLException {
		BinXMLDecoderImpl decoder = new BinXMLDecoderImpl(this);
		decoder.setXMLError(err);

		// Pending encoded data is flushed first so the decoder sees it.
		if (encoder != null) {
			try {
				flush();
			} catch (IOException ioe) {
				throw new BinXMLException(ioe);
			}
		}
		// A non-file URL stream reads from the URL's input stream.
		if (isURLStream) {
			if (pagedio == null) {
				pagedio = new BinaryStream.StreamPagedIO();
				try {
					((BinaryStream.StreamPagedIO) pagedio)
							.setInputStream(this.url.openStream());
				} catch (IOException ioe) {
					throw new BinXMLException(ioe);
				}
			}
		}
		return decoder;
	}

	@Override
	public InfosetReader getInfosetReader() {
		try {
			return getDecoder().getReader();
		} catch (BinXMLException ex) {
			// getInfosetReader declares no checked exceptions, so the failure is wrapped
			// unchecked.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Sets the stream URI
	 * 
	 * @param streamIdStr
	 *            Stream identifier
	 */
	public void setStreamURI(String streamIdStr) {
		streamURI = streamIdStr;
	}

	/**
	 * Returns the stream URI
	 * 
	 * @return streamURI
	 */
	public String getStreamURI() {
		return streamURI;
	}

	/**
	 * Get the binXMLProcessor of this stream.
	 */
	public BinXMLProcessor getBinXMLProcessor() {
		return binXMLProcessor;
	}

	/**
	 * Makes this stream read from and write to the given URL; file URLs are
	 * accessed directly as files
	 */
	void setURL(URL url) throws IOException {
		// The URL can only be set before any reader is attached.
		if (this.readers.size() > 0) {
			throw new RuntimeException();
		}
		this.isURLStream = true;
		this.url = url;
		if (url.getProtocol().equals("file"))
			pagedio = new BinaryStream.FilePagedIO(new File(url.getPath()));
	}

	long readBytes(BinXMLDecodeReader reader, byte[] dest, long bytesToRead)
			throws BinXMLException {
		return reader.readBytes(this, dest, bytesToRead);
	}

	long skipBytes(BinXMLDecodeReader reader, long bytesToSkip)
			throws BinXMLException {
		return reader.skipBytes(this, bytesToSkip);
	}

	/**
	 * Big-endian with the high byte first: 0x1234 gives buffer[offset]=0x12 and
	 * buffer[offset+1]=0x34. Bits above 16 are dropped.
	 */
	static void writeNum2(int num, byte[] buffer, int offset) {
		buffer[offset + 1] = (byte) (num & 0xFF);
		buffer[offset] = (byte) ((num >> 8) & 0xFF);
	}

	/**
	 * The result is unsigned, from 0 to 65535.
	 */
	static int readNum2(byte[] buffer, int offset) {
		int num = (buffer[offset++] & 0xFF);
		num = (num << 8) | (buffer[offset] & 0xFF);
		return num;
	}

	/**
	 * Four bytes, big-endian; bits above 32 are dropped.
	 */
	static void writeNum4(long num, byte[] buffer, int offset) {
		offset += 3;
		buffer[offset--] = (byte) (num & 0xFF);
		num >>= 8;
		buffer[offset--] = (byte) (num & 0xFF);
		num >>= 8;
		buffer[offset--] = (byte) (num & 0xFF);
		num >>= 8;
		buffer[offset] = (byte) (num & 0xFF);
	}

	/**
	 * The result is unsigned: bytes FF FF FF FF give 4294967295, not -1.
	 */
	static long readNum4(byte[] buffer, int offset) {
		long num = (buffer[offset++] & 0xFF);
		num = (num << 8) | (buffer[offset++] & 0xFF);
		num = (num << 8) | (buffer[offset++] & 0xFF);
		num = (num << 8) | (buffer[offset] & 0xFF);
		return num;
	}

	/**
	 * Eight bytes, big-endian; readNum8 restores the full signed long.
	 */
	static void writeNum8(long num, byte[] buffer, int offset) {
		offset += 7;
		buffer[offset--] = (byte) (num & 0xFF);
		num >>= 8;
		buffer[offset--] = (byte) (num & 0xFF);
		num >>= 8;
		buffer[offset--] = (byte) (num & 0xFF);
		num >>= 8;
		buffer[offset--] = (byte) (num & 0xFF);
		num >>= 8;
		buffer[offset--] = (byte) (num & 0xFF);
		num >>= 8;
		buffer[offset--] = (byte) (num & 0xFF);
		num >>= 8;
		buffer[offset--] = (byte) (num & 0xFF);
		num >>= 8;
		buffer[offset] = (byte) (num & 0xFF);
	}

	static long readNum8(byte[] buffer, int offset) {
		long num = (buffer[offset++] & 0xFF);
		num = (num << 8) | (buffer[offset++] & 0xFF);
		num = (num << 8) | (buffer[offset++] & 0xFF);
		num = (num << 8) | (buffer[offset++] & 0xFF);
		num = (num << 8) | (buffer[offset++] & 0xFF);
		num = (num << 8) | (buffer[offset++] & 0xFF);
		num = (num << 8) | (buffer[offset++] & 0xFF);
		num = (num << 8) | (buffer[offset] & 0xFF);
		return num;
	}

	/**
	 * Copies count bytes in order; a zero or negative count copies nothing.
	 */
	static void copyByteArray(byte[] src, int srcOffset, int count,
			byte[] dest, int destOffset) {
		while (count-- > 0) {
			dest[destOffset++] = src[srcOffset++];
		}
	}

	BinXMLProcessorImpl binXMLProcessor;

	XMLError err;
}
