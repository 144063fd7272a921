/*
 * Interactive demo of easing functions. A toolbar picks a base function, a mode and a duration,
 * and a run button moves an image upward between two guide lines using the chosen easing. A plot
 * of the curve and an HTML formula sit beside it. An Updater combines the two list options into
 * the shared easingFct variable, which runAction reads and PlotComponent watches; the formula
 * label listens to the options directly. The constructor creates the options and the node before
 * anything reads them.
 */
package com.evtator.client.uisupport.scenegraph;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.Disposable;
import com.evtator.client.support.applet.misc.settingui.IntSettingComponent;
import com.evtator.client.support.applet.misc.var.Binding;
import com.evtator.client.support.applet.misc.var.Updater;
import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.option.ListItemOption;
import com.evtator.client.support.applet.option.ui.ListItemSelector;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.uisupport.scenegraph.platform.Java2DBufferedImage;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.scenegraph.SGBufferedImageNode;
import com.evtator.support.scenegraph.SGFactory;
import com.evtator.support.scenegraph.SGLineNode;
import com.evtator.support.scenegraph.SGNode;
import com.evtator.support.scenegraph.SGScene;
import com.evtator.support.scenegraph.animation.SGAnimation;
import com.evtator.support.scenegraph.animation.SGAnimationBuilder;
import com.evtator.support.scenegraph.animation.SGAnimations;
import com.evtator.support.scenegraph.animation.SGEasing;
import com.evtator.support.scenegraph.animation.SGEasing.EasingFct;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;

@SuppressWarnings("serial")
public class SGEasingDemoComponent extends JComponent implements Disposable {

    private SGSwingComponent sgComponent;

    /**
     * Each choice pairs a base easing function with the HTML formula that the label shows for it.
     */
    private ListItemOption<EasingFctPlusFormulaHTML> easingFctOption;
    private ListItemOption<EasingMode> easingModeOption;

    private SGNode animatedNode;

    private enum EasingMode {
        IN,
        OUT,
        IN_OUT
    }

    /**
     * Holds the base function with the selected mode applied, or null when either choice is
     * missing. The run button and the plot both read it.
     */
    private Var<EasingFct> easingFct = Var.create();
    /**
     * Animation length in milliseconds, starting at 1000 and edited through the toolbar field.
     */
    private Var<Integer> duration = Var.create(1000);

    public SGEasingDemoComponent() {

        // These must run first: the Updater below reads both options, and the guide lines need
        // animatedNode's height.
        createOptions();
        createAnimatedNode();

        // Applies the mode to the base function. IN uses it unchanged, OUT wraps it with
        // SGEasing.out and IN_OUT with SGEasing.inOut. Clearing either selection sets easingFct to
        // null, which disables both the run button and the curve.
        Updater u = new Updater() {
            @Override
            public void update() {
                EasingFct f = null;
                if (easingFctOption.getValue() != null) {
                    f = easingFctOption.getValue().easingFct;
                }
                EasingMode m = easingModeOption.getValue();
                if (f != null && m != null) {
                    switch (m) {
                    case IN:
                        // fct already f
                        break;
                    case OUT:
                        f = SGEasing.out(f);
                        break;
                    case IN_OUT:
                        f = SGEasing.inOut(f);
                        break;
                    }
                    easingFct.setValue(f);
                } else {
                    easingFct.setValue(null);
                }
            }
        };
        // Bound to both options, so changing either the function or the mode recomputes easingFct.
        Binding.bind(easingFctOption, u);
        Binding.bind(easingModeOption, u);

        setLayout(new BorderLayout());
        SGScene scene = new SGScene();
        // The guide lines sit half a node height beyond y=100 and y=400, the two ends of the move.
        // For a node 64 high, halfSize is 32, which puts the lines at y=68 and y=432.
        double halfSize = animatedNode.getHeight() / 2;
        SGLineNode topLine = new SGLineNode(10, 100 - halfSize, 200, 100 - halfSize, SGFactory.basicStroke(2), SGFactory.black());
        scene.add(topLine);
        SGLineNode bottomLine = new SGLineNode(10, 400 + halfSize, 200, 400 + halfSize, SGFactory.basicStroke(2), SGFactory.black());
        scene.add(bottomLine);
        scene.add(animatedNode);
        sgComponent = new SGSwingComponent(scene);

        JPanel toolBar = new JPanel(new FlowLayout(FlowLayout.LEFT));

        toolBar.add(ListItemSelector.create(easingFctOption));
        toolBar.add(ListItemSelector.create(easingModeOption));

        IntSettingComponent durationField = new IntSettingComponent(duration, 100, 10000, false, null, "ms");
        durationField.setAutoCommit(true);
        toolBar.add(durationField.getSwingComponent());

        JButton runButton = new JButton(runAction);
        UIUtilities.initTextButton(runButton);
        toolBar.add(runButton);

        JPanel rhsPanel = new JPanel(new BorderLayout());
        rhsPanel.add(new PlotComponent(), BorderLayout.CENTER);
        rhsPanel.add(new LabelComponent(), BorderLayout.SOUTH);

        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        // A resize weight of 0.5 splits extra width equally between the scene and the
        // plot-and-formula panel.
        splitPane.setResizeWeight(0.5);
        splitPane.setLeftComponent(sgComponent);
        splitPane.setRightComponent(rhsPanel);

        add(toolBar, BorderLayout.NORTH);
        add(splitPane, BorderLayout.CENTER);

    }

    /**
     * Display names go to the selectors. The HTML strings end up inside the label's html table for
     * the chosen mode.
     */
    private void createOptions() {
        ListItemOption.ItemList<EasingFctPlusFormulaHTML> itemList = ListItemOption.ItemList.create();
        itemList.addValue(new EasingFctPlusFormulaHTML(SGEasing.LINEAR, "t"), "Linear");
        itemList.addValue(new EasingFctPlusFormulaHTML(SGEasing.QUADRATIC, "t<sup>2</sup>"), "Quadratic");
        itemList.addValue(new EasingFctPlusFormulaHTML(SGEasing.CUBIC, "t<sup>3</sup>"), "Cubic");
        itemList.addValue(new EasingFctPlusFormulaHTML(SGEasing.QUARTIC, "t<sup>4</sup>"), "Quartic");
        itemList.addValue(new EasingFctPlusFormulaHTML(SGEasing.CIRCLE, "1 - sqrt(1-t<sup>2</sup>)"), "Circle");
        itemList.addValue(new EasingFctPlusFormulaHTML(SGEasing.BACK, "t<sup>3</sup> + t<sup>2</sup> - t"), "Back");
        itemList.addValue(new EasingFctPlusFormulaHTML(SGEasing.BOUNCE, "<table>" +
                "<tr><td>7.5625t<sup>2</sup></td><td>if 0 \u2264 t &lt; 1/2.75</td></tr>" +
                "<tr><td>7.5625(t-1.5/2.75)<sup>2</sup>+.75</td><td>if 1/2.75 \u2264 t &lt; 2/2.75</td></tr>" +
                "<tr><td>7.5625(t-2.25/2.75)<sup>2</sup>+.9375</td><td>if 2/2.75 \u2264 t &lt; 2.5/2.75</td></tr>" +
                "<tr><td>7.5625(t-2.625/2.75)<sup>2</sup>+.984375</td><td>otherwise</td></tr>" +
                "</table>"), "Bounce");
        itemList.addValue(new EasingFctPlusFormulaHTML(SGEasing.ELASTIC, "33t<sup>5</sup> -106t<sup>4</sup> + 126t<sup>3</sup> -67t<sup>2</sup> + 15t"), "Elastic");
        easingFctOption = itemList.createOption();

        ListItemOption.ItemList<EasingMode> modeList = ListItemOption.ItemList.create();
        modeList.addValue(EasingMode.IN, "In");
        modeList.addValue(EasingMode.OUT, "Out");
        modeList.addValue(EasingMode.IN_OUT, "In-Out");
        easingModeOption = modeList.createOption();
    }

    /**
     * The image is resolved relative to SGTest's package, and any failure is rethrown unchecked.
     * The start location (100, 400) matches the start of the move in runAction.
     */
    private void createAnimatedNode() {
        BufferedImage img = null;
        try {
            img = ImageIO.read(SGTest.class.getResource("Logo-64.png"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        animatedNode = new SGBufferedImageNode(new Java2DBufferedImage(img));
        animatedNode.setLocation(100, 400);
    }

    @Override
    public void dispose() {
        sgComponent.dispose();
    }

    /**
     * The last animation is kept so that a second click cancels the running one instead of letting
     * two animations move the node at once. A click does nothing while easingFct is null.
     */
    private AbstractAction runAction = new AbstractAction("\u25B8") {
        private SGAnimation animation;
        @Override
        public void actionPerformed(ActionEvent e) {
            EasingFct f = easingFct.getValue();
            if (f != null) {
                if (animation != null) {
                    animation.cancel();
                }
                // The sequence moves the node from (100, 400) up to (100, 100) over the chosen
                // duration, passing 1000 to getValue. It then waits 2000 ms and snaps the node
                // back to the start.
                animation = SGAnimations.sequence(new SGAnimationBuilder[] {
                    SGAnimations.move(animatedNode)
                        .from(100, 400)
                        .to(100, 100)
                        .withEasing(f)
                        .withDuration(duration.getValue(1000)),
                    SGAnimations.wait(2000),
                    SGAnimations.action(new Runnable() {
                        @Override
                        public void run() {
                            // Puts the node back at the start. Because the move always begins with
                            // from(100, 400), a run cancelled halfway still restarts from the
                            // bottom.
                            animatedNode.setLocation(100, 400);
                        }
                    })
                });
                SGAnimations.run(animation);
            }
        }
    };

    /**
     * Plots the current easing function with t along the x-axis and f(t) upward, inside a shaded
     * unit square.
     */
    private class PlotComponent extends JComponent {

        public PlotComponent() {
            setOpaque(true);
            setBackground(Colors.getBackground());
            // Redraws whenever the mode or base function changes easingFct.
            Binding.bind(easingFct, new Updater() {
                @Override
                public void update() { repaint(); }
            });
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(100, 100);
        }

        @Override
        protected void paintComponent(Graphics g) {
            AppletUtil.setDesktopRenderingHints(g);

            g.setColor(Colors.getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());

            // The square's side is capped at the width minus 10 and two thirds of the height minus
            // 10, leaving vertical room where values below 0 or above 1 are drawn. For a 300 by
            // 200 area: min(290, 190*2/3) = 126.
            int size = Math.min(getWidth() - 10, (getHeight() - 10) * 2 / 3);
            if (size <= 0) {
                return;
            }
            // Corners are derived from the centred square. With size 126 in 300 by 200: start (87,
            // 163) is the bottom left, end (213, 37) is the top right. Screen y grows downward, so
            // endY = startY - size.
            int startX = getWidth() / 2 - size / 2;
            int startY = getHeight() / 2 + size / 2;
            int endX = startX + size;
            int endY = startY - size;

            g.setColor(Colors.getBackground(2));
            g.fillRect(startX, endY, size, size);

            g.setColor(Colors.getForeground());
            g.drawLine(startX, startY, endX, startY);
            g.drawLine(endX, startY, endX, endY);
            g.drawLine(endX, endY, startX, endY);
            g.drawLine(startX, endY, startX, startY);

            EasingFct f = easingFct.getValue();
            if (f != null) {
                float t;
                float v;
                int lastX = 0;
                int lastY = 0;
                int nextX, nextY;
                g.setColor(Colors.getForegroundHighlightColor(Color.BLUE));
                // One sample per horizontal pixel of the square, with t running from 0 up to 1.
                float step = 1 / (float) (endX - startX);
                for (t = 0; t <= 1; t += step) {
                    v = (float) f.f(t);
                    nextX = startX + Math.round(t * (endX - startX));
                    // v=0 maps to the bottom edge and v=1 to the top edge. Values outside [0,1]
                    // land outside the square.
                    nextY = startY + Math.round(v * (endY - startY));
                    // The first sample only records a starting point, so no line is drawn from the
                    // (0, 0) initial values.
                    if (t > 0) {
                        g.drawLine(lastX, lastY, nextX, nextY);
                    }
                    lastX = nextX;
                    lastY = nextY;
                }
            }
        }
    }

    /**
     * Shows the formula for the current choice. It reads the options rather than easingFct,
     * because the formula HTML lives only in the option's value.
     */
    private class LabelComponent extends JLabel {

        public LabelComponent() {
            super("", SwingConstants.CENTER);

            setFont(new Font("Dialog", Font.PLAIN, 12));

            setVerticalTextPosition(SwingConstants.CENTER);
            setVerticalAlignment(SwingConstants.CENTER);
            setAlignmentY(0.5f);

            setOpaque(true);
            setBackground(Colors.getBackground());
            setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

            // In the text, f' stands for the selected base formula. OUT and IN_OUT show the
            // mirrored and split forms built from it, and an empty text appears when either
            // selection is missing.
            Updater u = new Updater() {
                @Override
                public void update() {
                    EasingFctPlusFormulaHTML v = easingFctOption.getValue();
                    EasingMode m = easingModeOption.getValue();
                    if (v != null && m != null) {
                        String f;
                        switch (m) {
                        case IN:
                            f = "<html><table><tr><td>f(t) = </td><td>" + v.formulaHTML + "</td></tr></table></html>";
                            LabelComponent.this.setText(f);
                            break;
                        case OUT:
                            f = "<html>f(t) = 1 - f'(1 - t)<br>" +
                                    "<table><tr><td>f'(t) = </td><td>" + v.formulaHTML + "</td></tr></table></html>";
                            LabelComponent.this.setText(f);
                            break;
                        case IN_OUT:
                            f = "<html><table>" +
                                "<tr><td>f(t) = </td> <td>f'(2t)/2</td><td> if t \u2264 0.5</td></tr>" +
                                "<tr><td></td><td>1 - f'(2(1 - t))/2</td><td> otherwise</td></tr></table>" +
                                "<br>f'(t) = " + v.formulaHTML + "</html>";
                            LabelComponent.this.setText(f);
                            break;
                        }
                    } else {
                        LabelComponent.this.setText("");
                    }
                }
            };
            Binding.bind(easingFctOption, u);
            Binding.bind(easingModeOption, u);
        }
    }

    /**
     * Immutable pair tying an easing function to its display formula.
     */
    private static class EasingFctPlusFormulaHTML {
        public final EasingFct easingFct;
        public final String formulaHTML;
        public EasingFctPlusFormulaHTML(EasingFct easingFct, String formulaHTML) {
            super();
            this.easingFct = easingFct;
            this.formulaHTML = formulaHTML;
        }
    }

}
