package com.evtator.client.javaclient.planning;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.planning.LoadTreeAction;
import com.evtator.client.support.planning.UpdatedAssetsManager;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.swing.SwingUtilities;

/**
 * A planning opened on an asset of the stand-in's store as Open Planning opens it: the planning
 * component's model with the asset tree that its load gives. Headless, without the window, whose
 * context (controller, window, progress) a stub answers: an interface by another stub, other
 * values by their default.
 */
public final class StandInPlanning {

    /**
     * Unlike Runnable, a step may throw checked exceptions.
     */
    public interface Step {
        void run() throws Exception;
    }

    private StandInPlanning() {
    }

    /**
     * The stub answers an interface-typed call with another stub and a primitive with its default,
     * read from a new one-element array (0 for int, false for boolean). Void, arrays and other
     * classes get null.
     */
    private static Object stub(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> method.getReturnType().isInterface()
                ? stub(method.getReturnType())
                : method.getReturnType().isPrimitive() && method.getReturnType() != void.class ? Array.get(Array.newInstance(method.getReturnType(), 1), 0) : null);
    }

    public static PlanningModel open(StandInClient client, long id) throws Exception {
        PlanningComponent component = new PlanningComponent();
        ComponentContext context = (ComponentContext) stub(ComponentContext.class);
        // The context field belongs to AbstractDockableComponent and has no setter here, so it is
        // set by reflection before the model is built.
        Field field = AbstractDockableComponent.class.getDeclaredField("context");
        field.setAccessible(true);
        field.set(component, context);
        PlanningModel model = new PlanningModel(context, client.session(), component);
        LoadAssetsAction root = new LoadAssetsAction(client.session(), new AssetCacheKey(id));
        root.startExecution();
        LoadTreeAction tree = new LoadTreeAction(client.session(), root.getResultAssetRefs()[0], AssetTyping.AssetRelType.TARGET, null, null, false,
                new UpdatedAssetsManager());
        tree.startExecution();
        // The tree is set on the event thread, where the window would set it.
        SwingUtilities.invokeAndWait(() -> model.setAssetRefTree(tree.getResultAssetRefTree()));
        return model;
    }

    /** Runs the step on the event thread, as the window's handlers run, then waits for the model's update (updateAssets) to end. */
    public static void update(PlanningModel model, Step step) throws Exception {
        // A failure inside invokeAndWait is carried out in this array and rethrown on the calling
        // thread.
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                step.run();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
        boolean[] updating = { true };
        // The update is polled at most 200 times, 50 ms apart: about 10 seconds. On timeout the
        // method just returns, leaving the failure to the caller's assertions. Starting at true
        // forces at least one wait.
        for (int i = 0; i < 200 && updating[0]; i++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> updating[0] = model.isUpdateInProgess());
        }
    }

    /** The names of the stored asset's target pages, in their sequence. */
    public static String storedPages(StandInClient client, long id) throws Exception {
        StringBuilder names = new StringBuilder();
        // The pages are read from the stored asset, not the model, so only what was stored counts.
        for (AssetElement page : AssetFactory.createAsset("standin", client.storedAsset(id)).struct().getTargetChildSequenceIter()) {
            // Names are separated by single spaces; no pages gives an empty string.
            names.append(names.length() > 0 ? " " : "").append(page.getName());
        }
        return names.toString();
    }
}
