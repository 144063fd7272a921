package com.evtator.client.uisupport.misc;

import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.Key;
import com.evtator.support.util.Check;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager2;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * This layout manager stores the components in a single row (like a
 * {@link BoxLayout} with axis X or a single column (like a {@link BoxLayout} with
 * axis Y).<br/>
 * The available space in this box is distributed between all
 * components, according to their weight. The default weight for all components is
 * 1 (indicated by {@code weight / Σweight}).<br/>
 * To set the weight for a certain component, call
 * {@link #setWeight(JComponent, float)}.
 *
 * @see BoxLayout
 */
public class WeightedBoxLayoutManager implements LayoutManager2 {
    /**
     * The weight is stored as a client property on each component, so it follows the component and
     * needs no layout constraints.
     */
    private static final Key<Float> WEIGHT_CLIENT_PROPERTY = Key.create(
            "WeightedBoxLayoutManager.weight");

    private final Axis axis;
    private final int gap;

    public enum Axis { X, Y; }
    public WeightedBoxLayoutManager( Axis axis, int gap ) {
        Check.notNull( axis, "axis not defined" );

        this.axis = axis;
        // The gap is placed between neighbours only, so n components use (n - 1) gaps.
        this.gap = gap;
    }

    /**
     * Set the weight for a component.<br/>
     * The component will receive
     * {@code Δpixel = space * (weight / sum(weights))} of the available space. If
     * the weight is omitted the default is 1.
     *
     * @param c The component the weight should be set with.
     * @param weight The components weight.
     */
    public static void setWeight( JComponent c, float weight ) {
        // Rejects zero and negative weights, which would otherwise give empty or negative shares
        // or a zero weight sum.
        if( weight <= 0 ) {
            throw new IllegalArgumentException( "Weight must be > 0" );
        }
        c.putClientProperty( WEIGHT_CLIENT_PROPERTY, weight );
    }

    @Override
    public void addLayoutComponent( Component comp, Object constraints ) {
        // NOP
    }

    @Override
    public float getLayoutAlignmentX( Container target ) {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY( Container target ) {
        return 0.5f;
    }

    @Override
    public void invalidateLayout( Container target ) {
        // NOP
    }

    @Override
    public Dimension minimumLayoutSize( Container parent ) {
        // No minimum size; components are shrunk as far as the container requires.
        return new Dimension( 0, 0 );
    }

    @Override
    public Dimension preferredLayoutSize( Container parent ) {
        final int n = parent.getComponentCount();
        if( n == 0 ) {
            return new Dimension();
        }

        // The preferred size ignores the gaps and the insets of the parent.
        Dimension d = parent.getComponent( 0 ).getPreferredSize();
        for( int i = 1; i < n; i++ ) {
            Dimension d2 = parent.getComponent( i ).getPreferredSize();
            switch( axis ) {
                case X:
                    d.width += d2.width;
                    d.height = Math.max( d.height, d2.height );
                    break;
                case Y:
                    d.height += d2.height;
                    d.width= Math.max( d.width, d2.width );
                    break;
                default:
                    throw new IllegalStateException( "Unreachable" );
            }
        }
        return d;
    }

    @Override
    public Dimension maximumLayoutSize( Container target ) {
        return new Dimension( 32767, 32767 );
    }

    @Override
    public void addLayoutComponent( String name, Component comp ) {
        // NOP
    }

    @Override
    public void layoutContainer( Container parent ) {
        final int n = parent.getComponentCount();
        if( n == 0 ) {
            return;
        }

        float[] weights = new float[ n ];
        float weightSum = 0;
        for( int i = 0; i < n; i++ ) {
            weights[ i ] = getWeight( parent.getComponent( i ) );
            weightSum += weights[ i ];
        }

        Insets insets = parent.getInsets();
        Dimension parentSize = parent.getSize();
        parentSize.width -= insets.left + insets.right;
        parentSize.height -= insets.top + insets.bottom;

        switch( axis ) {
            // Gaps are removed before distributing, so only the remaining space is shared by
            // weight.
            case X: parentSize.width -= (n - 1) * gap; break;
            case Y: parentSize.height -= (n - 1) * gap; break;
            default: throw new IllegalStateException( "Unreachable" );
        }
        // Start inside the insets; the cross axis gets the full inner size.
        int x = insets.left;
        int y = insets.top;

        for( int i = 0; i < n; i++ ) {
            Component c = parent.getComponent( i );

            switch( axis ) {
                case X:
                    // Each share is computed from the space still left and the weights still left,
                    // so rounding errors never accumulate and the last component gets exactly the
                    // remainder. Example: 580 px, weights 2,1,3 give 193, then 387*1/4 = 97, then
                    // 290.
                    int w = Math.round( parentSize.width * weights[ i ] / weightSum );
                    int h = parentSize.height;
                    c.setBounds( x, y, w, h );
                    // Advance x to the component right side
                    x += w + gap;
                    parentSize.width -= w;
                    break;
                case Y:
                    w = parentSize.width;
                    h = Math.round( parentSize.height * weights[ i ] / weightSum );
                    c.setBounds( x, y, w, h );
                    // Advance y to the component bottom side
                    y += h + gap;
                    parentSize.height -= h;
                    break;
                default:
                    throw new IllegalStateException( "Unreachable" );
            }

            // Keeps weightSum equal to the sum of the weights not yet laid out, which the
            // remainder scheme requires.
            weightSum -= weights[ i ];
        }
    }

    @Override
    public void removeLayoutComponent( Component comp ) {
        // NOP
    }

    private float getWeight( Component c ) {
        // Non Swing components have no client properties and always get weight 1.
        if( !(c instanceof JComponent) ) {
            return 1;
        }
        JComponent jc = (JComponent) c;
        return AppletUtil.getClientProperty( jc, WEIGHT_CLIENT_PROPERTY, Float.class, 1f );
    }

    public static void main( final String[] args ) {
        SwingUtilities.invokeLater( new Runnable() {
            @Override
            public void run() {
                JFrame f = new JFrame( "WeightedBoxLayout Test" );
                Container cp = f.getContentPane();
                cp.setLayout( new WeightedBoxLayoutManager( Axis.X, 10 ) );
                cp.add( new ColorComponent( Color.BLUE, 2.0f ) );
                cp.add( new ColorComponent( Color.RED, 1.0f ) );
                cp.add( new ColorComponent( Color.GREEN, 3.0f ) );

                f.setSize( 600, 400 );
                f.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
                f.setVisible( true );
            }
        });
    }

    private static class ColorComponent extends JComponent {
        private final Color color;

        public ColorComponent( Color color, float weight ) {
            this.color = color;
            setWeight( this, weight );
        }

        @Override
        public void paint( Graphics g ) {
            g.setColor( color );
            g.fillRect( 0, 0, getWidth(), getHeight() );
        }
    }
}
