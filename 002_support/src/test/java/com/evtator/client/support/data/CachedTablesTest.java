package com.evtator.client.support.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.Workflow;
import com.evtator.model.corpus.impl.WorkflowState;
import com.evtator.model.corpus.impl.WorkflowStep;
import com.evtator.support.io.PlainFile;
import com.evtator.support.xml.CXmlUtil;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.Test;

/** The sample store's cached tables (tables.xml) as the client loads and reads them. */
public class CachedTablesTest {

    private static final Path STORE = Path.of("../stubs/server/store");

    private static CachedTables sampleTables() throws Exception {
        return CachedTables.load(new Locale("sample"), CXmlUtil.parse(Files.newInputStream(STORE.resolve("tables.xml"))).find("data"), true);
    }

    /** Windows > Import and Samples > Add File to Asset take the MIME type of the chosen file. */
    @Test
    public void importedFilesHaveTheirMimetypeOrTheFallback() throws Exception {
        MimetypeUtil mimetypes = sampleTables().getMimetypeUtil();
        assertEquals("text/html", mimetypes.getByFile(new PlainFile(STORE.resolve("resources/samples/test.html").toFile())).getMimetype());
        assertEquals("image/png", mimetypes.getByFile(new PlainFile(STORE.resolve("files/store/assetsa/lake.png").toFile())).getMimetype());
        Path unknown = Files.createTempFile("notes", ".xyz");
        assertEquals(MimetypeUtil.DEFAULT_MIMETYPE, mimetypes.getByFile(new PlainFile(unknown.toFile())).getMimetype());
    }

    /** Windows > Workflow Statistics names the workflow, step and state of each asset it counts. */
    @Test
    public void everyStoredAssetsWorkflowStepAndStateAreInTheTables() throws Exception {
        CachedTables tables = sampleTables();
        try (DirectoryStream<Path> assets = Files.newDirectoryStream(STORE.resolve("assets"))) {
            for (Path file : assets) {
                Asset asset = AssetFactory.createAsset("standin", CXmlUtil.parse(Files.newInputStream(file)).cloneMutableDeep());
                assertNotNull(file + ": workflow", tables.getEntry(Workflow.newPk(asset.getWfId())));
                WorkflowStep step = tables.getEntry(WorkflowStep.newPk(asset.getWfId(), asset.getWfStep()));
                assertNotNull(file + ": workflow step", step);
                assertNotNull(file + ": workflow state", tables.getEntry(WorkflowState.newPk(step.getWfStateId())));
            }
        }
    }
}
