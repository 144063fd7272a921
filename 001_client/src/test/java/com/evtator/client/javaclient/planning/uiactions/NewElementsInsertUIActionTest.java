package com.evtator.client.javaclient.planning.uiactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.support.application.Resource;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorBuilder;
import com.evtator.client.uisupport.xmleditor2.XMLEditorDef;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.support.model.DataObjectUtil;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/**
 * Elements > New Elements > Append: the page template edited in the dialog gives its changes (the
 * name) to each new page, and a new page goes behind the last page.
 */
public class NewElementsInsertUIActionTest {

    @Test
    public void appendedPageTakesTheDialogsNameBehindTheLastPage() throws Exception {
        AssetRef issue = new AssetRef(AssetFactory.createAsset("standin",
            CXmlUtil.parse(Files.newInputStream(Path.of("../stubs/server/store/assets/600.xml")))));
        // as doInsert: the template stands alone in a transactional copy of the issue while edited
        AssetElement template = PlanningModel.createAddElementTemplate(issue, null);
        AssetRef dummy = issue.createTempAssetRef();
        dummy.getAsset().setTransactionalRecursive(false);
        dummy.struct().getAssetElementIter(AssetTyping.AssetRelType.TARGET).removeAll();
        dummy.getAsset().addChild(template);
        template.setNew(false);
        dummy.getAsset().setTransactionalRecursive(true);

        AXml dialogs;
        try (InputStream in = getClass().getResourceAsStream("/javaclient-dialogs.xml")) {
            dialogs = CXmlUtil.parse(in);
        }
        Resource keys = (Resource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Resource.class },
            (proxy, method, args) -> "getLocale".equals(method.getName()) ? Locale.ENGLISH : null);
        XMLEditor editor = XMLEditorBuilder.create().setDialogKey("dialog-planning-add-asset-elements")
            .setEditorDef(new XMLEditorDef(dialogs, null)).setContentXml(new AXml[] { template.xml() })
            .setResource(keys).setHeadless(true).build();
        editor.init();
        for (XMLWidget widget : editor.getWidget().getChildWidgetsRecursive()) {
            if ("@name".equals(widget.getWidgetXml().getAttr("source"))) {
                widget.model.setSourceValue("Extra");
            }
        }

        // as PlanningModel.addTargetElements appends a page and doInsert merges the template
        List<AssetElement> pages = issue.struct().getTargetChildSequenceIter().toList();
        AssetElement last = pages.get(pages.size() - 1);
        AssetElement page = last.struct().getParent().struct().createChildElement();
        issue.struct().insertIntoSequenceBehind(last, page);
        DataObjectUtil.mergeChangesRec(template, page);
        assertEquals("Extra", page.getName());
        assertSame(page, last.struct().getNextInSequence());
    }
}
