package com.evtator.client.uisupport.application;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AppWindowBase;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Factory to create a Palette for the current platform.
 * 
 */
public final class PaletteFactory {
    /**
     * Configuration for creating a palette.
     */
    public static class PaletteConfig {
        /**
         * True if the palette doesn't steal the focus from the main application
         */
        public boolean nonActivating = true;
        
        /**
         * True if the palette can get the focus
         */
        public boolean focusable = false;
        
        /**
         * True if the palette gets the initial focus
         */
        public boolean initialFocus = false;
        
        /**
         * The palette  should be hidden if the application deactivates
         */
        public boolean hideOnDeactivation = true;

        /**
         * The setters return this so a configuration can be built in one chained expression.
         */
        public PaletteConfig setNonActivating(boolean nonActivating) {
            this.nonActivating = nonActivating;
            return this;
        }

        public PaletteConfig setFocusable(boolean focusable) {
            this.focusable = focusable;
            return this;
        }

        public PaletteConfig setInitialFocus(boolean isFocused) {
            this.initialFocus = isFocused;
            return this;
        }
        
        public PaletteConfig setHideOnApplicationDeactivation(boolean hideOnDeactivation) {
            this.hideOnDeactivation = hideOnDeactivation;
            return this;
        }
    }
    
    /**
     * Create a palette window using the passed window as a parent. The implementation
     * depends on the platform and the passed configuration.
     */
    public static FloatingPaletteHandler.Palette createPalette(AbstractWindow window, PaletteConfig config) {
        // Only a Macintosh with a non-activating config gets the native palette; every other case
        // uses the plain frame palette.
        if (AppEnvironment.isMacintosh() && config.nonActivating) { // currently only macs are supported
            // the macsupport classes are loaded by reflection
            try {
                // Loading by name keeps the Mac support classes out of compile-time dependencies;
                // on a system without them this throws a RuntimeException.
                Class<?> paletteClass = Class.forName("com.evtator.macsupport.NonActivatingMacPaletteImpl");
                
                // The implementation must have a public constructor taking exactly an
                // AbstractWindow and a PaletteConfig.
                Constructor<?> constructor = paletteClass.getConstructor(new Class[] { AbstractWindow.class,  PaletteConfig.class});
                return (FloatingPaletteHandler.Palette)constructor.newInstance(new Object[] {window, config});
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
            
        } else { // plain old java win/linux
            return new PaletteImpl2(window);
        }
    }
    
    /**
     * A special palette which fits the layout-editor use-case, i.e. it stays visible when the app
     * gets deactivated.
     */
    public static WindowImpl createLayoutPalette(AbstractWindow window) {
        if (AppEnvironment.isMacintosh()) {
            // The cast requires the Mac palette implementation to be a WindowImpl.
            return (WindowImpl)createPalette(window, new PaletteConfig().setHideOnApplicationDeactivation(false));
        } else {
            // fallback to free floating windows
            return new FrameImpl(window) {
                
                @Override
                public AppWindowBase.WindowType getWindowType() {
                    return AppWindowBase.WindowType.PALETTE;
                }
            };
        }
    }
    
}
