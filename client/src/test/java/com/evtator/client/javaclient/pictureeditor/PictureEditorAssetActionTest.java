/*
 * Sends a picture editor model's rotate and crop operations, as XML, together with a stored master
 * file to the server command, and checks that the written output image has the edited size.
 */
package com.evtator.client.javaclient.pictureeditor;

import static org.junit.Assert.assertEquals;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.support.pictureeditor.CropEditOperation;
import com.evtator.client.support.pictureeditor.Picture;
import com.evtator.client.support.pictureeditor.PictureEditorModel;
import com.evtator.client.support.pictureeditor.RotateOperation;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.support.xml.AXml;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The picture editor's check in: the operations of its model (rotate, crop) applied to the master
 * by the server command PictureEditorAssetAction sends, into a new file of the edited size.
 */
public class PictureEditorAssetActionTest {

    @Test
    public void rotatedAndCroppedMasterIsANewFile() throws Exception {
        StandInClient client = StandInClient.login();
        try {
            // Traced sizes: the picture is 480 x 320, a rotation by 90 gives 320 x 480, and the
            // crop's full-size rectangle of 320 x 400 gives the 320 x 400 checked below; the
            // model's own picture is 320 wide after the rotation.
            PictureEditorModel model = new PictureEditorModel(null, new Picture(new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB), 480, 320, 72));
            model.addEditOperation(new RotateOperation(90));
            model.addEditOperation(new CropEditOperation(new Rectangle(0, 0, 32, 40), 0, 0, 320, 400));
            // as PictureEditorAssetAction.performImageOps sends the master of Editor Sample Picture (401)
            RMIClientCommand command = client.session().createRmiCommand("client.common.pictureeditor");
            // Parameters go into the command's unnamed data slot, which must be written back
            // before executing. The same slot then carries the result, whose output file system
            // name and relative path are resolved under the client's store files folder.
            AXml cmdXml = command.getDataSlotXml("");
            cmdXml.put("param@inFsName", "store");
            cmdXml.put("param@inRelURL", "401/lighthouse.jpg");
            cmdXml.put("param@mimeType", "image/jpeg");
            cmdXml.appendChild(model.getOpsXml());
            command.setDataSlotXml("", cmdXml);
            command.executeSync();
            AXml result = command.getDataSlotXml("").find("result");
            BufferedImage edited = ImageIO.read(client.store.resolve("files/" + result.get("@outFsName") + "/" + result.get("@outRelPath")).toFile());
            assertEquals(320, edited.getWidth());
            assertEquals(400, edited.getHeight());
            assertEquals(320, model.getPicture().getWidth());
        } finally {
            client.stop();
        }
    }
}
