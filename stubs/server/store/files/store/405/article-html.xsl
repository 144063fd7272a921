<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/article">
    <html><body><h2><xsl:value-of select="headline"/></h2><p><xsl:value-of select="teaser"/></p><p><i>By <xsl:value-of select="@author"/></i></p></body></html>
  </xsl:template>
</xsl:stylesheet>
