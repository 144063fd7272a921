package com.evtator.server.rmi;

import com.evtator.support.xml.AXml;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the server's request (com.evtator.server.rmi.RMIRequest): the data sent with one
 * execute call of an {@link RMICommand} and, coming back, its result: the slots asked for with
 * {@link #expectResultSlots}, the command's state and log.
 */
public class RMIRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private RMICommand command;
    private String commandId;
    private int resultState;
    /** Negative: the client's default timeout applies; 0: no limit. */
    private long timeout = -1;
    private boolean cancelOnTimeout;
    private String logLevel;
    private String log;
    private final Map<String, Object> slots = new LinkedHashMap<>();
    private final Map<String, AXml> appendData = new LinkedHashMap<>();
    private String[] expectedSlots = new String[0];

    public RMIRequest() {
    }

    /** A result of the given command. */
    public RMIRequest(RMICommand command, String commandId, int resultState) {
        this.command = command;
        this.commandId = commandId;
        this.resultState = resultState;
    }

    public RMICommand getRMICommand() {
        return command;
    }

    /** Drops the reference to the server command, e.g. once it has finished. */
    public void clearRMICommandRef() {
        command = null;
    }

    /** Drops all data held. */
    public void dispose() {
        command = null;
        slots.clear();
        appendData.clear();
    }

    public String getCommandId() {
        return commandId;
    }

    public int getResultState() {
        return resultState;
    }

    public void setResultState(int resultState) {
        this.resultState = resultState;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public boolean isCancelOnTimeout() {
        return cancelOnTimeout;
    }

    public void setCancelOnTimeout(boolean cancelOnTimeout) {
        this.cancelOnTimeout = cancelOnTimeout;
    }

    /** The stand-in sends its slots uncompressed, whatever the level. */
    public void setCompressionLevel(int compressionLevel) {
    }

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    /** Names the slots the result is to carry. */
    public void expectResultSlots(String... slotNames) {
        this.expectedSlots = slotNames != null ? slotNames.clone() : new String[0];
    }

    public String[] getExpectedSlots() {
        return expectedSlots.clone();
    }

    public void setSlot(String name, Object value) {
        slots.put(name, value);
    }

    /** The slot's value, typed as the caller expects it. */
    @SuppressWarnings("unchecked")
    public <T> T getSlot(String name) {
        return (T) slots.get(name);
    }

    public AXml getXmlSlot(String name) {
        return (AXml) slots.get(name);
    }

    public Map<String, Object> getSlots() {
        return slots;
    }

    /** Xml whose child elements are added to the xml of the given slot before the command runs. */
    public void setAppendData(String slotName, AXml data) {
        appendData.put(slotName, data);
    }

    public Map<String, AXml> getAppendData() {
        return appendData;
    }
}
