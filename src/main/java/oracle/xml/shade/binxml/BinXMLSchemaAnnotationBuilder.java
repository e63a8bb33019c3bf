package oracle.xml.shade.binxml;

import java.net.URL;

import oracle.xml.shade.parser.schema.XMLSchema;
import oracle.xml.shade.parser.schema.XMLSchemaNode;

/**
 * Collects the schema nodes to annotate from a schema built from a URL: one node for each target
 * namespace of the schema and the schemas it includes or imports.
 */
class BinXMLSchemaAnnotationBuilder
{
  URL schemaurl;
  XMLSchema schema;
  boolean debug = false;

  BinXMLSchemaAnnotationBuilder(URL schemaurl, XMLSchema schema)
  {
    this.schemaurl = schemaurl;
    this.schema = schema;
  }

  void setDebugMode(boolean debug)
  {
    this.debug = debug;
  }

  /**
   * @return the schema nodes, or null when the schema has no target namespace at all
   */
  XMLSchemaNode[] build()
  {
    // A null result and an empty array both give null, so callers have one "no namespace" case to
    // handle.
    String[] tns = schema.getAllTargetNS();
    if (tns == null || tns.length == 0)
      return null;
    XMLSchemaNode[] nodes = new XMLSchemaNode[tns.length];
    for (int i = 0; i < tns.length; i++)
    {
      nodes[i] = schema.getSchemaByTargetNS(tns[i]);
      // Debug output goes to standard out, one line per target namespace.
      if (debug)
        System.out.println(schemaurl + ": target namespace \"" + tns[i] + "\"");
    }
    return nodes;
  }
}
