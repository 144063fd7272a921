/*
 * Fetches user messages from the server with a synchronous RMI command through the session. It
 * sorts them by timestamp and can replace each numeric message_level with a name taken from the
 * priority levels. It also sends new messages, updates existing ones, deletes messages and counts
 * unread ones. Each write method deep-copies the caller's XML before placing it in the request.
 */
package com.evtator.client.support.messages;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.XsDateTime;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads messages from the database server.
 */
public class MessageUtil {

    /**
     * Used by getNumberOfNewMessages; getPriorityLevels logs through a separately named logger
     * instead.
     */
    private static final Logger logger = Logger.getLogger(MessageUtil.class.getName());

    /**
     * Command names passed to executeSyncRmiCommand or createRmiCommand; each public method uses
     * exactly one of them.
     */
    private static final String GET_USER_MESSAGES   = "message.get-user-messages";
    private static final String MESSAGE_MESSAGE     = "message.message";
    private static final String DELETE_MESSAGE      = "message.delete-messages";
    private static final String SEND_USER_MESSAGE   = "message.message-command";
    private static final String UPDATE_USER_MESSAGES   = "message.update-user-messages";

    /**
     * The public entry point always resolves priority names; only getNumberOfNewMessages skips
     * that step.
     */
    public static AXml getMessagesFromDB() throws Exception {
        return getMessagesFromDB(true);
    }
    
    /**
     * Returns null when the result slot is empty, and a new empty messages element when the result
     * has no messages element. Otherwise it returns the messages element with its children
     * reordered by timestamp.
     */
    private static AXml getMessagesFromDB(boolean addPriority) throws Exception {
        AXml contentXml = null;
        RMIRequest request = null;
        AXml resultXml = null;
        request = new RMIRequest();
        // Declares the one result slot that is read back after the synchronous call below.
        request.expectResultSlots(new String[] { "" });
        // The returned request replaces the one that was sent, because the results are read from
        // it.
        request = ApplicationSession.getSession().executeSyncRmiCommand(GET_USER_MESSAGES, request, null).getRequest();
        resultXml = request.getXmlSlot("");
        if (resultXml != null) {
            contentXml = resultXml.find("messages");
            if (contentXml == null) {
                contentXml = AXml.createElement("messages");
            } else {
                List<AXml> xmlList = new LinkedList<AXml>();
                
                for (AXml elementXml = contentXml.getFirstChildElement(); elementXml != null; elementXml = elementXml.getNextSiblingElement()) {
                    // Copies are collected before all children are removed below, so the sorted
                    // copies can be appended back afterwards.
                    xmlList.add(elementXml.cloneMutableFlat());
                }
                
                // Collections.sort is stable, so messages with equal timestamps keep the server's
                // order.
                Collections.sort(xmlList, new MessageDateComparator());
                contentXml.removeAllChildNodes();
                
                if (addPriority) {
                    Map<Integer, String> priorityMap = new HashMap<Integer, String>();
                    AXml pXml = null;
                    // If the levels cannot be loaded, the map stays empty and every message gets
                    // an empty message_level.
                    AXml levelsXml = getPriorityLevels();
                    if (levelsXml != null) {
                        pXml = levelsXml.find("message-level");
                    }
                    while (pXml != null) {
                        // If two levels share a key, the later one overwrites the earlier one in
                        // the map.
                        Integer key = pXml.getAttrInt("key");
                        String name = pXml.getAttr("name");
                        @SuppressWarnings("unused")
                        String value = pXml.getAttr("name");
                        priorityMap.put(key, name);
                        pXml = pXml.getNextSiblingElement();
                    }
                    
                    for (AXml xml: xmlList) {
                        // A missing message_level is read as -1. For example, message_level 2 with
                        // a level of key 2 named High becomes High; a key with no matching level
                        // becomes an empty string.
                        String priority = priorityMap.get(xml.getAttrInt("message_level", -1));
                        if (priority != null) {
                            xml.setAttr("message_level", priority);
                        } else {
                            xml.setAttr("message_level", "");
                        }
                        contentXml.appendChild(xml);
                    }
                } else {
                    // Without priority lookup the numeric levels stay as they are.
                    for (AXml xml: xmlList) {
                        contentXml.appendChild(xml);
                    }
                }
            }
        }
        return contentXml;
    }

    /**
     * Reads the message-levels element from the data slot of a newly created command. Any
     * exception is logged as a warning and null is returned.
     */
    public static AXml getPriorityLevels() {
        AXml result = null;
        RMIClientCommand rmiCommand = null;
        try {
            rmiCommand = ApplicationSession.getSession().createRmiCommand(MESSAGE_MESSAGE);
            AXml cmdXml = rmiCommand.getDataSlotXml("");
            result = cmdXml.find("message-levels");
        } catch (Exception e) {
            Logger.getLogger("MessageUtil").log(Level.WARNING, "Could not load message priority list!" + e);
        }
        return result;
    }

    /**
     * Sends nothing when dataXml has no child elements; otherwise it sends a deep copy wrapped in
     * an append element.
     */
    public static void updateUserMessages(AXml dataXml) throws Exception {
        if (dataXml.countChildElements() > 0) {
            RMIRequest rmiRequest = new RMIRequest();
            AXml appendXml = AXml.createElement("append");
            appendXml.appendChild(dataXml.cloneMutableDeep());
            rmiRequest.setAppendData("", appendXml);
    
            ApplicationSession session = ApplicationSession.getSession();
            session.executeSyncRmiCommand(UPDATE_USER_MESSAGES, rmiRequest, null);
        }
    }

    /**
     * Unlike updateUserMessages, the copy is sent directly, without an append wrapper.
     */
    public static void newUserMessages(AXml dataXml) throws Exception {
        if (dataXml.countChildElements() > 0) {
            ApplicationSession appSession = ApplicationSession.getSession();
    
            RMIRequest rmiRequest = new RMIRequest();
            rmiRequest.setAppendData("", dataXml.cloneMutableDeep());
            appSession.executeSyncRmiCommand(SEND_USER_MESSAGE, rmiRequest, null);
        }
    }

    /**
     * Returns the id of each message in input order, read from the copies before the server call.
     * An empty array still sends a data element that carries only user_id.
     */
    public static long[] deleteMessagesCommand(AXml[] messageXmls) throws Exception {
        ApplicationSession appSession = ApplicationSession.getSession();
        long[] deletedMessages = new long[messageXmls.length];
        AXml delXml = AXml.createElement("data");
        delXml.setAttr("user_id", appSession.getUserID());

        for (int i = 0; i < messageXmls.length; i++) {
            AXml messageXml = messageXmls[i].cloneMutableDeep();
            delXml.appendChild(messageXml); 
            deletedMessages[i] = messageXml.getAttrLong("id");
        }

        RMIRequest request = new RMIRequest();
        AXml appendXml = AXml.createElement("append");
        appendXml.appendChild(delXml);
        request.setAppendData("", appendXml);
        ApplicationSession.getSession().executeSyncRmiCommand(DELETE_MESSAGE, request, null);
        
        return deletedMessages;
    }

    /**
     * Counts the elements whose notice is 0; a missing notice defaults to 1 and counts as read.
     * Errors are logged at INFO, and the count reached so far is returned, which is 0 if loading
     * failed.
     */
    public static int getNumberOfNewMessages(){
        AXml messagesXml;
        int unreadCount = 0;
        try {
            messagesXml = MessageUtil.getMessagesFromDB(false);
            if (messagesXml != null) {
                for (AXml messageXml : messagesXml.findAll()) {
                    if (messageXml.getAttrInt("notice", 1) == 0) {
                        unreadCount++;
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error loading messages:", e);
        }
        return unreadCount;
    }
    
    /**
     * Orders messages by their timestamp attribute using XsDateTime's compareTo.
     */
    private static class MessageDateComparator implements Comparator<AXml> {
        @Override
        public int compare( AXml o1, AXml o2) {
            XsDateTime timeStamp1 = o1.getXsDateTime("@timestamp");
            XsDateTime timeStamp2 = o2.getXsDateTime("@timestamp");
            return timeStamp1.compareTo(timeStamp2);
        }
    }
}
