package com.evtator.client.uisupport.dialogs;

import com.evtator.client.uisupport.application.FloatingPaletteHandler;
import com.evtator.client.uisupport.application.MacUIUtilities;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Provides an API to create and show a dialog and collect its result.
 * The dialog is always created and shown on the event dispatch thread, see {@linkplain #show(DialogFactory, Object)}.
 * At the end the actual dialog is closed and can be deleted.
 *
 */
public final class DialogRunner implements Runnable {

  private Object dialogSetup;
  private DialogFactory dialogFactory;
  private DialogResult result;
  private Exception exception;

  /** the current step: 1 = create and show the dialog; afterwards run() does nothing */
  private int step = 1;

  private DialogRunner(DialogFactory dialogFactory, Object dialogSetup) {
    this.dialogFactory = dialogFactory;
    this.dialogSetup = dialogSetup;
  }

  @Override
  public void run() {
    if (step == 1) {
      try {
        Dialog dialog = dialogFactory.createDialog(dialogSetup);
        dialog.addWindowListener(new WindowAdapter() {
          @Override
          public void windowOpened(WindowEvent e) {
            MacUIUtilities.activateApplication();
          }
        });

        Window window = dialog.getOwner();
        if (window instanceof FloatingPaletteHandler.Palette) {
          com.evtator.client.uisupport.util.DialogFactory.signalDialogOpenedToPalette((FloatingPaletteHandler.Palette) window, dialog);
        }
        // Returns only once the dialog is closed, so the result is read from a closed dialog.
        dialog.setVisible(true);  // waits until closed
        setResult(dialogFactory.getResult(dialog), null);
      }
      catch (Exception e) {
        // Any failure, including from createDialog or getResult, is stored and thrown again from
        // show on the caller's thread.
        setResult(null, e);
      }
      step++;
    }
  }

  /**
   * Synchronized because the result is written on the EDT and read on the calling thread. A null
   * result with no exception is refused.
   */
  private synchronized void setResult(DialogResult result, Exception e) {
    if (result == null && e == null) {
      throw new NullPointerException("dialog result is null");
    }
    if (e != null) {
      this.exception = e;
    }
    else {
      this.result = result;
    }
  }

  private synchronized DialogResult getResult() throws Exception {
    if (exception != null) {
      throw exception;
    }
    return result;
  }

  /**
   * A method to run a dialog in a dedicated way. If the current thread is not the EDT, the run is executed on the EDT and
   * the current thread waits for it to finish. If current thread is the EDT, the run is executed directly.
   *
   * @param dialogFactory the factory
   * @param dialogSetup the setup
   * @return the result from {@linkplain DialogFactory#getResult(Dialog)} - NEVER null!
   * @throws Exception in case of any problem
   */
  public static DialogResult show(DialogFactory dialogFactory, Object dialogSetup) throws Exception {
    if (dialogFactory == null) {
      throw new NullPointerException("dialogFactory is null");
    }
    if (dialogSetup == null) {
      throw new NullPointerException("dialogSetup is null");
    }

    DialogRunner dialogRunner = new DialogRunner(dialogFactory, dialogSetup);

    if (SwingUtilities.isEventDispatchThread()) {
      dialogRunner.run();
    }
    else {
      try {
        SwingUtilities.invokeAndWait(dialogRunner);  // create and show dialog, collect result
        // The second call adds nothing beyond a further pass through the event queue, because step
        // is already past 1.
        SwingUtilities.invokeAndWait(dialogRunner);
      }
      catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
      catch (InvocationTargetException e) {
        Throwable cause = e.getCause();

        // Unchecked causes are thrown as they are; checked ones are wrapped in a RuntimeException.
        if (cause instanceof RuntimeException) {
          throw (RuntimeException)cause;
        }
        if (cause instanceof Error) {
          throw (Error)cause;
        }
        if (cause != null) {
          throw new RuntimeException(cause);
        }
        throw new RuntimeException(e);
      }
    }

    return dialogRunner.getResult();
  }

}
