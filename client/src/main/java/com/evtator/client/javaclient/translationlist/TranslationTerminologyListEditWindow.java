/*
 * Edits one translation-memory or terminology entry in a frame holding an XML editor built from a
 * dialog definition, plus OK and Cancel buttons. For an existing segment entry, init parses the
 * stored segment markup and puts only the root's inner children up for editing. OK wraps the
 * edited text in a root element again, checks that it parses, stamps the modifier and the date,
 * and sends the entry to the server through an RMI command; on success it reloads the list window
 * and closes. The domain fields are checked against the user's permissions, and changing either
 * domain triggers a deferred revalidation of all widgets.
 */
package com.evtator.client.javaclient.translationlist;

import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.PermissionManager;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.exception.MessageException;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.ApplicationEvent;
import com.evtator.client.uisupport.application.ApplicationEventKey;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.xmleditor2.AbstractXMLContentChangeListener;
import com.evtator.client.uisupport.xmleditor2.ValidationListener;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.DXml;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.xml.sax.SAXException;

/**
 * The TranslationTerminologyListEditWindow is responsible for editing an entry in the TranslationTerminologyListWindow.
 */
public class TranslationTerminologyListEditWindow extends AbstractWindow implements 
  ActionListener, ValidationListener {

  /**
   * A one-element array holding contentXml, which is handed to the editor; hasDomainPermission
   * reads the domains from element 0.
   */
  private AXml[] contentXmls;
  
  private XMLEditor xmlEditor;
  private JButton buttonOK;
  private JButton buttonCancel;
  private TranslationTerminologyListWindow translationListWindow;
  private boolean createNew;
  /**
   * A value of -1 means no set is given: the title says so, no id attribute is written, and
   * display_id is false.
   */
  private int id; // id for the new entry in the set
  private boolean isTranslation; // distinguish between translation memory and terminology
  /**
   * The parsed original segment; it stays null when parsing fails, and then the segment attribute
   * is left unwrapped.
   */
  private AXml tempStoreXml;
  /**
   * The pattern is day.month.year-hour:minute:second followed by the zone offset; it is used for
   * the modified_date attribute.
   */
  private DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy-HH:mm:ss Z");
  /**
   * Set by ContentChangeListener when a domain attribute changes, and cleared once the
   * revalidation is scheduled.
   */
  private boolean mustRevalidate;
  /**
   * Written by writeChangesIntoDB and read by actionPerformed right after the call.
   */
  private boolean writeFailed;
  private AXml contentXml;
  
  /** Constructor. */
  protected TranslationTerminologyListEditWindow(String key, ApplicationSession appSession, 
  		AXml contentXml, TranslationTerminologyListWindow translationListWindow, boolean createNew,
  		int id, boolean isTranslation) {
		// Only stores the arguments; the components are built later, in init.
		super(key);
    this.translationListWindow = translationListWindow;
    this.createNew = createNew;
    this.id = id;
    this.isTranslation = isTranslation;
    this.contentXml = contentXml;
	}
  
  @Override
  protected WindowImpl createWindowComponent() {
    return new FrameImpl(this);
  }

  @Override
  protected void init(Map<String, Object> properties) {
    // Delegates to the no-argument init, which applicationEventSub also calls to rebuild the
    // window.
    init();
  }
  
  /** Initialization. */
  private void init() {
  	if (!createNew) {
  		setTitle(appSession.getLocalizedString(
  		    "transdict-edit-language-entry",
  		    new Object[]{ 
  		        translationListWindow.convertLocale(contentXml.getAttr("locale")),
  		        contentXml.getAttr("segment_id") }));
      // The xmlEditor null check limits the unwrapping to the first init, so a rebuild after a
      // definitions change does not strip the already-unwrapped segment a second time.
      if (isTranslation && xmlEditor == null) {
        // parse original segment string
        String contentValue = contentXml.getAttr("segment");
        try {
          tempStoreXml = CXmlUtil.parse(contentValue);
        } catch (Exception e) {
          // When parsing fails, the error is shown over the list window and editing continues with
          // the raw attribute.
          DetailedException detEx = new DetailedException("", null, e);
          ExceptionDialog.showDialog(translationListWindow, detEx, null, logger); 
        }
        // remove first and last tag from segment
        if (tempStoreXml != null) {
          // For example, "<root><b>x</b> y</root>" becomes "<b>x</b> y".
          contentXml.setAttr("segment", getSegmentContentString(tempStoreXml));
        }
      }
  		contentXmls = new AXml[] { contentXml };
  	} else {
  		if (id != -1) {
        setTitle(appSession.getLocalizedString("transdict-create-new-language-entry", 
  		      new Object[] { id }));
  		} else {
  		  setTitle(appSession.getLocalizedString("transdict-create-new-set-entry", 
          new Object[] {}));
  		}
  		// The fresh entry is attached as a transactional DXml and marked new before the editor is
  		// created from it.
  		DXml.attachDXmlTransactional(contentXml);
  		DXml.setNew(contentXml, true);
  		// An id of -1 leaves the id attribute unset; otherwise segments get segment_id and terms
  		// get term_id.
  		if (id != -1) {
  		  if (isTranslation) {
          contentXml.setAttr("segment_id", id);  		    
  		  } else {
  		    contentXml.setAttr("term_id", id);
  		  }
  		}
  	}
  	contentXmls = new AXml[] { contentXml };
  	
  	buttonOK = new JButton(AbstractUIApplication.getOkButtonText());
    buttonCancel = new JButton(AbstractUIApplication.getCancelButtonText());
    buttonOK.addActionListener(this);
    buttonCancel.addActionListener(this);
    JComponent buttonPane = CSSwingUtilities.createButtonPanel(buttonOK, buttonCancel);
    JPanel topPane = new TransparentPanel(new BorderLayout());
    topPane.add(buttonPane, BorderLayout.EAST);
    getMainPane().add(topPane, BorderLayout.SOUTH);
    
    // The editor is created last because createXmlEditor reads contentXmls and the createNew and
    // id fields.
    xmlEditor = createXmlEditor();
    getMainPane().add(xmlEditor.getSwingComponent(), BorderLayout.CENTER);
  }

  /** To provide singleton behaviour. Shows an existing window with the given key.
   * @param  key Window key.
   * @return True if window instance exists.
   */
  public static boolean getInstance(String key) {
    // A linear search over the open edit windows; only the first one with a matching key is shown.
    for (TranslationTerminologyListEditWindow win : WindowRegistry.getWindows(TranslationTerminologyListEditWindow.class)) {
      if (win.getKey().equals(key)) {
        win.showWindow();
        return true;
      }
    }
    return false;
  }  
  
  /** Creates the XML editor.
   * @return The created XML editor.
   */
  private XMLEditor createXmlEditor() {
    try {
      String dialogKey = 
          isTranslation ? "translation-list-edit-window" : "terminology-list-edit-window";
      xmlEditor = AbstractUIApplication.getInstance().createXMLEditor(
          this, dialogKey, appSession.getDialogDefinitionXml(), contentXmls, 
          appSession.getCachedTableGenerator(), 
          null, null, false);
      AXml editOptions = AXml.createElement("translationeditoptions");
      // The id is hidden only for a new entry that has no set id; this option reaches the dialog
      // through the "translationeditoptions" slot, which is filled before init.
      if (createNew && id == -1) {
        editOptions.setAttr("display_id", false);
      } else {
        editOptions.setAttr("display_id", true);
      }
      xmlEditor.putSlot("translationeditoptions", new AXml[] { editOptions } );
      xmlEditor.init();
      xmlEditor.setAppWindow(this);
      xmlEditor.addValidationListener(this);
      xmlEditor.addXMLContentChangeListener(new ContentChangeListener());
      // The first validation runs right away, so the domain permission check applies to the
      // initial content.
      xmlEditor.validateAllWidgets();
      return xmlEditor;
    } catch (XMLEditorException e) {
      throw new RuntimeException(e);
    }
  }

  /** SUB-command to update the changes of the entry in the DB. */
  private static String UPDATE_TRANSLATION_MEMORY = "translation.update-translation";
  
  /** Writes the changes in the entry into the DB.
   * @param xml The entry xml
   */
  private void writeChangesIntoDB(AXml xml) {
  	RMIClientCommand rmiCommand = null;
  	AXml dataXml = AXml.createElement("data");
    // A deep copy of the entry is sent inside a "data" element, itself nested in the command's
    // data slot.
    dataXml.appendChild(xml.cloneMutableDeep());
    // The flag is reset on each call so that an earlier failure does not block a later save.
    writeFailed = false;
    try {
      rmiCommand = appSession.createRmiCommand(UPDATE_TRANSLATION_MEMORY);
      AXml cmdXml = rmiCommand.getDataSlotXml("");
      cmdXml.appendChild(dataXml);
      rmiCommand.setDataSlot("", cmdXml);
      // Blocks until the server replies; any failure is shown in a dialog and recorded in
      // writeFailed.
      rmiCommand.executeSync();
    } catch (Exception ex) {
      DetailedException detEx = new DetailedException("", null, ex);
      ExceptionDialog.showDialog(this, detEx, null, logger); 
      writeFailed = true;
    } finally {
      if (rmiCommand != null) {
        // The command is released whether the execution succeeded or failed.
        rmiCommand.release();
      }
    }
  }
  
	@Override
	public void actionPerformed(ActionEvent e) {
		if (!(e.getSource() instanceof JButton )) return;
		if (e.getSource() == buttonOK) {
		  // stopEditing commits any pending edit before the content is validated and the segment
		  // attribute is read.
		  xmlEditor.stopEditing();
		  if (checkXmlEditorContent()) {
		    // The edited inner markup is wrapped in a root element again, reversing the unwrapping
		    // done in init (segments only: terms have no markup).
		    String editedSegment = xmlEditor.getContentXml()[0].getAttr("segment");
		    String segmentContentXmlStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>" + xmlEditor.getContentXml()[0].getAttr("segment") + "</root>";
		    // Terms skip this block. For a segment, the parse only checks well-formedness: a
		    // SAXException becomes a localized message, while an IOException is rethrown
		    // unchecked.
		    if (isTranslation) try {
		      CXmlUtil.parse(segmentContentXmlStr);
		      xmlEditor.getContentXml()[0].setAttr("segment", segmentContentXmlStr);
        } catch (IOException e1) {
          throw new RuntimeException(e1);
        } catch (SAXException e1) {
          throw new MessageException("transdict-error-incorrect-segment-content", new Object[] {});
        }
		    xmlEditor.getContentXml()[0].setAttr("modified_by", appSession.getUserID());
        xmlEditor.getContentXml()[0].setAttr("modified_date", formatter.format(new Date()));
        writeChangesIntoDB(xmlEditor.getContentXml()[0]);
        // After a failed write the segment attribute goes back to the unwrapped edited text, and
        // the window stays open so the user can retry.
        if (writeFailed) {
          if (isTranslation) {
            xmlEditor.getContentXml()[0].setAttr("segment", editedSegment);
          }
          return;
        }
        // The list is reloaded only after a successful write, and then the window closes.
        translationListWindow.reloadResultTable();
        close();
		  } else {
		    // Reached when the editor content is invalid or the domain permission is missing; the
		    // window stays open.
		    DialogFactory.showErrorDialog(          
		        appSession.getLocalizedString("transdict-error", new Object[] {}), 
            appSession.getLocalizedString(
                "transdict-xmleditor-error", new Object[] { }),
                getWindowComponent());
      }
    } else if (e.getSource() == buttonCancel) {
		  close();
    }
	}

	@Override
	protected boolean isCloseInOfflineMode() {
		return false;
	}

	@Override
	public boolean hasValidContent(XMLWidget widget, String sourceKey, Value value) {
	  // Only the two domain fields are validated here; every other field is accepted.
	  if (!"@domain".equals(sourceKey) && !"@domain2".equals(sourceKey)) {
	    return true;
	  }
	  return hasDomainPermission();
	}
	
	/** Checks if the user has permission for the selected domain.
	 * @return True if the permission is granted.
	 */
	private boolean hasDomainPermission() {
    // The permission key depends on the entry kind: translation memory or terminology.
    String permissionKey = isTranslation ? 
        "translation_memory_all" 
        : "terminology_all";
    DomainAccess domainAccess = new DomainAccess(contentXmls[0].getAttr("domain"), contentXmls[0].getAttr("domain2"));
    return PermissionManager.hasDomainPermission(appSession, permissionKey, domainAccess);
	}
	
	/** Returns true if the content of the xml editor is correct */
	private boolean checkXmlEditorContent() {
	  // Both the editor's own validation and the domain permission must pass before a save.
	  return xmlEditor.hasValidContent() && hasDomainPermission();
	}

	@Override
	protected void cleanupOnClose() {
		// xmlEditor is null if the window closes before init has built it.
		if (xmlEditor != null) {
			xmlEditor.removeValidationListener(this);
		}
		super.cleanupOnClose();
	}
	
	private final class ContentChangeListener extends AbstractXMLContentChangeListener {
	
	  @Override
	  public void attributeModified(AXml observable, AXml element, String name) { 
	    // Once flagged, later attribute changes in the same model update are ignored; one
	    // revalidation covers them.
	    if (mustRevalidate) return; // Ignore further changes.
	    if ("domain".equals(name) || "domain2".equals(name)) {
	      mustRevalidate = true;
	    }
	  }
	
	  @Override
	  public void endModelUpdate(final XMLEditor xmlEditor) {
	    // The flag is cleared before scheduling, so the next update can flag again. invokeLater
	    // runs the revalidation after the current event handling ends.
	    if (mustRevalidate) {
	      mustRevalidate = false;
	      SwingUtilities.invokeLater(new Runnable() {
	        @Override
	        public void run() {
	          xmlEditor.validateAllWidgets(); // revalidate all widgets after content change
	        }
	      });
	    }
	  }
	}

	@Override
	public void applicationEventSub(ApplicationEvent event) {
		if (ApplicationEventKey.WINDOW_DEFINITIONS_CHANGED == event.getKey()) {
			// The whole pane is cleared before init adds the buttons and a new editor again.
			getMainPane().removeAll();
			init();
		}
	}
	
	/**
	 * Concatenates the serialized children of the root, dropping the root element itself; a root
	 * with no children yields an empty string.
	 */
	private String getSegmentContentString(AXml segmentContentXml) {
	  StringWriter sw;
	  try {
  	  sw = new StringWriter();
  	  AXml child = segmentContentXml.getFirstChild();
  	  while (child != null) {
        CXmlUtil.exportXml(sw, child, null, false);
  	    child = child.getNextSibling();
  	  }  	  
	  } catch (IOException e) {
	    throw new RuntimeException(e);
	  }	  
    return sw.toString();	  
	}
}
