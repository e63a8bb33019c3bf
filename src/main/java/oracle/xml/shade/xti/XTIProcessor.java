package oracle.xml.shade.xti;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;

/**
 * <p>
 * Creates XTIStream instances configured with the current interleaving mode.
 * </p>
 *
 * @see XTIStream
 */
public class XTIProcessor {

    /**
     * Defaults to false, so streams created before any call to setInterleavingMode are not
     * interleaved.
     */
    private boolean interleave = false;

    /**
     * <p>
     * Sets the interleaving mode for streams created afterwards.
     * </p>
     *
     * @param interleave Whether or not to interleave.
     */
    public void setInterleavingMode(boolean interleave) {
        // The mode is read only when a stream is created; streams made earlier keep the mode they
        // were given.
        this.interleave = interleave;
    }

    /**
     * <p>
     * Create a Stream from a Blob.
     * </p>
     *
     * @param blob The LOB to be examined.
     * @return oracle.xml.shade.xti.XTIStream
     * @throws oracle.xml.shade.xti.XTIException
     * @see XTIStream
     */
    public XTIStream createXTIStream(Blob blob) throws XTIException {
        XTIStream stream = new XTIStream();
        try {
            // The source is set before the mode, so if setBlob throws IOException the stream is
            // discarded and no mode is applied.
            stream.setBlob(blob);
            stream.setInterleaving(interleave);
            return stream;
        } catch (IOException e) {
            // Only the message of the IOException is kept; its type and cause do not reach the
            // caller.
            throw new XTIException(e.getMessage());
        }
    }

    /**
     * <p>
     * Creates a Stream from an InputStream.
     * </p>
     *
     * @param inputStream The input stream to be examined.
     * @return oracle.xml.shade.xti.XTIStream
     * @throws oracle.xml.shade.xti.XTIException
     * @see XTIStream
     */
    public XTIStream createXTIStream(InputStream inputStream)
            throws XTIException {
        XTIStream stream = new XTIStream();
        // setInputStream declares no IOException here, so this method never wraps one even though
        // it declares XTIException.
        stream.setInputStream(inputStream);
        stream.setInterleaving(interleave);
        return stream;
    }

    /**
     * <p>
     * Creates a Stream from an OutputStream.
     * </p>
     *
     * @param outputStream The output stream to write to.
     * @return oracle.xml.shade.xti.XTIStream
     * @throws oracle.xml.shade.xti.XTIException
     * @see XTIStream
     */
    public XTIStream createXTIStream(OutputStream outputStream)
            throws XTIException {
        XTIStream stream = new XTIStream();
        stream.setOutputStream(outputStream);
        stream.setInterleaving(interleave);
        return stream;
    }

    /**
     * <p>
     * Creates a Stream from a File.
     * </p>
     *
     * @param file The file to be examined.
     * @return oracle.xml.shade.xti.XTIStream
     * @throws oracle.xml.shade.xti.XTIException
     * @see XTIStream
     */
    public XTIStream createXTIStream(File file) throws XTIException {
        XTIStream stream = new XTIStream();
        try {
            // Same order as the Blob variant: a failing setFile leaves no stream, and the
            // IOException is rethrown as XTIException carrying only its message.
            stream.setFile(file);
            stream.setInterleaving(interleave);
            return stream;
        } catch (IOException e) {
            throw new XTIException(e.getMessage());
        }
    }

    /**
     * <p>
     * Creates a Stream from a Raw array.
     * </p>
     *
     * @param bytes The array to be examined.
     * @return oracle.xml.shade.xti.XTIStream
     * @throws oracle.xml.shade.xti.XTIException
     * @see XTIStream
     */
    public XTIStream createXTIStream(byte[] bytes) throws XTIException {
        XTIStream stream = new XTIStream();
        stream.setByteArray(bytes);
        stream.setInterleaving(interleave);
        return stream;
    }

    /**
     * <p>
     * Creates a Stream with no source or target set.
     * </p>
     *
     * @return oracle.xml.shade.xti.XTIStream
     * @throws oracle.xml.shade.xti.XTIException
     * @see XTIStream
     */
    public XTIStream createXTIStream() throws XTIException {
        // The stream has neither a source nor a target; only the interleaving mode is set.
        XTIStream stream = new XTIStream();
        stream.setInterleaving(interleave);
        return stream;
    }

}
