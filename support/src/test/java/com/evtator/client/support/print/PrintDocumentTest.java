package com.evtator.client.support.print;

import static org.junit.Assert.assertEquals;

import com.evtator.client.support.application.StandInApplication;

import java.awt.print.PageFormat;

import org.junit.Test;

public class PrintDocumentTest {

    /** Four rows of 200 pt on a page of 648 pt: three fit, the last row goes onto a second page. */
    @Test
    public void tableLastRowGoesOntoNextPage() {
        // The default PageFormat is Letter with one-inch margins, so each page has 648 pt of
        // height for rows.
        PrintDocument doc = new PrintDocument(StandInApplication.register().session, new PageFormat(), null, null, null, false);
        Table table = new Table(-1, new Table.ColumnSpec[] { Table.ColumnSpec.createAbsolute(100) }, 0);
        table.setHeader(new Table.Cell[] { new Table.Cell(null) });
        for (int i = 0; i < 4; i++) {
            // Three 200 pt rows take 600 pt; a fourth would need 800 pt, more than the page holds.
            table.addRow(new Table.Cell[] { new Table.Cell(new Table.SimpleCellBox(doc.createVStrut(200))) });
        }
        doc.addTable(table);
        assertEquals(2, doc.getPageable().getNumberOfPages());
    }
}
