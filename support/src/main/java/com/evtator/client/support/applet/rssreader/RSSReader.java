/*
 * Runs the main window of a desktop RSS reader. main sets the look and feel, prepares SSL trust
 * and hands a new instance to the Swing event thread, whose run builds the frame, status bar and
 * view and then calls init. init fills the connection preferences from a bundled properties
 * resource when no setup URL is stored, and asks the user through a dialog if needed. It then
 * schedules a background task that loads the setup, and on success setSetup publishes the language
 * and topic options to the preferences and starts the controller's loader. Tasks run one after
 * another on a single-thread executor and report progress to the status bar.
 */
package com.evtator.client.support.applet.rssreader;

import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.misc.Localizer;
import com.evtator.client.support.applet.misc.StatusHandler;
import com.evtator.client.support.applet.misc.Task;
import com.evtator.client.support.applet.misc.TaskExecutor;
import com.evtator.client.support.applet.misc.WindowTask;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.applet.util.StatusBar;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * RSS reader main window.
 */
public class RSSReader implements Runnable, TaskExecutor, StatusHandler {

    /**
     * Static so other classes of the reader, such as the controller, share the same logger and
     * localizer.
     */
    public static final Logger logger = MiscUtil.getLogger();
    public static final Localizer localizer = new Localizer(RSSReader.class);
    
    /**
     * Created in run and handed to the view, which shares it with its controller.
     */
    private RSSReaderModel model;

    private RSSReaderConfig config;

    /**
     * Single worker thread, so tasks passed to scheduleTask never overlap and run in the order
     * they were queued.
     */
    private ExecutorService executorService;
    private JFrame frame;
    private RSSReaderView view;
    private StatusBar statusBar;
    /**
     * Stays null until the first setup load succeeds, so getSetup returns null before then.
     */
    private RSSReaderSetup setup;

    /**
     * Initialized at declaration so that setupLocale, called first in the constructor, can already
     * read the stored locale.
     */
    private RSSReaderPrefs prefs = new RSSReaderPrefs();

    public static void main(String[] args) throws Exception {
        try {
            // A failure here is only logged and the default look and feel is kept.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not set LaF", e);
        }
        MiscUtil.initSSLTrust();
        // The constructor runs on the launching thread and may throw, which ends main; all window
        // work then happens in run on the event thread.
        SwingUtilities.invokeLater(new RSSReader());
    }

    /**
     * The locale is set before any localized text is looked up, then the config resource next to
     * this class is loaded; a missing or unreadable resource makes the constructor throw.
     */
    public RSSReader() throws Exception {
            
        setupLocale();
        Properties configProperties = new Properties();
        configProperties.load(RSSReader.class.getResourceAsStream("RSSReader_config.properties"));
        config = new RSSReaderConfig(configProperties);
        
        executorService = Executors.newSingleThreadExecutor();
        
        // On JVM exit the bounds are stored again and the preferences flushed, but only when the
        // frame exists and is still visible.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                if (frame != null && frame.isVisible()) {
                    prefs.putPreference(RSSReaderPrefs.PREF_WINDOW_BOUNDS, frame.getBounds());
                    prefs.getPreferences().flush();
                }
            }
        }));
    }

    public RSSReaderConfig getConfig() {
        return config;
    }
    
    public RSSReaderPrefs getPrefs() {
        return prefs;
    }

    /** Create the main window and start initialization. */
    public void run() {
        model = new RSSReaderModel();
        
        // create main window
        frame = new JFrame(localizer.getLocalizedString("window-title"));
        frame.setIconImage(frame.getToolkit().getImage(
                RSSReader.class.getResource("res/rss-icon-16x16.png")));
        statusBar = new StatusBar(frame);
        statusBar.setOpaque(true);
        statusBar.setBackground(config.configMenuBarBg);
        statusBar.setBorder(config.configStatusBarBorder);
        Container cp = frame.getContentPane();
        // Clears the content pane before installing the border layout with the view in the center
        // and the status bar at the bottom.
        cp.removeAll();
        cp.setLayout(new BorderLayout());
        
        view = new RSSReaderView(this, model);
        cp.add(view);
        cp.add(statusBar, BorderLayout.SOUTH);
        // Falls back to a 480 by 600 window at 50,50 when no bounds were saved.
        Rectangle bounds = prefs.getPreference(RSSReaderPrefs.PREF_WINDOW_BOUNDS, new Rectangle(50, 50, 480, 600));
        frame.setBounds(bounds);
        frame.setVisible(true);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Records the bounds when the user closes the window; writing them out is left to
                // the preferences flush in the shutdown hook.
                prefs.putPreference(RSSReaderPrefs.PREF_WINDOW_BOUNDS, frame.getBounds());
            }
        });

        // First start: the connection dialog only appears if no setup URL can be found.
        init(false);
    }

    /** Execute in Swing thread. */
    public void init(boolean isError) {
        // load properties from config, use as default connection settings
        if (prefs.settingSetupURL().getValue().length() == 0) {
            Properties setupProperties = new Properties();
            try {
                setupProperties.load(RSSReader.class.getResourceAsStream("/RSSReader-connection.properties"));
                prefs.settingSetupURL().setValue(setupProperties.getProperty("setup-url", ""));
                prefs.settingProxyHost().setValue(setupProperties.getProperty("proxy-host", ""));
                String proxyPortSetting = setupProperties.getProperty("proxy-port", "0");
                // A blank port becomes 0 so parseInt does not throw; for example "proxy-port="
                // gives 0, and a missing key also gives 0.
                if (proxyPortSetting.trim().length() == 0) {
                    proxyPortSetting = "0";
                }
                prefs.settingProxyPort().setValue(Integer.parseInt(proxyPortSetting));
                
            } catch (Exception e) {
                // A non-numeric port lands here after the URL and host were already stored, so
                // those two values are kept.
                e.printStackTrace();
                logger.log(Level.WARNING, "Failed to load setup properties; will ask user for setup data", e);
            }
            // The user is told before the dialog opens that no setup could be found.
            if (prefs.settingSetupURL().getValue().trim().length() == 0) {
                String message = RSSReader.localizer.getLocalizedString("message-no-setup");
                AppletUtil.showMessageDialog(frame, message);
            }
        }

        // ask for connection setting data if we cannot load the setup from config or if an error occured
        if (isError || prefs.settingSetupURL().getValue().trim().length() == 0) {
            ConnectionSettingsDialog dialog = new ConnectionSettingsDialog(prefs, frame);
            dialog.pack();
            dialog.setLocationRelativeTo(frame);
            dialog.setVisible(true);
            // Cancelling the dialog hides the frame and ends the program.
            if (!dialog.getResult()) {
                frame.setVisible(false);
                System.exit(0);
            }
        }
        
        // load setup xml
        final String setupURL = prefs.settingSetupURL().getValue();
        scheduleTask(new WindowTask(frame, localizer.getLocalizedString("title-load-setup")) {
            // Written by main on the executor thread and read by the completion handler, hence
            // volatile.
            private volatile RSSReaderSetup tmpSetup;
            private volatile boolean success = false;
            
            @Override
            public void main() throws Throwable {
                try {
                    tmpSetup = new RSSReaderSetup(setupURL, Util.createProxy(RSSReader.this.prefs));
                    // A setup with no languages is treated as a load failure.
                    if (tmpSetup.getLanguages().size() == 0) {
                        throw new Exception("No languages found");
                    }
                    success = true;
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Failed to load topics", e);
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            String msg = localizer.getLocalizedString("error-setup-xml-load", setupURL);
                            AppletUtil.showErrorDialog(RSSReader.this.frame, msg);
                            
                            // Retrying with isError true reopens the connection dialog, so loading
                            // repeats until it succeeds or the user cancels.
                            RSSReader.this.init(true);
                        }
                    });
                }
            }
            
            public void handleTaskCompleted(Task task) {
                if (!success) {
                    return;
                }
                RSSReader.this.setSetup(tmpSetup);
            }
            
            // Reached only for throwables that escape main, which catches every Exception; it also
            // restarts init with the dialog.
            public void handleTaskFailed(Task task, String message, String detail) {
                super.handleTaskFailed(task, message, detail);
                RSSReader.this.init(true);
            }
            
        });
    }
    
    /** Called after setup has been loaded/changed. */
    private void setSetup(RSSReaderSetup setup) {
        // Stores the setup, then offers each language's locale and the topic keys of the currently
        // selected language as preference options, and finally gives the controller a new loader
        // for this setup and loads the selected topics.
        this.setup = setup;
        // set locale options based on text from the setup
        List<String> localeList = new ArrayList<String>();
        for (RSSReaderSetup.Language l : setup.getLanguages()) {
            localeList.add(l.locale);
        }
        prefs.setLocaleOptions(localeList);

        // remember topics found in this setup (and language)
        List<String> topicKeyList = new ArrayList<String>();
        RSSReaderSetup.Language language = setup.getLanguage(prefs.settingLocale().getValue());
        for (RSSReaderSetup.Topic topic : language.topics) {
            topicKeyList.add(topic.key);
        }
        prefs.setTopicOptions(topicKeyList);
        logger.info("Topic list from setup: " + topicKeyList);
        
        view.getController().createLoader();
        view.getController().load();
    }

    /**
     * The message is formatted with the current date; errors get the warning icon and a different
     * template, and the detail text is turned into HTML for the status bar.
     */
    public void setStatus(String message, String detail, boolean isError) {
        String detailBodyHTML = MiscUtil.createHTML(detail);
        if (isError) {
            String statusMessage = localizer.getLocalizedString("status-error-msg", new Date(), message);
            statusBar.setStatusText(Resources.getIcon("warn.png"), statusMessage, detailBodyHTML);
        } else {
            String statusMessage = localizer.getLocalizedString("status-msg", new Date(), message);
            statusBar.setStatusText(null, statusMessage, detailBodyHTML);
        }
    }

    public void clearStatus() {
        statusBar.setStatusText(null, null, null);
    }

    /**
     * On the executor thread each task gets the status bar's progress listener, then taskStarted,
     * main and taskCompleted run in that order; any throwable from these steps, including
     * taskCompleted, goes to taskFailed with its text and stack trace.
     */
    public void scheduleTask(final Task task) {
        executorService.execute(new Runnable() {
            public void run() {
                try {
                    task.addProgressListener(statusBar.getProgressListener());
                    task.taskStarted();
                    task.main();
                    task.taskCompleted();
                } catch (Throwable t) {
                    String message = "" + t;
                    task.taskFailed(message, AppletUtil.getStackTraceAsString(t));
                }
            }
        });
    }

    public JFrame getFrame() {
        return frame;
    }

    /**
     * Reads a resource relative to this class as UTF-8; on failure it shows an error dialog over
     * the given component and returns an empty string.
     */
    public static String loadTextResource(Component component, String name) {
        try {
            InputStream inputStream = RSSReader.class.getResourceAsStream(name);
            return MiscUtil.loadText(inputStream, "UTF-8");
        } catch (Exception e) {
            AppletUtil.showErrorDialog(component, "Unable to load text resource '" + name + "'", e);
            return "";
        }
    }

    public RSSReaderSetup getSetup() {
        return setup;
    }

    /**
     * A new formatter is built on each call so callers never share one; SimpleDateFormat is not
     * thread-safe.
     */
    public static DateFormat getConfigChannelDateFormat() {
        return new SimpleDateFormat(localizer.getLocalizedString("display-date-format-channel"));
    }
    
    public static DateFormat getConfigItemDateFormat() {
        return new SimpleDateFormat(localizer.getLocalizedString("display-date-format-item"));
    }

    /**
     * Applies the stored locale both as the JVM default and to Localizer, the same steps the
     * controller repeats when the locale setting changes.
     */
    private void setupLocale() {
        Locale locale = AppletUtil.createLocale(prefs.settingLocale().getValue());
        Locale.setDefault(locale);
        Localizer.setLocale(locale);
    }

}
