/*
 * Carries the outcome of a preview run back through the callback; it records only whether the
 * preview reported overset.
 */
package com.evtator.client.javaclient.incopyeditor.preview;

public class CreatePreviewResult {

    private final boolean hasOverset;

    public CreatePreviewResult(boolean hasOverset) {
        this.hasOverset = hasOverset;
    }

    public boolean hasOverset() {
        return hasOverset;
    }

    @Override
    public String toString() {
        return "CreatePreviewResult: hasOverset=" + hasOverset;
    }
}
