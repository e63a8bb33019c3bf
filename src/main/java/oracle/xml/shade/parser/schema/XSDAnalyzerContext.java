package oracle.xml.shade.parser.schema;

/**
 * Settings and results of the table size analysis that the builder runs in SQL annotation mode
 * (set through XSDBuilder.setXMLProperty with ANNOTATION_CONTEXT). Bit 0 of annotationFlag
 * selects path mode, where only the top schema is sized and the other schemas are pruned of
 * unused elements and types; tableSize is the size limit passed to each component. The counters
 * are filled in by the analysis.
 */
public class XSDAnalyzerContext
{
  public int annotationFlag;
  public int tableSize;
  public String topSchemaNS;

  public int totalElements;
  public int totalTypes;
  public int removedElements;
  public int removedTypes;

  public XSDAnalyzerContext()
  {
    // Flag 2 leaves bit 0 clear, so path mode is off by default, and each component gets a table
    // size limit of 800.
    this(2, 800);
  }

  public XSDAnalyzerContext(int annotationFlag, int tableSize)
  {
    this.annotationFlag = annotationFlag;
    this.tableSize = tableSize;
  }
}
