/*
 * Holds one immutable snapshot of a progress display: its message, fraction done, and the
 * indeterminate, canceled and visible flags. Equality compares all five values, with a null
 * message matching an empty one. ProgressFilter builds one of these as its default state when it
 * wraps nothing.
 */
package com.evtator.client.support.action;

/**
 * Implementation of {@link Progress.ProgressState} interface.
 */
public class ProgressStateImpl implements Progress.ProgressState {

  private final String message;
  private final float progress;
  private final boolean indeterminate;
  private final boolean canceled;
  private final boolean visible;

  public ProgressStateImpl(String message, float progress, boolean indeterminate, boolean canceled, boolean visible) {
    this.message = message;
    this.progress = progress;
    this.indeterminate = indeterminate;
    this.canceled = canceled;
    this.visible = visible;
  }

  @Override
  public String getMessage() {
    return message;
  }

  @Override
  public float getProgress() {
    return progress;
  }

  @Override
  public boolean isIndeterminate() {
    return indeterminate;
  }

  @Override
  public boolean isCanceled() {
    return canceled;
  }

  @Override
  public boolean isVisible() {
    return visible;
  }

  /** A null message is treated as equal to an empty message. */
  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof ProgressStateImpl)) {
      return false;
    }
    ProgressStateImpl state = (ProgressStateImpl) obj;
    // The primitive fields are compared first, so the message normalization below runs only for
    // states that already agree on progress and all three flags.
    if (progress != state.progress
        || indeterminate != state.indeterminate
        || canceled != state.canceled
        || visible != state.visible) {
      return false;
    }
    String m1 = message == null ? "" : message;
    String m2 = state.message == null ? "" : state.message;
    return m1.equals(m2);
  }

  @Override
  public int hashCode() {
    // Only progress and message feed the hash; the three flags are left out, so states that differ
    // only in their flags share a hash value.
    int r = Float.valueOf(progress).hashCode();
    if (message != null) {
      r ^= message.hashCode();
    }
    return r;
  }

  @Override
  public String toString() {
    // Debug form, e.g. ["Copying", 0.5, indeterminate=false, visible=true, canceled=false]; a null
    // message prints as null inside the quotes.
    return "[\"" + message + "\", " + progress + ", indeterminate=" + indeterminate + ", visible=" + visible + ", canceled=" + canceled
        + "]";
  }
}
