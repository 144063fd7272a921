<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8" omit-xml-declaration="yes"/>
  <xsl:template match="/article">
    <teaser><xsl:value-of select="headline"/>: <xsl:value-of select="teaser"/></teaser>
  </xsl:template>
</xsl:stylesheet>
