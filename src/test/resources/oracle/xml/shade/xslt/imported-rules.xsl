<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>
  <xsl:variable name='v' select='"imported"'/>
  <xsl:template match='b' priority='10'>IB(<xsl:value-of select='$v'/>)</xsl:template>
  <xsl:template match='d'>ID</xsl:template>
  <xsl:template name='named'>IN</xsl:template>
</xsl:stylesheet>
