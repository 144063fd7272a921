<?xml version="1.0" encoding="UTF-8"?>
<!-- Start template of the XSLT test window: lists the selected assets. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>
  <xsl:template match="/">
    <html>
      <body>
        <h3>Selected assets</h3>
        <ul>
          <xsl:for-each select="//asset">
            <li><xsl:value-of select="@id"/>: <xsl:value-of select="@name"/> (<xsl:value-of select="@type"/>)</li>
          </xsl:for-each>
        </ul>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
