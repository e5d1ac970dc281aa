<?xml version="1.0" encoding="UTF-8"?>
<!-- Пример шаблона createPDF: данные <doc><title>...</title><line>...</line>...</doc> -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
    <xsl:template match="/doc">
        <fo:root>
            <fo:layout-master-set>
                <fo:simple-page-master master-name="A4" page-width="210mm" page-height="297mm" margin="20mm">
                    <fo:region-body/>
                </fo:simple-page-master>
            </fo:layout-master-set>
            <fo:page-sequence master-reference="A4">
                <fo:flow flow-name="xsl-region-body" font-family="DejaVu Sans">
                    <fo:block font-size="16pt" font-weight="bold"><xsl:value-of select="title"/></fo:block>
                    <xsl:for-each select="line">
                        <fo:block><xsl:value-of select="."/></fo:block>
                    </xsl:for-each>
                </fo:flow>
            </fo:page-sequence>
        </fo:root>
    </xsl:template>
</xsl:stylesheet>
