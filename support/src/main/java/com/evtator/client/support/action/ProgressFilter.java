/*
 * Passes each Progress call through to a wrapped instance, and if that instance is null, quietly
 * falls back to a default instead. Callers can therefore hand in null where no progress display
 * exists, and no method will fail. The class is abstract, so it is used through subclasses or
 * anonymous instances that override only the calls they need.
 */
package com.evtator.client.support.action;

/**
 * A progress implementation which forwards all methods to an underlying progress instance.
 *
 */
public abstract class ProgressFilter implements Progress {

  /**
   * May be null; every method tests it before forwarding, so it is never dereferenced when absent.
   */
  private final Progress progress;

  public ProgressFilter(Progress progress) {
    this.progress = progress;
  }

  @Override
  public Progress createChildProgress(String messageKey, Object... params) {
    if (progress != null) {
      return progress.createChildProgress(messageKey, params);
    }
    // Without a wrapped progress, the child is itself a null-backed filter, so whatever is
    // reported to it is dropped instead of failing.
    return new ProgressFilter(null) {
       /* empty inner class */
    };
  }

  @Override
  public Progress.ProgressState getCurrentState() {
    if (progress != null) {
      return progress.getCurrentState();
    }
    // Default state when nothing is wrapped: no message, 0 progress, indeterminate, not canceled
    // and not visible.
    return new ProgressStateImpl(null, 0f, true, false, false);
  }

  @Override
  public void hide() {
    if (progress != null) {
      progress.hide();
    }
  }

  @Override
  public boolean isCanceled() {
    if (progress != null) {
      return progress.isCanceled();
    }
    // An absent progress can never be canceled, so work checking this runs to completion.
    return false;
  }

  @Override
  public void progress(float currProgress) {
    if (progress != null) {
      progress.progress(currProgress);
    }
  }

  @Override
  public void progressActive() {
    if (progress != null) {
      progress.progressActive();
    }
  }

  @Override
  public void progressEnd() {
    if (progress != null) {
      progress.progressEnd();
    }
  }

  @Override
  public void progressLog(String messageKey, Object... params) {
    if (progress != null) {
      progress.progressLog(messageKey, params);
    }
  }

  @Override
  public void progressMessage(String message) {
    if (progress != null) {
      progress.progressMessage(message);
    }
  }

  @Override
  public void progressStart(int actionID) {
    if (progress != null) {
      progress.progressStart(actionID);
    }
  }

  @Override
  public void setCancelCallback(ActionCancelExecution cancel) {
    if (progress != null) {
      progress.setCancelCallback(cancel);
    }
  }

  @Override
  public void setIndeterminate(boolean value) {
    if (progress != null) {
      progress.setIndeterminate(value);
    }
  }

  @Override
  public void show(int delayMs) {
    if (progress != null) {
      progress.show(delayMs);
    }
  }

  @Override
  public void show() {
    if (progress != null) {
      progress.show();
    }
  }
}
