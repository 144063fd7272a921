package com.evtator.client.support.data;

import static org.junit.Assert.assertEquals;

import com.evtator.support.io.PlainFile;
import com.evtator.support.xml.CXmlUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.Test;

/** The sample store's cached tables (tables.xml) as the client loads and reads them. */
public class CachedTablesTest {

    private static final Path STORE = Path.of("../stubs/server/store");

    /** Windows > Import and Samples > Add File to Asset take the MIME type of the chosen file. */
    @Test
    public void importedFilesHaveTheirMimetypeOrTheFallback() throws Exception {
        // The tables are read straight from the sample store's tables.xml, with no server.
        MimetypeUtil mimetypes = CachedTables.load(new Locale("sample"), CXmlUtil.parse(Files.newInputStream(STORE.resolve("tables.xml"))).find("data"), true)
                .getMimetypeUtil();
        // Files known to the tables get their MIME type by file.
        assertEquals("text/html", mimetypes.getByFile(new PlainFile(STORE.resolve("resources/samples/test.html").toFile())).getMimetype());
        assertEquals("image/png", mimetypes.getByFile(new PlainFile(STORE.resolve("files/store/assetsa/lake.png").toFile())).getMimetype());
        // A temporary file whose extension the tables do not list gets DEFAULT_MIMETYPE.
        Path unknown = Files.createTempFile("notes", ".xyz");
        assertEquals(MimetypeUtil.DEFAULT_MIMETYPE, mimetypes.getByFile(new PlainFile(unknown.toFile())).getMimetype());
    }
}
