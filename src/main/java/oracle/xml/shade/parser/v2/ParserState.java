package oracle.xml.shade.parser.v2;

import java.util.Hashtable;

/*
  This is used to maintain the state of the parser.
  Current state includes current element info like element name and prefix,
  currently defined namespaces and the parser state.
 */
class ParserState {

  // current element's prefix 
  String prefix;
    
  // fully qualified name
  String qname;

  // namespace's uri 
  String namespace;

  // localname without the prefix
  String localname;

  ElementDecl ed;

  // is the element a EmptyElementTag();
  boolean empty ;
        
  //  parsing state
  int state;

  int markupDepth;    //depth count wrt '<' characters

  /**
   * nsStart and nsEnd give the range of namespace entries for the current element.
   */
  int nsStart, nsEnd; // starting & Ending index of namespace Elements for the current element in the stack 

  Hashtable nameSpaceTable; // hashtable contaning namespace definitions  for this element 

  ParserState(String prefix, String localname, String qname, ElementDecl ed){        
    this.prefix = prefix;
    this.localname = localname;
    this.qname = qname;
    this.namespace = "";
    this.ed = ed;
    empty = false;
    state = 0;
    markupDepth = 0;
  }
  /**
   * This reinitializes the object for reuse. Unlike the constructor, it also clears
   * nameSpaceTable, so no definitions carry over from the previous element.
   */
  void reset (String prefix, String localname, String qname, ElementDecl ed) {
    this.prefix = prefix;
    this.localname = localname;
    this.qname = qname;
    this.namespace = "";
    this.ed = ed;
    empty = false;
    state = 0;
    markupDepth = 0;
    nameSpaceTable = null;
  }
}
