package com.evtator.client.javaclient.pictureeditor.editmode;

import static org.junit.Assert.assertEquals;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.javaclient.pictureeditor.PictureEditorWindow;
import com.evtator.client.support.pictureeditor.Picture;
import com.evtator.client.support.pictureeditor.PictureEditorModel;

import java.awt.Container;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;
import java.lang.reflect.Constructor;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Picture editor, Edit > Crop: a width entered as 0 pixels is taken as 1, so the crop (and each
 * check-in that replays it) makes a picture of 1 pixel width.
 */
public class CropEditModeTest {

    @Test
    public void widthZeroCropsOnePixel() throws Exception {
        StandInClient client = StandInClient.login();
        try {
            // Harbor at Dawn (1) as PictureEditorAssetApplication.createModel pairs its preview with the master's size
            PictureEditorModel model = new PictureEditorModel(null, new Picture(new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB), 640, 400, 72));
            // the window as create() builds it, without the frame that initWindow opens (none in a headless run)
            client.app.setHeadless(false);
            // The window's constructor is not public, so it is reached by reflection.
            Constructor<PictureEditorWindow> create = PictureEditorWindow.class.getDeclaredConstructor(PictureEditorModel.class);
            create.setAccessible(true);
            PictureEditorWindow[] window = new PictureEditorWindow[1];
            // The window is built on the event thread. Runnable cannot throw checked exceptions,
            // so reflection failures are rethrown unchecked.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    window[0] = create.newInstance(model);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });

            // as EditModeUIAction starts the crop and the edit dialog shows its fields: w (px) set to 0, then left
            CropEditMode crop = new CropEditMode(window[0]);
            // Child 5 of the panel's first container is taken as the w (px) field, so this depends
            // on the order in which the edit panel adds its fields.
            JTextField width = (JTextField) ((Container) crop.createEditPanel(window[0]).getComponent(0)).getComponent(5);
            width.setText("0");
            // A headless test has no real focus change, so focusLost is sent to every listener.
            // The listener is what turns 0 into 1.
            for (FocusListener listener : width.getFocusListeners()) {
                listener.focusLost(new FocusEvent(width, FocusEvent.FOCUS_LOST));
            }
            assertEquals("1", width.getText());
            // as PictureEditorWindow.applyEditOperation applies it
            model.addEditOperation(crop.getEditOperation());
            // The crop works in master pixels: the height stays 400, the master's, not the
            // preview's 200.
            assertEquals(1, model.getPicture().getWidth());
            assertEquals(400, model.getPicture().getHeight());
        } finally {
            client.stop();
        }
    }
}
