package oracle.xml.shade.binxml;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Stack;

import javax.xml.shade.namespace.QName;

import oracle.xml.shade.parser.schema.SchemaResolver;
import oracle.xml.shade.parser.schema.XMLSchema;
import oracle.xml.shade.parser.schema.XSDException;
import oracle.xml.shade.parser.schema.XSDValidator;
import oracle.xml.shade.util.XMLError;
import oracle.xml.shade.util.XMLUtil;

import org.xml.shade.sax.SAXException;

/**
 * Resolves schemas for the parser through the vocabulary manager and keeps the last result in
 * currentBinSchema. The getSchema methods also overwrite that field.
 */
class BinXMLSchemaResolver implements SchemaResolver, BinXMLConstants {
	/**
	 * Constructor <br>
	 * 
	 */
	BinXMLSchemaResolver(BinXMLVocabularyManager vocabManager) {
		this.vocabManager = vocabManager;
	}

	/**
	 * is Called everytime a new schema needs to be resolved
	 * 
	 * @param targetNS
	 *            string which points to the location of the schema
	 * @param name
	 *            qualified name used to look up the schema if the location
	 *            does not resolve it
	 * @return null if no schema could be resolved <br>
	 *         XMLSchema of the resolved BinXML schema otherwise
	 */
	@Override
	public XMLSchema resolve(String targetNS, QName name) {
		Object nameVal = null;
		URL url = null;
		boolean isSchLocAvailable = false;

		try {
			nameVal = name;
			this.currentBinSchema = null;
			if (targetNS != null) {
				// With a DB metadata provider the target string is looked up as given. Otherwise
				// it is first made into a URL, and a string that is not a URL is treated as a file
				// path.
				if (vocabManager.getMetadataProvider() instanceof DBBinXMLMetadataProviderImpl) {
					this.currentBinSchema = getSchema(targetNS);
				} else {
					this.currentBinSchema = getSchema(createURL(targetNS));
				}
				// Records that a location was given, even when the lookup by it found nothing.
				isSchLocAvailable = true;
			}

			// The qualified name is tried only when the location gave no schema.
			if (currentBinSchema == null && nameVal != null) {
				this.currentBinSchema = vocabManager
						.getBinXMLSchema((QName) nameVal);
			}

			if (currentBinSchema == null && isSchLocAvailable) {
				try {
					url = createURL(targetNS);
					BinXMLVocabId vocab = vocabManager.registerSchema(url);
					this.currentBinSchema = vocabManager.getBinXMLSchema(vocab);
				} catch (BinXMLException ex) {
					throw new IllegalStateException(ex);
				}

			}

			// Null tells the parser that no schema could be resolved.
			if (currentBinSchema == null) {
				return null;
			}
			return currentBinSchema.getXMLSchema();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Retrieve the BinXML Schema by the URL of the schema file
	 * 
	 * @param schemaLoc
	 *            location of the schema file
	 * @return BinXMLSchema object
	 */
	BinXMLSchema getSchema(URL schemaLoc) {
		if (schemaLoc != null) {
			this.currentBinSchema = vocabManager.getBinXMLSchema(schemaLoc);
		}
		// if not found then register it and look it up again
		if (this.currentBinSchema == null && schemaLoc != null) {
			try {
				BinXMLVocabId vocabId = vocabManager.registerSchema(schemaLoc);
				this.currentBinSchema = vocabManager.getBinXMLSchema(vocabId);
			} catch (BinXMLException ex) {
				throw new IllegalStateException(ex);
			}
		}
		return this.currentBinSchema;
	}

	/**
	 * Retrieve the BinXML Schema by its location string
	 * 
	 * @param schemaLoc
	 *            schema location string
	 * @return BinXMLSchema object
	 * @throws BinXMLException
	 */
	BinXMLSchema getSchema(String schemaLoc) throws BinXMLException {
		// With a null location nothing is looked up, and the previously resolved schema is
		// returned.
		if (schemaLoc != null) {
			this.currentBinSchema = vocabManager.getBinXMLSchema(schemaLoc,
					null);
		}
		return this.currentBinSchema;
	}

	/**
	 * Get the BinXML Schema which was currently resolved
	 * 
	 * @return BinXMLSchema object
	 * @throws BinXMLException
	 */
	BinXMLSchema getCurrentSchema() throws BinXMLException {
		return this.currentBinSchema;
	}
	
	/**
	 * 
	 * Get the Schema Strings as string pair
	 * 
	 * @param schemaStringTokens
	 *            which contain alternate string elements of a pair
	 * @return pair of strings in an array of two string arrays
	 */
	private String[][] getSchemaStrings(String[] schemaStringTokens) {
		int k = 0;
		int p = 0;
		// Alternating tokens are split into two rows: ["a","x","b","y"] gives
		// {{"a","b"},{"x","y"}}. An odd token count would index past the rows, so callers must
		// check it first.
		String returnStr[][] = new String[2][(schemaStringTokens.length) / 2];
		for (k = 0; k < schemaStringTokens.length; p++) {
			returnStr[0][p] = schemaStringTokens[k++];
			returnStr[1][p] = schemaStringTokens[k++];
		}
		return returnStr;
	}

	/**
	 * Get the BinXML Schema object by resolving the XSI
	 * 
	 * @param isAList
	 *            indicates if the xsi is a list
	 * @param xsiString
	 *            given xsiString the schema has to be resolved
	 * @return the resolved BinXMLSchema, or null if none was found
	 * @throws BinXMLException
	 * @throws XSDException
	 * @throws SAXException
	 */
	private BinXMLSchema getBinXMLSchema(boolean isAList, String xsiString)
			throws BinXMLException, XSDException, SAXException {
		// split the xsi location string into its tokens
		String[] xsiStringArr = BinXMLUtil.getTokens(xsiString);
		String[][] nsLocPairArray = null;
		BinXMLSchema binXMLSchema = null;

		if (!isAList) {
			// A single token is looked up by the whole string; several tokens are passed as an
			// array.
			if (xsiStringArr.length == 1) {
				binXMLSchema = vocabManager.getBinXMLSchema(xsiString,
						null);
			} else {
				binXMLSchema = vocabManager.getBinXMLSchema(
						xsiStringArr, null);
			}
			return binXMLSchema;
		}

		// a list has to consist of namespace/location pairs
		if ((xsiStringArr.length % 2) == 1) {
			throw new BinXMLException(err.getMessage1(
					35010, xsiString));
		}

		nsLocPairArray = getSchemaStrings(xsiStringArr);
		binXMLSchema = vocabManager.getBinXMLSchema(xsiStringArr[1],
				nsLocPairArray[0]);
		if (binXMLSchema == null) {
			return null;
		}
		return binXMLSchema;
	}
    
	/**
	 * Resolves the schema for the given xsi string and sets up the validator
	 * of the encoder with it, so that the same validator is used as the one
	 * the encoder validates with while creating the bin xml
	 * 
	 * @return the current BinXMLSchema, or null if no schema was resolved
	 * @throws BinXMLException
	 * @throws SAXException
	 * @throws XSDException
	 */
	BinXMLSchema getCurrentSchema(String xsiString, boolean isAList,
			BinXMLEncoderImpl encoder) throws BinXMLException, XSDException,
			SAXException {
		BinXMLSchema binXMLSchema = getBinXMLSchema(isAList, xsiString);
		if (binXMLSchema == null) {
			return null;
		}

		// The schema goes into the encoder's own validator, so encoding validates with the same
		// instance.
		XSDValidator validator = encoder.getValidator();

		validator.setXMLSchema(binXMLSchema.getXMLSchema());
		this.currentBinSchema = binXMLSchema;
		this.currentBinSchema.setValidator(validator);
		return this.currentBinSchema;
	}

	/**
	 * The stack is created on the first push; popSchLocTag treats a missing stack as empty.
	 */
	void pushSchLocTag(BinXMLSchLocTag schLocTag) {
		if (schlocstack == null) {
			this.schlocstack = new Stack();
		}
		this.schlocstack.push(schLocTag);
	}

	void setXMLError(XMLError err) {
		this.err = err;
	}

	/**
	 * Pops only when the top tag matches depth, qname, local name and namespace all at once. It
	 * then returns the validator stored with that tag; otherwise the passed validator comes back
	 * unchanged.
	 */
	XSDValidator popSchLocTag(String namespaceURI, String localname,
			String qname, int depth, XSDValidator validator) {
		if (schlocstack == null) {
			return validator;
		}
		if (schlocstack.size() == 0)
			return validator;
		BinXMLSchLocTag schLocTag = (BinXMLSchLocTag) schlocstack.peek();
		if (schLocTag.getDepth() != depth)
			return validator;
		if (!schLocTag.getQName().equals(qname))
			return validator;
		if (!schLocTag.getLocalName().equals(localname))
			return validator;
		if (!schLocTag.getNamespaceURI().equals(namespaceURI))
			return validator;
		schLocTag = (BinXMLSchLocTag) schlocstack.pop();
		return schLocTag.getValidator();
	}

	URL createURL(String targetNS) {
		URL url = null;
		try {
			url = new URL(targetNS);
		} catch (MalformedURLException e) {
			// not a URL, treat it as a file path
			File file = new File(targetNS);
			try {
				String filepath = file.getAbsolutePath();
				char filesepchar[] = null;
				String filesep = XMLUtil.getProperty("file.separator");
				if (filesep.length() == 1) {
					filesepchar = filesep.toCharArray();
					if (filesepchar[0] != '/') {
						filepath = filepath.replace(filesepchar[0], '/');
					}
					if (filepath.charAt(0) != '/')
						filepath = '/' + filepath;
				}
				String fileURL = "file://" + filepath;
				url = new URL(fileURL);
			} catch (MalformedURLException mue) {
				// err must have been set through setXMLError before this path runs.
				System.out.println(this.err.getMessage1(
						35011, targetNS));
				throw new IllegalStateException(mue);
			}
		}
		return url;
	}

	BinXMLVocabularyManager vocabManager;
	BinXMLSchema currentBinSchema;
	Stack schlocstack;
	XMLError err;
}
