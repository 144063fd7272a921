<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:xe="http://www.evtator.com/xml/3.0.0/xmleditor">
  <xsl:output method="xml" encoding="UTF-8"/>
  <xsl:template match="/">
    <xe:part id="article-editor">
      <xe:group align="down">
        <xe:editfield label="Headline" label-width="8em" width="30em" source="$article.headline"/>
        <xe:editfield label="Teaser" label-width="8em" width="30em" source="$article.teaser"/>
        <xe:editfield label="Author" label-width="8em" width="20em" source="$article@author"/>
      </xe:group>
    </xe:part>
  </xsl:template>
</xsl:stylesheet>
