<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" encoding="UTF-8"/>
  <xsl:template match="/article">
    <xsl:value-of select="headline"/>
    <xsl:text>&#10;&#10;</xsl:text>
    <xsl:value-of select="teaser"/>
    <xsl:text>&#10;&#10;By </xsl:text>
    <xsl:value-of select="@author"/>
    <xsl:text>&#10;</xsl:text>
  </xsl:template>
</xsl:stylesheet>
