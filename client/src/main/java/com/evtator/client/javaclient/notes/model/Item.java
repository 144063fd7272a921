/*
 * Holds one entry of a note: a party id, an ItemId that identifies it, its text content, a
 * creation date and a version label kept as a string that the user sees.
 */
package com.evtator.client.javaclient.notes.model;

import com.evtator.client.support.application.ApplicationSession;

import java.util.Date;

public class Item {
    private int partyId;
    private ItemId version;
    private String content;

    private String versionText;

    private Date creationDate;

    public int getPartyId() {
        return partyId;
    }

    public void setPartyId(int partyId) {
        this.partyId = partyId;
    }

    public ItemId getVersion() {
        return version;
    }

    public void setVersion(ItemId version) {
        this.version = version;
    }

    /**
     * Stores the number's decimal form, so 4 becomes "4"; a value of -1 stored here later reads
     * back as the not-available text.
     */
    public void setVersionText(Integer version2) {
        this.versionText = version2.toString();
    }

    public void setVersionText(String string) {
        this.versionText = string;
    }

    /**
     * A stored label of "-1" is replaced by the localized quickview-note-not-available text; any
     * other label is returned as stored.
     */
    public String getVersionText() {
        if (this.versionText.equals("-1")) { return ApplicationSession.getSession().getLocalizedString( "quickview-note-not-available" ); }
        return this.versionText.toString();
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
    
    public Date getCreationDate() {
        return this.creationDate;
    }
    
    public void setCreationDate(Date date){
        this.creationDate = date;
    }

    @Override
    public String toString() {
        return "Item [partyId=" + partyId + ", version=" + version + ", content=" + content + ", versionText=" + versionText
                + ", creationDate=" + creationDate + "]";
    }
    

}
