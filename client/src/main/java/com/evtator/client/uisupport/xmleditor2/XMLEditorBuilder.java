package com.evtator.client.uisupport.xmleditor2;

import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.Resource;
import com.evtator.support.xml.AXml;

import java.util.HashMap;
import java.util.Map;

/**
 * Builder for {@link XMLEditor XMLEditors}.
 */
public class XMLEditorBuilder<B extends XMLEditorBuilder<B>> {

    public String dialogKey;
    public XMLEditorDef editorDef;
    public AXml[] contentXml;
    public Map<String, AXml[]> slots = new HashMap<>();
    /**
     * Defaults to the current application session unless setResource is called.
     */
    public Resource resource = ApplicationSession.getSession();
    public boolean readonly;
    public boolean headless;
    /**
     * Boxed so that null can mean unset, so the part's own setting is not overridden.
     */
    public Boolean withScrollPane;
    public AppWindowBase ownerWindow;

    /**
     * For generic support, cast to the actual type {@code <B extends XMLEditorBuilder<B>>}.
     */
    public static XMLEditorBuilder<?> create() {
        // Returns a raw wildcard builder; subclasses pass their own type as B so chained setters
        // keep the subclass type.
        return new XMLEditorBuilder<>();
    }

    /**
     * Sets dialog key of dialog part to instantiate.
     *
     * @param dialogKey
     * @return this
     */
    @SuppressWarnings("unchecked")
    public B setDialogKey(String dialogKey) {
        this.dialogKey = dialogKey;
        // Unchecked cast, valid only when B is this object's own runtime type.
        return (B) this;
    }

    /**
     * Sets editor definition used in the built XMLEditor.
     *
     * @param editorDef definition
     * @return this
     */
    @SuppressWarnings("unchecked")
    public B setEditorDef(XMLEditorDef editorDef) {
        this.editorDef = editorDef;
        return (B) this;
    }

    @SuppressWarnings("unchecked")
    public B setContentXml(AXml[] contentXml) {
        this.contentXml = contentXml;
        return (B) this;
    }

    @SuppressWarnings("unchecked")
    public B setContentXml(AXml contentXml) {
        // Wraps a single XML in a one-element array; a null argument gives an array holding null,
        // not a null array.
        this.contentXml = new AXml[]{contentXml};
        return (B) this;
    }

    /**
     * Gets all slots set using {@code setSlot*}-methods or {@link #setSlots(Map)}.
     */
    public Map<String, AXml[]> getSlots() {
        // Returns the live map; changes to it affect the built editor.
        return slots;
    }

    /**
     * Sets parameter slots replacing all slots already added.
     *
     * @return this
     * @see #getSlots()
     * @see #addSlots(Map)
     * @see #setSlot(String, AXml[])
     * @see #setSlot(String, AXml)
     */
    @SuppressWarnings("unchecked")
    public B setSlots(Map<String, AXml[]> slots) {
        // Clears the map before copying, so passing null leaves no slots.
        this.slots.clear();
        if (slots != null) {
            this.slots.putAll(slots);
        }
        return (B) this;
    }

    /**
     * Adds given parameter slots keeping already set slots.
     *
     * @return this
     * @see #getSlots()
     * @see #setSlots(Map)
     * @see #setSlot(String, AXml[])
     * @see #setSlot(String, AXml)
     */
    @SuppressWarnings("unchecked")
    public B addSlots(Map<String, AXml[]> slots) {
        if (slots != null) {
            this.slots.putAll(slots);
        }
        return (B) this;
    }

    /**
     * Puts given slot replacing an already set slot with given key.
     *
     * @param key slot key
     * @param xmls slot XML to add
     * @return this
     * @see #getSlots()
     * @see #setSlots(Map)
     * @see #addSlots(Map)
     * @see #setSlot(String, AXml)
     */
    @SuppressWarnings("unchecked")
    public B setSlot(String key, AXml[] xmls) {
        // The array is stored as given, not copied.
        this.slots.put(key, xmls);
        return (B) this;
    }

    /**
     * Puts given slot replacing an already set slot with given key.
     *
     * @param key slot key
     * @param xml slot XML to add
     * @return this
     * @see #getSlots()
     * @see #setSlots(Map)
     * @see #addSlots(Map)
     * @see #setSlot(String, AXml[])
     */
    @SuppressWarnings("unchecked")
    public B setSlot(String key, AXml xml) {
        this.slots.put(key, new AXml[]{xml});
        return (B) this;
    }

    /**
     * Sets the resource to use.
     *
     * @param resource
     * @return this
     */
    @SuppressWarnings("unchecked")
    public B setResource(Resource resource) {
        this.resource = resource;
        return (B) this;
    }

    /**
     * Sets {@code true} to setup the {@link XMLEditor} in headless mode.
     *
     * @param headless switch
     * @return this
     */
    @SuppressWarnings("unchecked")
    public B setHeadless(boolean headless) {
        this.headless = headless;
        return (B) this;
    }

    /**
     * Sets {@code true} for a scrollable {@link XMLEditor}.
     *
     * @see #build()
     * @param withScrollPane switch
     * @return this
     */
    @SuppressWarnings("unchecked")
    public B setWithScrollPane(Boolean withScrollPane) {
        this.withScrollPane = withScrollPane;
        return (B) this;
    }

    /**
     * Sets {@code true} for a readonly {@link XMLEditor}.
     *
     * @param readonly switch
     * @return this
     */
    @SuppressWarnings("unchecked")
    public B setReadonly(boolean readonly) {
        this.readonly = readonly;
        return (B) this;
    }

    @SuppressWarnings("unchecked")
    public B setOwnerWindow(AppWindowBase ownerWindow) {
        this.ownerWindow = ownerWindow;
        return (B) this;
    }

    /**
     * Builds and returns a new {@link XMLEditor} properly initialized.
     *
     * @return a new instance of {@link XMLEditor}
     */
    public XMLEditor build() {
        // Every call builds a new editor from the builder's current fields.
        return new XMLEditor(this);
    }
}
