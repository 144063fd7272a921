package com.evtator.client.support.applet.misc.var;

import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.Dialog;
import java.util.List;
import java.util.logging.Logger;

/**
 * This class provides a simple means to bind updates to some code with the changes of some
 * observed values.
 *
 * <p><h2>Usage in brief</h2></p>
 *
 * <p>Suppose you want to update a text field object as soon as a certain value has changed, the following code can be used:</p>
 *
<pre>
        final Var&lt;String&gt; myValue = Var.create();
        final JTextField label1 = new JTextField();
        Binding.bind(myValue, new Updater() {
            public void update() {
                label1.setText("My value is now " + myValue.getValue());
            }
        });
        myValue.setValue("foo"); // -&gt; text field text is set to "My value is now foo"
</pre>
 *
 * <p>If you want to update more than one value in the updater, and so the status intermittently is inconsistent,
 * use performCollectiveChanges() to do that.</p>
 *
 *
 * <p><h2>Beware of infinite update cycles!</h2></p>
 *
<pre>
	Var&lt;String&gt; v1 = Var.create();
	Var&lt;String&gt; v2 = Var.create("a");
	Updater updater1 = new Updater() {
		public void update() {
			v2.setValue(v1.getValue() + "-old");
		}
	};
	bind(v1, updater1);
	Updater updater2 = new Updater() {
		public void update() {
			v1.setValue(v2.getValue() + "-new");
		}
	};
	bind(v2, updater2);
	v1.setValue("x");
</pre>
 *
 * may result in this infinite update cycle:
 *<pre>
	v1Updated()
	v2Updated()
	v1Updated()
	v2Updated()
	...
</pre>
 */
public class Binding {
	private static final Logger logger = MiscUtil.getLogger();

	/**
	 * Updates within the code running in performCollectiveChanges-method.
	 * If not null, this list is filled with the changes within the run method.
	 * After running the pendingUpdates list calls each updater exactly once.
	 */
	private static List<Updater> pendingUpdates;


	
	private static class ChangeListenerImpl implements VarChangeListener {
		private final Updater updater;


		public ChangeListenerImpl(Updater updater) {
			MiscUtil.checkNotNull(updater, "updater may not be null");
			this.updater = updater;
		}


		/**
		 * During a collective change the updater is queued only once, even when several vars
		 * change. Otherwise it runs immediately.
		 */
		public void varChanged(IVar var) {
			if (pendingUpdates != null) {
				if (!pendingUpdates.contains(updater)) {
					pendingUpdates.add(updater);
				}
			} else {
				updater.update();
			}
		}
	}
	
	/**
	 * Binds given updater to this value.
	 *
	 * Will immediately run the update handler in the current thread.
	 */
	public static void bind(IVar var, Updater updater) {
		// The listener is added after the first update runs, so that update does not trigger the
		// listener on this var.
		bind(var, updater, true);
	}

	/**
	 * Binds given updater to this value.
	 *
	 * If updateNow is true, the update handler runs immediately in the current thread.
	 */
	public static void bind(IVar var, Updater updater, boolean updateNow) {
		if (updateNow) {
			updater.update();
		}
		var.addChangeListener(new ChangeListenerImpl(updater));
	}

	/**
	 * Unbind all bindings between the Var and the Updater.
	 * This method might run in linear time O(n) with number of observers!
	 */
	public static void unbind(IVar v1, Updater u)
	{
		List<VarChangeListener> removeList = MiscUtil.newArrayList();
		Iterable<VarChangeListener> listeners = v1.getChangeListeners();
		if (listeners == null) {
			return; // no listeners registered, nothing to unbind
		}
		// Matches are collected first and removed afterwards, because removing while iterating
		// would modify the list being walked.
		for (VarChangeListener c : listeners) {
			if (c instanceof ChangeListenerImpl) {
				ChangeListenerImpl cl = (ChangeListenerImpl) c;
				// Updaters are compared by identity, not equals.
				if (cl.updater == u) {
					removeList.add(c);		
				}
			}
		}
		for (VarChangeListener c : removeList) {
			v1.removeChangeListener(c);		
		}
	}
	
	/**
	 * This binds both variables together which results in automatic value updates when changing one of both values
	 */
	public static <T> void bind(final Var<T> v1, final Var<T> v2) {
		bind(v1, new Updater() {
			public void update() {
				v2.setValue(v1.getValue());
			}
		});

		bind(v2, new Updater() {
			public void update() {
				v1.setValue(v2.getValue());
			}
		});
	}

	public static void bind(final IntVar v1, final IntVar v2) {
		bind(v1, new Updater() {
			public void update() {
				v2.setValue(v1.getValue());
			}
		});

		bind(v2, new Updater() {
			public void update() {
				v1.setValue(v2.getValue());
			}
		});
	}

	/**
	 * Performs given changes to the values and calls all registered updaters
	 * on change at the end of the whole change procedure.
	 * Nested calls of performCollectiveChanges are not supported and will get unexpected runtime results in nested updates.
	 *
	 * @param r Runnable that encapsulates all changes that should be reported as one event.
	 */
	public static void performCollectiveChanges(Runnable r) {
		// A nested call replaces the outer list, and its finally clears it to null, so the outer
		// batch's queued updaters are lost.
		pendingUpdates = MiscUtil.newArrayList();
		try {
			r.run();
		} finally {
			// call all pending updaters after having captured all changes within the given update method
			dbg("Run updaters after collective changes: {0}", pendingUpdates);
			// An updater that changes a var while this loop runs queues another updater here, and
			// that one runs before the loop ends.
			while (pendingUpdates.size() > 0) {
				// updates might result in further updates, use loop with "remove(0)" instead of "for (Updater updater : pendingUpdates) {...}"
				Updater updater = pendingUpdates.remove(0);
				updater.update();
			}
			pendingUpdates = null;
		}
	}

	/**
	 * Shortcut to define changes of values for those changes are only applied after the dialog was closed.
	 *
	 * @param dialog Modal dialog to be displayed
	 */
	public static void showModalDialogAndPerformCollectiveChanges(final Dialog dialog) {
		// A modal dialog blocks setVisible until it closes, so every change made in the dialog
		// falls inside the batch.
		if (!dialog.isModal()) {
			throw new IllegalArgumentException("Dialog must be modal");
		}
		performCollectiveChanges(new Runnable() {
			public void run() {
				dialog.setVisible(true); // will wait until closed
			}
		});
	}

	private static void dbg(String msg, Object... args) {
		// Always false, so debug output is switched off here.
		if (Boolean.FALSE) {
			MiscUtil.debug(logger, msg, args);
		}
	}
	
	/**
	 * Just for small experimental use and code examples
	 */
	public static void main(String[] args) {
		final Var<String> v1 = Var.create();
		final Var<String> v2 = Var.create();
		final Var<String> v3 = Var.create();
		Updater updater = new Updater() {
			public void update() {
				System.err.println("v1 or v2 updated");
			}
		};
		bind(v1, updater);
		bind(v2, updater);
		bind(v1, new Updater() {
			public void update() {
				System.err.println("v1 updated to " + v1.getValue());
			}
		});
		bind(v2, new Updater() {
			public void update() {
				System.err.println("v2 updated to " + v2.getValue());
			}
		});
		bind(v3, new Updater() {
			public void update() {
				System.err.println("v3 updated to " + v3.getValue() + ", will update v2 to \"a\"");
				v2.setValue("a");
			}
		});

		System.err.println("===");
		v1.setValue("b");

		System.err.println("===");
		v2.setValue("c");

		System.err.println("===");
		v1.setValue("b"); // no notification since value is unchanged!

		System.err.println("===");
		performCollectiveChanges(new Runnable() {
			public void run() {
				v1.setValue("d");
				v2.setValue("e");
			}
		});

		System.err.println("===");
	}
}
