package com.evtator.server.standin;

import com.evtator.server.rmi.RMICommand;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.server.rmi.RMIServerException;
import com.evtator.support.io.FileLocator;
import com.evtator.support.util.zip.DeflatedObject;
import com.evtator.support.xml.AXml;

import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;

/**
 * A command of a stand-in server session: its slots (slot "" holds the command xml) and the
 * steps it runs in the server's threads, each answered by {@link Templates}.
 */
final class Command extends UnicastRemoteObject implements RMICommand {

    private static final long serialVersionUID = 1L;

    final transient Session session;
    private final String id = UUID.randomUUID().toString();
    private String template;
    private final transient Map<String, Object> slots = new LinkedHashMap<>();
    private int state = CMD_CREATED;
    private int step = -1;
    private transient Future<?> running;
    private Throwable exception;
    private String logLevel;
    /** The slots the last execute call asked for; sync returns them too. */
    private String[] lastExpected = new String[0];
    private final StringBuilder log = new StringBuilder();
    /** Assets an asset transaction stores (or deletes, if marked) when it commits. */
    final transient List<AXml> pendingAssets = new ArrayList<>();
    /** Events sent to the other sessions when an asset transaction commits. */
    final transient List<AXml> pendingEvents = new ArrayList<>();

    Command(Session session, String template) throws RemoteException {
        super(0, null, session.server.socketFactory);
        this.session = session;
        this.template = template;
        AXml cmdXml = AXml.createElement("command");
        if (template != null) {
            cmdXml.setAttr("template", template);
        }
        slots.put("", cmdXml);
        for (TemplateSet set : TemplateSet.AREAS) {
            try {
                set.created(this, template);
            } catch (IOException ex) {
                throw new RemoteException("cannot read the store", ex);
            }
        }
    }

    synchronized Object slot(String name) {
        return slots.get(name);
    }

    synchronized void setSlot(String name, Object value) {
        slots.put(name, value);
    }

    /** The command xml (slot ""). */
    synchronized AXml cmdXml() {
        Object xml = slots.get("");
        if (!(xml instanceof AXml)) {
            xml = AXml.createElement("command");
            slots.put("", xml);
        }
        return (AXml) xml;
    }

    synchronized void log(String line) {
        if (logLevel != null) {
            log.append(line).append('\n');
        }
    }

    /** Takes the slots of the input and adds the child nodes of its append data to the slots' xml. */
    synchronized void takeInput(RMIRequest input) {
        slots.putAll(input.getSlots());
        for (Map.Entry<String, AXml> append : input.getAppendData().entrySet()) {
            Object target = slots.get(append.getKey());
            if (!(target instanceof AXml)) {
                target = AXml.createElement("command");
                slots.put(append.getKey(), target);
            }
            for (AXml child = append.getValue().getFirstChildElement(); child != null; child = child.getNextSiblingElement()) {
                ((AXml) target).appendChild(child.cloneMutableDeep());
            }
        }
        if (input.getLogLevel() != null) {
            logLevel = input.getLogLevel();
        }
    }

    /**
     * The state and the asked-for slots of the command; xml is copied, as a running step may
     * change it while the result is sent.
     */
    synchronized RMIRequest result(String[] expectedSlots) {
        RMIRequest result = new RMIRequest(this, id, state);
        for (String name : expectedSlots) {
            Object value = slots.get(name);
            result.setSlot(name, value instanceof AXml ? ((AXml) value).cloneMutableDeep() : value);
        }
        result.setLogLevel(logLevel);
        if (log.length() > 0) {
            result.setLog(log.toString());
            log.setLength(0);
        }
        return result;
    }

    private synchronized void startStep() throws RMIServerException {
        if (state == CMD_ACTIVE || state == CMD_FINISHED || state == CMD_RELEASED) {
            throw new RMIServerException("invalidState", "Command is " + stateName[state] + ".");
        }
        if (template == null) {
            template = cmdXml().get("@template");
        }
        state = CMD_ACTIVE;
        exception = null;
        final int thisStep = ++step;
        running = session.server.executor.submit(() -> runStep(thisStep));
    }

    private void runStep(int thisStep) {
        int result;
        try {
            result = Templates.run(this, template, thisStep);
        } catch (InterruptedException ex) {
            result = CMD_CANCELED;
        } catch (Throwable ex) {
            synchronized (this) {
                exception = ex;
                String key = ex instanceof RMIServerException ? ((RMIServerException) ex).getKey() : "serverError";
                cmdXml().put("error@message", String.valueOf(ex.getMessage()));
                cmdXml().put("error@key", key);
                log("failed: " + ex);
            }
            result = CMD_FAILED;
        }
        synchronized (this) {
            if (state == CMD_ACTIVE) {
                state = result;
            }
            notifyAll();
        }
    }

    /** Waits up to timeout ms while the step runs; cancels it then if asked. */
    private synchronized int await(long timeout, boolean cancelOnTimeout) throws RMIServerException {
        long end = System.currentTimeMillis() + timeout;
        try {
            for (long rest = timeout; state == CMD_ACTIVE && rest > 0; rest = end - System.currentTimeMillis()) {
                wait(rest);
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        if (state == CMD_ACTIVE && cancelOnTimeout) {
            cancelExecution();
        }
        return state;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public synchronized int getState() {
        return state;
    }

    @Override
    public RMIRequest executeSync(RMIRequest input, long timeout) throws RMIServerException {
        takeInput(input);
        synchronized (this) {
            lastExpected = input.getExpectedSlots();
        }
        startStep();
        await(timeout, input.isCancelOnTimeout());
        return result(lastExpected);
    }

    @Override
    public RMIRequest executeNextSync(RMIRequest input, long timeout) throws RMIServerException {
        return executeSync(input, timeout);
    }

    @Override
    public RMIRequest sync(long timeout, boolean cancelOnTimeout) throws RMIServerException {
        await(timeout, cancelOnTimeout);
        return result(lastExpected);
    }

    @Override
    public int executeSync(long timeout, boolean cancelOnTimeout) throws RMIServerException {
        startStep();
        return await(timeout, cancelOnTimeout);
    }

    @Override
    public int executeNextSync(int state, long timeout, boolean cancelOnTimeout) throws RMIServerException {
        return executeSync(timeout, cancelOnTimeout);
    }

    @Override
    public int syncOld(long timeout, boolean cancelOnTimeout) throws RMIServerException {
        return await(timeout, cancelOnTimeout);
    }

    @Override
    public synchronized void cancelExecution() {
        if (state == CMD_ACTIVE) {
            state = CMD_CANCELED;
            running.cancel(true);
            notifyAll();
        }
    }

    @Override
    public void ping() {
    }

    @Override
    public void release() {
        cancelExecution();
        synchronized (this) {
            state = CMD_RELEASED;
            slots.clear();
        }
        session.removeCommand(this);
        try {
            unexportObject(this, true);
        } catch (IOException ex) {
            // already withdrawn
        }
    }

    @Override
    public synchronized void setLogLevel(String level) {
        this.logLevel = level;
    }

    @Override
    public synchronized String getCommandLog() {
        return log.length() > 0 ? log.toString() : null;
    }

    @Override
    public synchronized Throwable getException() {
        return exception;
    }

    @Override
    public synchronized String getExceptionMessage() {
        return exception != null ? exception.getMessage() : null;
    }

    @Override
    public synchronized String[] getSlotKeys() {
        return slots.keySet().toArray(new String[0]);
    }

    @Override
    public Object getObject(String slotName) {
        return slot(slotName);
    }

    @Override
    public void setObject(String slotName, Object value) {
        setSlot(slotName, value);
    }

    @Override
    public DeflatedObject getDeflatedObject(String slotName, int compressionLevel) throws RMIServerException {
        try {
            return new DeflatedObject(slot(slotName), compressionLevel);
        } catch (IOException ex) {
            throw new RMIServerException(ex);
        }
    }

    @Override
    public void setDeflatedObject(String slotName, DeflatedObject value) throws RMIServerException {
        try {
            setSlot(slotName, value != null ? value.getObject() : null);
        } catch (IOException | ClassNotFoundException ex) {
            throw new RMIServerException(ex);
        }
    }

    @Override
    public FileLocator createFileLocator(String domainId, String domain2Id, String mimetype) throws RMIServerException {
        return session.createFileLocator(domainId, domain2Id, mimetype);
    }
}
