<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="asset-id"/>
  <xsl:output method="xml" encoding="UTF-8"/>
  <xsl:template match="/">
    <result><assets/><contents><content slot-name="article"><storage_item asset_id="{$asset-id}" key="master" element_idx="0"/></content></contents></result>
  </xsl:template>
</xsl:stylesheet>
