package com.brivoza.mgmt.agent;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;

import javax.xml.shade.XMLConstants;
import javax.xml.shade.transform.TransformerFactory;

/**
 * Helpers shared by the management agent and the XML utilities.
 */
public final class E1AgentUtils {

	/** Property that limits the protocols allowed for an external DTD; "" allows none. */
	private static final String PROP_ACCESS_EXTERNAL_DTD = "http://javax.xml.XMLConstants/property/accessExternalDTD";

	/** Property that limits the protocols allowed for an external stylesheet; "" allows none. */
	private static final String PROP_ACCESS_EXTERNAL_STYLESHEET = "http://javax.xml.XMLConstants/property/accessExternalStylesheet";

	private static E1Logger sE1Logger = JdeLog.getE1Logger(E1AgentUtils.class.getName());

	/** The unsupported settings are reported once per process. */
	private static boolean transformerSecErrorLogged = false;

	private E1AgentUtils() {
	}

	/**
	 * Creates a <code>TransformerFactory</code> with secure processing turned on and access to
	 * external DTDs and stylesheets turned off. Each setting is tried separately, so one that the
	 * factory does not support does not stop the others; the unsupported ones are logged as a
	 * warning.
	 *
	 * @return TransformerFactory
	 */
	public static TransformerFactory createSecureTransformerFactory() {
		// A new factory on each call, so the settings below belong to this instance only.
		final TransformerFactory factory = TransformerFactory.newInstance();
		final StringBuilder sb = new StringBuilder();

		// Throwable is caught, not only the declared exceptions, so a factory that rejects one
		// setting in any way still gets the rest.
		try {
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		} catch(Throwable t) {
			sb.append("Could not set feature "+XMLConstants.FEATURE_SECURE_PROCESSING+" to true for XML Transformer. Verify support for the feature in Application Server/JDK Version. "+ t.getMessage() + "\n");
		}
		try {
			factory.setAttribute(PROP_ACCESS_EXTERNAL_DTD, "");
		} catch(Throwable t) {
			sb.append("Could not set attribute "+PROP_ACCESS_EXTERNAL_DTD+" to \"\" for XML Transformer. Verify support for the attribute in Application Server/JDK Version. "+ t.getMessage() + "\n");
		}
		try {
			factory.setAttribute(PROP_ACCESS_EXTERNAL_STYLESHEET, "");
		} catch(Throwable t) {
			sb.append("Could not set attribute "+PROP_ACCESS_EXTERNAL_STYLESHEET+" to \"\" for XML Transformer. Verify support for the attribute in Application Server/JDK Version. "+ t.getMessage());
		}

		// Only the first call that meets an unsupported setting logs; later failures are not
		// reported again, even for other settings.
		if(!transformerSecErrorLogged && sb.length()>0) {
			sE1Logger.warn(8, sb.toString(), null, null );
			transformerSecErrorLogged=true;
		}
		// The factory is returned even when settings failed; only the log tells which.
		return factory;
	}
}
