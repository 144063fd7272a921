/*
 * A client-side session that holds the RMI connection to the server, along with locale and
 * localized strings, dialog and application definition XML, server actions, user preferences and a
 * concurrent map of shared properties. RMI command creation and execution go through wrappers:
 * when the connection fails they tell the application about the lost connection and then rethrow.
 * The user's Party and PParty are resolved lazily from the locale-keyed cached tables and kept
 * until invalidateCachedFields clears them. Asset icons come from filter entries built from the
 * iconsets in the application definition. The chosen key is cached on the asset XML, and variant
 * and search overlays are then applied. Expressions and dialog definitions are looked up in the
 * dialog definition XML, which must be set before those lookups run.
 */
package com.evtator.client.support.application;

import com.evtator.client.support.action.Canceler;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.CombinedIcon;
import com.evtator.client.support.applet.misc.Localizer;
import com.evtator.client.support.applet.misc.NullIcon;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.osgi.OSGiFramework;
import com.evtator.client.support.application.osgi.ServiceLocator;
import com.evtator.client.support.application.osgi.impl.DefaultServiceLocatorImpl;
import com.evtator.client.support.asset.data.AssetRegistry;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.data.CachedTableGenerator;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.data.FilteredCachedTables;
import com.evtator.client.support.data.PParty;
import com.evtator.client.support.data.PPartyRole;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.misc.IconSet;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.client.support.rmi.RMIClientCommandException;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.support.rmi.RMIConnectException;
import com.evtator.client.support.rmi.RMINotOnlineException;
import com.evtator.client.support.serveractions.ServerAction;
import com.evtator.client.support.util.FileCacheResource;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.AssetTyping.AssetRelSubType;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.model.corpus.impl.Party;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.support.expr.ConstExpr;
import com.evtator.support.expr.Expr;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.expr.ExprParseErrorHandler;
import com.evtator.support.expr.XPathAdapterExpr;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.io.FileBase;
import com.evtator.support.service.ServerEvent;
import com.evtator.support.transaction.TransactionContext;
import com.evtator.support.util.Check;
import com.evtator.support.util.XPathXmlFilter;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.xpath.XPathExpr;
import com.evtator.support.xml.xpath.XslParser;

import java.awt.BasicStroke;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JMenuItem;

/**
 * Application session instances describe a logical connection to server
 * <p/>
 * Invariant: The state of an instance is either "online" or "offline"
 */
@SuppressWarnings("Duplicates")
public class ApplicationSession implements Resource, RMIClientConnection.ReconnectCallback {

  protected static final Logger logger = Logger.getLogger(ApplicationSession.class.getName());
  /**
   * Attribute written onto an asset's XML by getAssetIconSetKey to cache the resolved icon set
   * key. An empty value records that no filter matched, so the filters are not evaluated again for
   * that node.
   */
  private static final String ATTR_ICON_SET_KEY = "z_icon-set-key";


  /**
   * Source of session ids: each constructor call takes the current value and then increments it,
   * so the first session in a JVM gets id 1.
   */
  private static volatile long nextID = 1;
  protected long id;

  /* service connection for this session */
  protected RMIClientConnection rmiConnection;

  /**
   * Besides localization, the locale selects which CachedTables instance getCachedTables returns
   * and is used by createDateFormat.
   */
  protected Locale locale;
  /**
   * Starts as the application's strings and is replaced by setLocalizedStrings. Both
   * getLocalizedString and getLocalizedStrings read it.
   */
  protected volatile Properties localizedStrings;

  /** configuration of dialogs */
  protected AXml dialogDefinitionXml;
  /** configuration of application (menus, etc.) */
  protected AXml applicationDefinitionXml;

  /** server actions define tasks initiated by the client on the content tools server and
   * being performed on the server */
  private volatile List<ServerAction> serverActions;

  /** user preferences of this session */
  protected final UserPreferences userPrefs;

  /**
   * Cached by getParty and reset to null by invalidateCachedFields, so the next call looks the
   * party up again.
   */
  private transient volatile Party party;
  /**
   * Built by getPParty from the cached party and the cached tables, and cleared together with
   * party.
   */
  private transient volatile PParty pParty;

  // this field might get changed by setApplicationDefinitionXml(AXml), therefore no final
  protected List<AssetIconFilterEntry> assetIconXmlFilters;


  /**
   * Stays null until the first getChannelIcon call builds it from the channel-icons entries of the
   * application definition.
   */
  protected List<ChannelIconEntry> channelIconFilters;

  // A temporary field that may be useful to other parties sharing this ApplicationSession instance.
  private final Map<String, Object> properties = new ConcurrentHashMap<String, Object>();


  /**
   * Pairs a list of criteria with the icon key to use. The entry matches only when every criterion
   * accepts the asset. initAssetIconXmlFilters creates entries only when at least one criterion is
   * present.
   */
  protected final class AssetIconFilterEntry {

    /** The asset filters (connected with AND). */
    private final List<AssetXmlFilter> filters;

    /** The icon key to use when filter succeeds. */
    public final String iconKey;

    public AssetIconFilterEntry(List<AssetXmlFilter> filters, String iconKey) {
      this.filters = filters;
      this.iconKey = iconKey;
    }

    /**
     * Wraps the XML once per call, so the master mimetype and the type attribute are extracted
     * once and shared by all filters. It returns false at the first filter that rejects.
     */
    public boolean isFor(AXml assetXml) {
      FilterableAssetXml filterable = new FilterableAssetXml(assetXml);
      for (int i = 0; i < filters.size(); i++) {
        if (!filters.get(i).accepts(filterable)) {
          return false;
        }
      }
      return true;
    }
  }


  /**
   * One criterion of an icon entry, tested against the pre-extracted asset values.
   */
  private abstract static class AssetXmlFilter {
    public abstract boolean accepts(FilterableAssetXml asset);
  }


  /**
   * Evaluates an XPath-based filter against the whole asset XML rather than against the extracted
   * mimetype or type.
   */
  private final static class XpathAssetXmlFilter extends AssetXmlFilter {
    private final XPathXmlFilter filter;

    XpathAssetXmlFilter(String expressionString) {
      filter = new XPathXmlFilter(expressionString);
    }

    @Override
    public boolean accepts(FilterableAssetXml asset) {
      return filter.accepts(asset.assetXml);
    }
  }


  private abstract static class SimplePatternAssetXmlFilter extends AssetXmlFilter {
    private final String matchString;
    private final boolean startsWith;

    SimplePatternAssetXmlFilter(String matchPattern) {
      if (matchPattern.endsWith("*")) {
        this.matchString = matchPattern.substring(0, matchPattern.length() - 1);
        this.startsWith = true;
      } else {
        this.matchString = matchPattern;
        this.startsWith = false;
      }
    }

    /**
     * A null value is compared as the empty string. The subclasses reject null before calling
     * this.
     */
    protected boolean accepts(String value) {
      if (value == null) {
        value = "";
      }
      return startsWith ? value.startsWith(matchString) : value.equals(matchString);
    }
  }


  private final static class MimetypeAssetXmlFilter extends SimplePatternAssetXmlFilter {

    MimetypeAssetXmlFilter(String pattern) {
      super(pattern);
    }

    @Override
    public boolean accepts(FilterableAssetXml asset) {
      // An asset with no master storage item has a null mimetype and is rejected here, even by the
      // pattern "*".
      return asset.mimetype != null && accepts(asset.mimetype);
    }
  }


  private final static class AssetTypeAssetXmlFilter extends SimplePatternAssetXmlFilter {

    AssetTypeAssetXmlFilter(String pattern) {
      super(pattern);
    }

    @Override
    public boolean accepts(FilterableAssetXml asset) {
      // An asset without a type attribute is rejected by every asset-type pattern.
      return asset.assetType != null && accepts(asset.assetType);
    }
  }


  /**
   * Values extracted once from an asset's XML so that several filters can test them without
   * searching the XML again.
   */
  private final static class FilterableAssetXml {

    /** may be <code>null</code> */
    final String mimetype;

    /** maybe <code>null</code> */
    final String assetType;

    final AXml assetXml;

    FilterableAssetXml(AXml assetXml) {
      String mimetype = null;
      // Only the first storage_item whose key is "master" supplies the mimetype. If there is none,
      // the mimetype stays null.
      for (AXml storage : assetXml.findAll("storage_item")) {
        if ("master".equals(storage.getAttr("key"))) {
          mimetype = storage.getAttr("mimetype");
          break;
        }
      }
      this.mimetype = mimetype;
      this.assetType = assetXml.getAttr("type");
      this.assetXml = assetXml;
    }
  }


  /**
   * getChannelIcon uses channelName as a prefix, not as an exact name.
   */
  protected class ChannelIconEntry {
    public final String channelName;
    public final String iconKey;

    public ChannelIconEntry(String outputChannelNamePrefix, String iconKey) {
      this.channelName = outputChannelNamePrefix;
      this.iconKey = iconKey;
    }
  }


  /**
   * Exposes the expression string held by the inherited XPathXmlFilter field.
   */
  protected final class XPathXmlFilterClient extends XPathXmlFilter {
    protected XPathXmlFilterClient(String expression) {
      super(expression);
    }

    protected String getFilterExpressionString() {
      return filterExpressionString;
    }
  }


  /**
   * Static access to the current application's session. Returns null when no application instance
   * exists.
   */
  public static ApplicationSession getSession() {
    if (AbstractApplication.getInstance() == null) {
      return null;
    } else {
      return AbstractApplication.getInstance().getSession();
    }
  }

  public long getID() {
    return id;
  }

  /**
   * This class reports false. The method is public and not final, so a subclass can override it.
   */
  public boolean isWebSession() {
    return false;
  }


  /**
   * The backing ConcurrentHashMap rejects null keys and values, so putting null throws a
   * NullPointerException.
   */
  public final void putProperty(String key, Object value) {
    properties.put(key, value);
  }

  public final Object getProperty(String key) {
    return properties.get(key);
  }

  public final void removeProperty(String key) {
    properties.remove(key);
  }

  /**
   * A named asset search with its search XML
   */
  public static class AssetSearch {
    public final AXml data;

    public AssetSearch(AXml data) {
      this.data = data;
    }

    public String getName() {
      return data.getAttr("searchName", "");
    }

    public AXml getSearchXml() {
      return data.find("searchXml").getFirstChildElement();
    }

  }


  /**
   * Creates application session object for session with the server.
   */
  public ApplicationSession() {
    // Ids come from the shared counter, so each session gets a distinct number for the log line
    // below.
    this.id = nextID++;

    // Calls getApplication, so the application instance must exist before a session is
    // constructed. setLocale also pushes the locale to Localizer.
    setLocale(getApplication().getLocale());

    // The preferences are given this session while it is still being constructed. Fields assigned
    // below, such as the connection, are not set yet at that point.
    this.userPrefs = new UserPreferences(this);
    this.rmiConnection = new RMIClientConnection(new ApplicationRMIEnvironment());

    this.serverActions = new ArrayList<ServerAction>();

    // Shares the application's current Properties object instead of loading a separate set.
    this.localizedStrings = getApplication().getLocalizedStrings();

    logger.info("Application session created (#" + this.id + ")");
  }


  /**
   * Invalidates the ApplicationSession by clearing its cached fields.
   */
  public void invalidate() {
    // At present this only drops the cached Party and PParty.
    invalidateCachedFields();
  }


  /**
   * After this, the next getParty or getPParty call rebuilds its value from the cached tables.
   */
  public void invalidateCachedFields() {
    party = null;
    pParty = null;
  }


  /* ---------------------------------------------------------------------------
   * basic properties
   * ------------------------------------------------------------------------ */

  public AbstractApplication getApplication() {
    return AbstractApplication.getInstance();
  }

  public UserPreferences getUserPreferences() {
    return userPrefs;
  }


  @Override
  public AXml getUserPreferencesXml() {
    return userPrefs.getXml();
  }


  public int getUserID() {
    return getRMIConnection().getUserID();
  }


  /**
   * Reads the volatile field once into a local, so the check and the return use the same value.
   * When offline it returns null without caching anything. Otherwise it looks the user's id up in
   * the Party table of the cached tables.
   */
  public final Party getParty() {
    Party party = this.party;
    if (party != null) {
      return party;
    }

    if (!isOnline()) {
      return null;
    }

    CachedTables tables = getCachedTables();
    CachedTable<Party> partyTable = tables != null ? tables.getTable(Party.class) : null;
    if (partyTable != null) {
      party = partyTable.getEntry(Party.newPk(getRMIConnection().getUserID()));
    }

    // When the tables are not loaded or hold no row for the user, a Party carrying only the
    // transaction context's user id is used. This dummy is cached like a real record until
    // invalidateCachedFields runs.
    if (party == null) {
      // fallback: create dummy record with UserID
      TransactionContext ctx = getRMIConnection().getTransactionContext();
      logger.info("creating dummy party record for userId " + ctx.getUserId());
      party = new Party();
      party.setId(ctx.getUserId());
    }

    this.party = party;
    return party;
  }


  /**
   * Return PParty wrapper
   * @return Returns the PParty of this user.
   */
  public final PParty getPParty() {
    // Returns null when there is no party or no cached tables. Nothing is cached in that case, so
    // a later call tries again.
    if (pParty != null) {
      return pParty;
    }

    Party party = getParty();
    if (party == null) {
      return null;
    }

    CachedTables tables = getCachedTables();
    if (tables == null) {
      return null;
    }

    this.pParty = new PParty(tables, party);
    return pParty;
  }


  /**
   * Returns all Roles relevant for this session.
   */
  public final PPartyRole[] getPartyRoles() {
    // Returns null under the same conditions as getPParty returns null.
    PParty pParty = getPParty();
    if (pParty == null) {
      return null;
    }
    return pParty.getPartyRoles();
  }


  public String getRole() {
    return getRMIConnection().getRole();
  }


  public DomainAccess getDomainAccess() {
    return getRMIConnection().getDomainAccess();
  }


  public String getEvtatorUrlPrefix() {
    return "evtator:///service/";
  }


  public String getBrowserUrlPrefix() {
    return "http://localhost:" + AbstractApplication.getInstance().getHttpServerPort() + "/service/";
  }

  public boolean isOnline() {
    return getRMIConnection().isOnline();
  }


  public String getDatabaseName() {
    return getRMIConnection().getDatabaseName();
  }


  public RMIClientConnection getRMIConnection() {
    return rmiConnection;
  }

  /**
   * called from RMIClientConnection if the connection gets reestablished
   */
  @Override
  public void reconnected(RMIClientConnection conn, Throwable cause) {
    // Only forwards the reconnect to the application's connection observable, and only when one
    // exists.
    ConnectionObservable connectionObservable = getApplication().getConnectionObservable();
    if (connectionObservable != null) {
      connectionObservable.fireReconnect(this);
    }
  }


  /**
   * @deprecated use {@link #createRmiCommand(String)}
   */
  @Deprecated
  public RMIClientCommand createRmiCommand() throws RMIClientCommandException {
    // The not-online case is rethrown unchanged without involving the application. Only an
    // RMIConnectException is reported through lostConnectionToServer before being rethrown.
    try {
      return getRMIConnection().createRmiCommand(this);
    } catch (RMINotOnlineException ex) {//isOnline() returns false
      throw ex;//throw the exception up the stack
    } catch (RMIConnectException e) {
      getApplication().lostConnectionToServer(this, e);
      throw e;//throw the exception up the stack
    }
  }


  /**
   * @param templateName The name of the template to create (e.g. "server.common.lock-asset")
   * @see #createRmiCommand()
   */
  public RMIClientCommand createRmiCommand(String templateName) throws RMIClientCommandException {
    try {
      AbstractApplication app = getApplication();
      // With no application running, the call fails in the same way as an offline connection.
      if (app == null) {
        throw new RMINotOnlineException();
      }

      // An empty request is passed, so the caller fills in the command's input before executing
      // it.
      RMIRequest input = new RMIRequest();

      return getRMIConnection().createRmiCommand(templateName, input, this);
    } catch (RMINotOnlineException ex) { //isOnline() returns false
      throw ex;//throw the exception up the stack
    } catch (RMIConnectException e) {
      getApplication().lostConnectionToServer(this, e);
      throw e;//throw the exception up the stack
    }
  }


  /**
   * @see RMIClientConnection#executeSyncRmiCommand
   */
  public RMIClientCommand executeSyncRmiCommand(String templateName, RMIRequest input, Canceler canceler)
          throws RMIClientCommandException {
    try {
      // Same error contract as createRmiCommand: a lost connection is reported to the application
      // and then rethrown, while the not-online case is only rethrown.
      return getRMIConnection().executeSyncRmiCommand(templateName, input, canceler, this);
    } catch (RMINotOnlineException ex) { //isOnline() returns false
      throw ex;//throw the exception up the stack
    } catch (RMIConnectException e) {
      getApplication().lostConnectionToServer(this, e);
      throw e;//throw the exception up the stack
    }
  }


  /**
   * Returns cached tables singleton
   * @note this returns the reference, not a clone!
   */
  public CachedTables getCachedTables() {
    // The instance depends on the session's locale, so a call to setLocale changes which tables
    // are returned. Callers here treat a null result as "not loaded".
    return CachedTables.getInstance(this.locale);
  }


  /**
   * Variant for callers that require loaded tables. It turns a null result into an
   * IllegalStateException.
   */
  public CachedTables getCachedTablesEx() {
    CachedTables result = getCachedTables();
    if (result != null) {
      return result;
    } else {
      throw new IllegalStateException("CachedTables not loaded");
    }
  }


  public AssetRegistry getAssetRegistry() {
    // The registry is chosen by database name. With no database name it returns null.
    String databaseName = getDatabaseName();
    return databaseName == null ? null : AssetRegistry.getInstance(databaseName);
  }


  /**
   * @deprecated
   * @note this returns the reference, not a clone!
   */
  @Deprecated
  public AXml getCachedTablesXml() {
    CachedTables cachedTables = getCachedTables();
    return cachedTables == null ? null : cachedTables.getXml();
  }


  public CachedTableGenerator getCachedTableGenerator() {
    // Returns a fresh generator on every call; nothing is cached on the session.
    return new CachedTableGenerator();
  }


  /**
   * Sets the dialog definitions.
   *
   * @param dialogDefinition XML with the dialog definitions
   */
  public void setDialogDefinitionXml(AXml dialogDefinition) {
    this.dialogDefinitionXml = dialogDefinition;
  }


  /**
   * Returns the current dialog definitions
   */
  public AXml getDialogDefinitionXml() {
    return dialogDefinitionXml;
  }


  /**
   * Sets the new Application definitions
   */
  public void setApplicationDef(AXml appDefXml) {
    getApplication().setApplicationDef(appDefXml);
  }


  /**
   * Returns null until the cached tables are loaded. The filtered view receives the session
   * itself, not the tables fetched here.
   */
  public FilteredCachedTables getFilteredCachedTableGenerator(DomainAccess[] domains, boolean matchAllDomains, boolean addChildItems) {
    CachedTables cachedTables = getCachedTables();

    if (cachedTables == null) {
      return null;
    }

    return new FilteredCachedTables(this, domains, matchAllDomains, addChildItems);
  }


  /**
   * getPParty can return null when offline or before the cached tables are loaded, and in that
   * case this returns null.
   */
  public FilteredCachedTables getFilteredCachedTableGenerator(boolean matchAllDomains, boolean addChildItems) {
    // Filters over every domain of the current user's PParty.
    PParty pParty = getPParty();
    if (pParty == null) {
      return null;
    }
    DomainAccess[] domains = pParty.getAllDomains();
    return getFilteredCachedTableGenerator(domains, matchAllDomains, addChildItems);
  }


  /* ---------------------------------------------------------------------------
   * locale
   * ------------------------------------------------------------------------*/


  @Override
  public Locale getLocale() {
    return locale;
  }

  public void setLocale(Locale locale) {
    // Null is rejected through Check.notNull.
    Check.notNull(locale, "setLocale: locale is null");

    this.locale = locale;

    // Localizer.setLocale is a static call, so its effect is not tied to this session instance.
    Localizer.setLocale(locale);
  }


  /*
   * Resource implementation
   */

  public void setLocalizedStrings(Properties localizedStrings) {
    // Null is rejected through Check.notNull.
    Check.notNull(localizedStrings, "setLocalizedStrings: localizedStrings is null");

    this.localizedStrings = localizedStrings;
    // The same Properties object is also handed to the application, so both hold the same strings.
    getApplication().setLocalizedStrings(localizedStrings);
  }


  @Override
  public String getLocalizedString(String key, Object... args) {
    // A missing key gives null. When arguments are given, the text is used as a MessageFormat
    // pattern: "Saved {0} items" with 3 gives "Saved 3 items". Without arguments the raw text is
    // returned, so quotes and braces stay exactly as written. Any exception, such as a malformed
    // pattern, also yields null.
    try {
      String msg = localizedStrings.getProperty(key);

      if (msg == null) {
        return null;
      }

      if (args != null && args.length > 0) {
        msg = MessageFormat.format(msg, args);
      }

      return msg;
    } catch (Exception e) {
      return null;
    }
  }


  @SuppressWarnings({"unchecked", "rawtypes"})
  public final Map<String, String> getLocalizedStrings() {
    // Returns a read-only view rather than a copy, so later changes to the Properties show
    // through. Raw types are needed because Properties is a Map of Object to Object.
    Properties props = this.localizedStrings;
    if (props == null) {
      return Collections.emptyMap();
    }
    Map tmpMap = Collections.unmodifiableMap(props);
    Map<String, String> result = tmpMap;

    return result;
  }


  @Override
  public URL getResource(String path) {
    // Resolves the path through the application. An IOException is logged as severe and turned
    // into null.
    try {
      FileBase result = AbstractApplication.getInstance().getResource(path);
      return result != null ? result.toURL() : null;
    } catch (IOException e) {
      logger.log(Level.SEVERE, "Can't load resource " + path + ": " + e.getMessage(), e);
      return null;
    }
  }


  /**
   * Returns the icon for the given key, or an empty icon if none is defined.
   */
  @Override
  public Icon getIcon(Object key) {
    // A missing key is logged as severe, and a NullIcon is returned so callers always receive an
    // Icon.
    Icon icon = AbstractApplication.getInstance().getIcon(key);
    if (icon == null) {
      logger.severe("Icon not found for key: " + key);

      return NullIcon.getInstance();
    } else {
      return icon;
    }
  }


  @Override
  public Expr getExpression(String exprId) {
    return getExpression(exprId, null);
  }


  /**
   * Uses the first expression element with a matching id across all expressions sections of the
   * dialog definitions, which must already be set. A supplied handler replaces the default one,
   * which only logs a warning; either way a parse error yields null.
   */
  public Expr getExpression(String exprId, ExprParseErrorHandler errorHandler) {
    if (errorHandler == null) {
      errorHandler = new ExprParseErrorHandler() {
        @Override
        public void handleExprParseError(String exprText, Exception e) {
          logger.log(Level.WARNING, "Error when parsing expression '" + exprText + "': " + e.getMessage(), e);
        }
      };
    }
    AXml exprXml = null;
    AXml dialogXml = getDialogDefinitionXml();
    for (AXml expressionsXml : dialogXml.findAll("expressions")) {
      exprXml = expressionsXml.find("expression@id", exprId);
      if (exprXml != null) {
        break;
      }
    }
    if (exprXml == null) {
      return null;
    }

    // Precedence: an xsl:stylesheet child first, then the value attribute, then the trimmed text
    // of a value child. The value attribute itself is not trimmed.
    AXml xslStylesheet = exprXml.find("xsl:stylesheet");
    if (xslStylesheet != null) {
      try {
        XPathExpr expr = new XslParser().parse(xslStylesheet.cloneMutableDeep());
        return new XPathAdapterExpr(expr);
      } catch (Exception e) {
        errorHandler.handleExprParseError("XSL", e);
        return null;
      }
    }

    String expression = exprXml.getAttr("value");
    if (expression == null) {
      AXml valueNd = exprXml.find("value");
      if (valueNd != null) {
        expression = valueNd.getTextValue();
        expression = expression.trim();
      }
    }
    if (expression == null) {
      return null;
    }
    // A leading "=" marks a formula: "=a+b" is parsed as "a+b". Any other text, such as "Hello",
    // becomes a constant expression.
    if (expression.startsWith("=")) {
      String formula = expression.substring(1);
      try {
        return ExprEvaluator.parseExpr(formula);
      } catch (Exception e) {
        errorHandler.handleExprParseError("expressionId=" + exprId + ": " + formula, e);
        return null;
      }
    } else {
      return new ConstExpr(expression);
    }
  }


  /**
   * Never returns normally. The declared return type lets callers write "throw
   * throwDetailedException(...)" so the compiler sees that control ends there. When the key is
   * missing, the message is null.
   */
  public DetailedException throwDetailedException(String resourceKey, Object... params) throws DetailedException {
    throw new DetailedException(getLocalizedString(resourceKey, params));
  }


  public DetailedException throwDetailedException(Throwable cause, String resourceKey, Object... params) throws DetailedException {
    throw new DetailedException(getLocalizedString(resourceKey, params), null, cause);
  }


  /**
   * Creates {@link DateFormat} instance allocated with session locale and medium-short date/time format.
   *
   * @return {@link DateFormat} instance
   */
  public DateFormat createDateFormat() {
    // A new instance is created on every call. DateFormat objects are not thread-safe, so callers
    // should not share the result across threads.
    return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, this.locale);
  }


  /**
   * Checks whether the given day is a free day (weekend according to the work days per week preference,
   * or a holiday).
   *
   * @param d The date to check.
   * @param filteredCachedTables The FilteredCachedTableGenerator that was used to load the PPartyRoles that should
   *                             be taken into account.
   */
  public boolean getIsFreeDay(Calendar d, FilteredCachedTables filteredCachedTables) {
    // The preference defaults to 5, and any value outside 5 to 7 is logged and replaced by 5. With
    // 5, Saturday and Sunday are free; with 6, only Sunday; with 7, neither.
    int workDays = getUserPreferencesXml().getInt("schedule@work-days-per-week", 5);
    if (workDays < 5 || workDays > 7) {
      logger.warning("Ignoring invalid value for preference 'work-days-per-week': " + workDays);
      workDays = 5;
    }
    if (workDays == 5 && d.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
      return true;
    }
    if (workDays <= 6 && d.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
      return true;
    }
    // Holidays are checked for every work-days setting. This calls getCachedTables directly, so
    // the tables must be loaded.
    if (this.getCachedTables().getHolidayCalendarUtil(filteredCachedTables).getByDate(d.getTime()) != null) {
      return true;
    }
    return false;
  }


  /**
   * Returns dialog specification for the given dialog type.
   *
   * @param dialogType Type of dialog specification that is to be returned.
   * @return Dialog specification.
   * @throws IllegalArgumentException If <i>dialogType</i> is invalid.
   */
  public DialogDefinitionItem getDialogItemEx(String dialogType) {
    // Same lookup as getDialogItem, but a missing type becomes an IllegalArgumentException instead
    // of null.
    DialogDefinitionItem item = getDialogItem(dialogType);
    if (item == null) {
      throw new IllegalArgumentException("dialog with type '" + dialogType + "' not found");
    }
    return item;
  }


  /**
   * Returns default dialogDefinitionItem for given type
   */
  public DialogDefinitionItem getDialogItem(String dialogType) {
    return getDialogItem(dialogType, dialogDefinitionXml);
  }


  /**
   * Returns dialogDefinitionItem for given type and key
   */
  public DialogDefinitionItem getDialogItem(String dialogType, String key) {
    return getDialogItem(dialogType, key, dialogDefinitionXml);
  }


  /**
   * Returns default dialogDefinitionItem for given type in combination with given dialog definitions
   */
  public static DialogDefinitionItem getDialogItem(String dialogType, AXml editorDef) {
    // Returns the first dialog of the given type, ignoring keys. Returns null when there are no
    // definitions or no dialog of that type.
    if (editorDef == null) {
      return null;
    }
    AXml dialogXML = editorDef.find("dialogs.dialog@type", dialogType);
    if (dialogXML == null) {  // we will not be able to edit
      return null;
    } else {
      return new DialogDefinitionItem(dialogXML);
    }
  }


  /**
   * @param key Optional dialog key
   */
  public static DialogDefinitionItem getDialogItem(String dialogType, String key, AXml editorDef) {
    // Walks the sibling dialog elements in document order. A null key accepts the first dialog of
    // the type; otherwise the key attribute must also match.
    if (editorDef == null) {
      return null;
    }
    AXml nextDialogXML = editorDef.find("dialogs.dialog");
    while (nextDialogXML != null) {
      AXml dialogXML = nextDialogXML;
      // The next sibling is fetched before the current element is tested, so the loop advances the
      // same way whether or not the element matches.
      nextDialogXML = nextDialogXML.findNext("dialog");

      if (dialogType.equals(dialogXML.get("@type"))) {
        if (key == null || key.equals(dialogXML.get("@key"))) {
          return new DialogDefinitionItem(dialogXML);
        }
      }
    }
    return null;
  }


  /**
   * Returns the key of the first dialog definition for the given type.
   */
  public String getDefaultDialogKey(String dialogType) {
    // Returns the key of the first dialog of the type, which may be null if that dialog has no
    // key. Requires the dialog definitions to be set.
    AXml nextDialogXml = dialogDefinitionXml.find("dialogs.dialog");
    while (nextDialogXml != null) {
      AXml dialogXml = nextDialogXml;
      nextDialogXml = nextDialogXml.findNext("dialog");

      if (dialogType.equals(dialogXml.get("@type"))) {
        return dialogXml.get("@key");
      }
    }
    return null;
  }


  /**
   * Synchronized together with the filter building, so the asset icon filters are rebuilt from the
   * new definition straight away.
   */
  public synchronized void setApplicationDefinitionXml(AXml appDefXml) {
    this.applicationDefinitionXml = appDefXml;

    initAssetIconXmlFilters();
  }


  public synchronized AXml getApplicationDefinitionXml() {
    return applicationDefinitionXml;
  }


  /* ---------------------------------------------------------------------------
   * server actions
   * ------------------------------------------------------------------------*/


  /**
   * Returns the <code>ServerAction</code>s. Never returns <code>null</code>.
   */
  public List<ServerAction> getServerActions() {
    // Returns the stored list itself, not a copy. setServerActions replaces it as a whole.
    return serverActions;
  }


  /**
   * Returns the server action with given <code>name</code> or <code>null</code>.
   *
   * @param name The name.
   */
  public ServerAction getServerAction(String name) {
    // A linear search that returns the first action whose name equals the argument.
    List<ServerAction> serverActions = getServerActions();
    for (int i = 0; i < serverActions.size(); i++) {
      ServerAction action = serverActions.get(i);
      if (action.getName().equals(name)) {
        return action;
      }
    }
    return null;
  }



  /**
   * Sets the <code>ServerAction</code>s. Must not be <code>null</code>.
   * <p>
   * {@link #getServerAction(String)}
   */
  public void setServerActions(List<ServerAction> serverActions) {
    this.serverActions = serverActions;
  }


  protected synchronized void initAssetIconXmlFilters() {
    ArrayList<AssetIconFilterEntry> newFilterList = new ArrayList<AssetIconFilterEntry>(100);
    AXml appDef = getApplicationDefinitionXml();

    List<AXml> iconsets = IterableFj.toList(appDef.findAllX("iconsets/iconset"));
    for (int i = iconsets.size() - 1; i >= 0; i--) { // reverse order so that later icon sets take precedence
      AXml iconSetXml = iconsets.get(i);
      for (AXml iconDef : iconSetXml.findAll("icon")) {
        String mimetypePattern = iconDef.getAttr("mimetype", null);
        String assetTypePattern = iconDef.getAttr("asset-type", null);
        String xpathExpressionStr = iconDef.getAttr("asset-expression", null);
        
        if (mimetypePattern == null && assetTypePattern == null && xpathExpressionStr == null) {
          continue; // icon without filter criteria
        }
        
        List<AssetXmlFilter> assetFilters = new ArrayList<AssetXmlFilter>(2);
        if (mimetypePattern != null) {
          assetFilters.add(new MimetypeAssetXmlFilter(mimetypePattern));
        }

        if (assetTypePattern != null) {
          assetFilters.add(new AssetTypeAssetXmlFilter(assetTypePattern));
        }

        if (xpathExpressionStr != null) {
          assetFilters.add(new XpathAssetXmlFilter(xpathExpressionStr));
        }

        String iconKey = iconDef.getAttr("key");
        newFilterList.add(new AssetIconFilterEntry(assetFilters, iconKey));
      }
    }

    newFilterList.trimToSize();
    // The complete list is published in a single assignment, so readers see either the old list or
    // the new one, never a partly built list.
    this.assetIconXmlFilters = newFilterList;
  }


  /**
   * Entries keep document order, which getChannelIcon relies on because the first matching prefix
   * wins.
   */
  protected void initChannelIconFilters() {
    channelIconFilters = new ArrayList<ChannelIconEntry>();
    AXml appDef = getApplicationDefinitionXml();

    for (AXml outputChannelIconFilter : appDef.findAll("channel-icons.channel-icon")) {
      String channelName = outputChannelIconFilter.get("@channel-name");
      String iconKey = outputChannelIconFilter.get("@icon-key");

      channelIconFilters.add(new ChannelIconEntry(channelName, iconKey));
    }
  }


  public Icon getAssetIcon(Asset asset) {
    // Defaults to a 16-pixel icon, using the bright variant when a dark look and feel is active.
    return getAssetIcon(asset, Colors.isDarkLookAndFeel());
  }


  public Icon getAssetIcon(Asset asset, boolean useBrightIcon) {
    return getAssetIcon(asset, 16, useBrightIcon);
  }


  public Icon getAssetIcon(Asset asset, int size) {
    return getAssetIcon(asset, size, Colors.isDarkLookAndFeel());
  }


  /**
   * Only the first VARIANT parent relation counts toward the overlay. The asset gets the search
   * overlay when it has search XML.
   */
  public Icon getAssetIcon(Asset asset, int size, boolean useBrightIcon) {
    // take care of variants
    AssetRelSubType variantSubtype = null;
    for (ParentAssetRel parentRels : asset.struct().getParentAssetRelIter()) {
      if (parentRels.getType() == AssetTyping.AssetRelType.VARIANT) {
        variantSubtype = parentRels.getSubtype();
        break;
      }
    }

    return getAssetIcon(asset.xml(), size, asset.getSearchXml() != null, variantSubtype, useBrightIcon);
  }


  public Icon getAssetIcon(AXml assetXml, boolean useBrightIcon) {
    // Raw XML has no relations or search data, so no overlays are applied.
    return getAssetIcon(assetXml, 16, false, null, useBrightIcon);
  }


  /**
   * The key comes from the icon filters. Otherwise it is "assettype-" plus the type, and a missing
   * type attribute uses OTHER's database value.
   */
  private Icon getAssetIcon(AXml assetXml, int size, boolean isSearchAsset, AssetRelSubType variantSubtype, boolean useBrightIcon) {
    Icon icon = null;
    String iconSetKey = getAssetIconSetKey(assetXml);
    if (iconSetKey == null) {
      String assetType = assetXml.getAttr("type", Asset.AssetType.OTHER.getDBValue());

      // for dotted assetTypes use the prefix "assetType." as fallback base
      final int dotIndex = assetType.indexOf('.');
      // A dotted type is cut after its first dot: "video.clip" becomes "assettype-video.". A type
      // whose only dot is the last character, such as "video.", is kept as it is.
      if (dotIndex != -1 && dotIndex < assetType.length() - 1) {
        assetType = assetType.substring(0, dotIndex + 1);
      }

      iconSetKey = "assettype-" + assetType;
    }

    // find icon for exact icon size
    icon = AbstractApplication.getInstance().getIcon(iconSetKey, null, useBrightIcon, size);

    // When the icon is not defined locally and the session is online, it is loaded from the
    // server, with the OTHER type's icon as the fallback. Offline, the icon stays null and the
    // overlay steps below leave it null.
    if (icon == null && isOnline()) {
      // load the icon from the server; the default icon for the asset type is used as fallback
      Icon fallbackIcon = AbstractApplication.getInstance().getIcon("assettype-" + Asset.AssetType.OTHER.getDBValue(), null, useBrightIcon, size);
      icon = new ServerIconImpl(FileCacheResource.createWithIconRelPath(iconSetKey, "default", useBrightIcon ? "dark" : "bright", size), size, size, fallbackIcon);
    }

    // variant overlay
    if (variantSubtype != null) {
      // The variant overlay is applied first, and the search overlay is combined on top of that
      // result.
      icon = applyOverlayIcon(icon, variantOverlayIconKey(variantSubtype), size, useBrightIcon);
    }

    // find overlay
    if (isSearchAsset) {
      icon = applyOverlayIcon(icon, "find-overlay", size, useBrightIcon);
    }

    return icon;
  }


  /**
   * Returns a result with names of icon set for asset overlay
   * (in general consider using {@link #getAssetIcon(Asset, boolean)})
   */
  public List<String> getOverlayIconKeys(Asset asset) {
    // The keys come out in the order getAssetIcon applies them: the variant overlay first, then
    // "find-overlay".
    List<String> result = MiscUtil.newArrayList();
    AssetRelSubType variantSubtype = null;
    for (ParentAssetRel parentRels : asset.struct().getParentAssetRelIter()) {
      if (parentRels.getType() == AssetTyping.AssetRelType.VARIANT) {
        variantSubtype = parentRels.getSubtype();
        break;
      }
    }
    // variant overlay
    if (variantSubtype != null) {
      result.add(variantOverlayIconKey(variantSubtype));
    }

    // isSearch overlay
    if (asset.getSearchXml() != null) {
      result.add("find-overlay");
    }

    return result;
  }


  /**
   * Walks up the parent subtypes until a key "assetrel-<dbvalue>-overlay" exists in the normal
   * icon map. A null or UNDEFINED subtype ends the walk with null.
   */
  private String variantOverlayIconKey(AssetRelSubType t) {
    if (t != null && (t != AssetRelSubType.UNDEFINED)) {
      String key = "assetrel-" + t.getDBValue() + "-overlay";
      if (getApplication().getIconMap().get(key) != null) {
        return key;
      }

      // check for variant icon of parent subtype
      AssetRelSubType parentSubType = t.getParentSubType();
      return variantOverlayIconKey(parentSubType);
    } else {
      return null;
    }
  }


  /**
   * Picks the bright or normal icon map to match the base icon, and combines the overlay at the
   * same size. A null icon or null key is passed through unchanged; an undefined overlay is logged
   * and the base icon is returned.
   */
  private Icon applyOverlayIcon(Icon icon, String overlayIconKey, int size, boolean useBrightIcon) {
    if (icon != null && overlayIconKey != null) {
      Map<String, IconSet> iconMap = useBrightIcon ?
              getApplication().getBrightIconMap() : getApplication().getIconMap();
      IconSet findOverlayIconSet = iconMap.get(overlayIconKey);
      if (findOverlayIconSet != null) {
        icon = new CombinedIcon(icon, findOverlayIconSet.getIcon(size));
      } else {
        logger.severe("No overlay icon with key '" + overlayIconKey + "' defined");
      }
    }

    return icon;
  }


  /**
   * Builds the filters lazily on first use. It shares the lock with initAssetIconXmlFilters and
   * setApplicationDefinitionXml.
   */
  private synchronized List<AssetIconFilterEntry> getAssetIconFilterEntries() {
    if (assetIconXmlFilters == null) {
      initAssetIconXmlFilters();
    }
    return assetIconXmlFilters;
  }


  /**
   * Entries are tested in list order, and the first match decides. This order is what makes later
   * iconsets win.
   */
  private String findAssetIconKey(List<AssetIconFilterEntry> filters, AXml assetXml) {
    for (AssetIconFilterEntry entry : filters) {
      if (entry.isFor(assetXml)) {
        return entry.iconKey;
      }
    }

    return null;
  }


  /**
   * Returns the name of the icon set to be used for an asset, or <code>null</code> if no filter matches.
   * The result is cached on the asset XML.
   *
   * @param assetXml The <code>asset</code> to create an icon for.
   */
  public String getAssetIconSetKey(AXml assetXml) {
    // A cached empty string means "already checked, no match" and is returned as null, so the
    // filters run at most once per XML node.
    String iconKey = assetXml.getAttr(ATTR_ICON_SET_KEY);
    if (iconKey != null) {
      return iconKey.isEmpty() ? null : iconKey;
    }

    iconKey = findAssetIconKey(getAssetIconFilterEntries(), assetXml);
    assetXml.setDataAttr(ATTR_ICON_SET_KEY, iconKey != null ? iconKey : "");
    return iconKey;
  }


  /**
   * Returns null for a null channel or when no prefix matches. A matching entry whose key has no
   * icon still yields a NullIcon through getIcon.
   */
  public Icon getChannelIcon(String channelName) {
    if (channelName == null) {
      return null;
    }

    if (channelIconFilters == null) {
      initChannelIconFilters();
    }

    // the first entry whose channel name is a prefix wins
    for (ChannelIconEntry entry : channelIconFilters) {
      if (channelName.startsWith(entry.channelName)) {
        return getIcon(entry.iconKey);
      }
    }

    return null;
  }


  public Map<String, IconSet> getIconMap() {
    return AbstractApplication.getInstance().getIconMap();
  }


  public Map<String, IconSet> getBrightIconMap() {
    return AbstractApplication.getInstance().getBrightIconMap();
  }


  /**
   * Returns null when no filter assigns a key, or when the chosen map has no set for that key.
   */
  public IconSet getAssetIconSet(AXml assetXml, boolean useBrightIcon) {
    String key = getAssetIconSetKey(assetXml);
    if (key == null) {
      return null;
    }

    Map<String, IconSet> iconMap = useBrightIcon ? getBrightIconMap() : getIconMap();
    return iconMap.get(key);
  }


  // for now hard coded here and fixed value 0.25 pt line width
  private static BasicStroke defaultPrintLineStroke = new BasicStroke(0.25f);

  /**
   * The same shared stroke instance is returned to every caller.
   */
  public static BasicStroke getDefaultPrintLineStroke() {
    return defaultPrintLineStroke;
  }


  public final boolean isShutdownEvent(ServerEvent event) {
    // A shutdown event counts only when its target is "server", its method is "shutdown", and it
    // comes from the server this connection uses.
    return "server".equals(event.getTarget()) && "shutdown".equals(event.getMethod()) && getRMIConnection().getServerName().equals(event.getServerName());
  }

  /**
   * The dummy asset has no storage items, so mimetype filters never match it. Asset-type and XPath
   * filters, and the type-prefix fallback, still decide the icon.
   */
  public void setMenuItemIcon(JMenuItem item, String assetTypedefId, String defaultApplication) {
    // wrap asset type into dummy asset
    AXml tempXml = AXml.createElement("asset");
    tempXml.setAttr("type", assetTypedefId);
    tempXml.setAttr("application", defaultApplication);

    item.setIcon(getAssetIcon(tempXml, Colors.isDarkLookAndFeel()));
  }

  public Icon getMenuItemIcon(String assetTypedefId, String defaultApplication) {
    // wrap asset type into dummy asset
    AXml tempXml = AXml.createElement("asset");
    tempXml.setAttr("type", assetTypedefId);
    tempXml.setAttr("application", defaultApplication);

    return getAssetIcon(tempXml, Colors.isDarkLookAndFeel());
  }

  /**
   * Sends events to the server.
   */
  public void fireServerEvents(AXml eventsXml) throws RMIClientCommandException {
    logger.log(Level.INFO, "fireServerEvents: ", eventsXml);
    // The check runs before the synchronous server round trip, so the call is not made from the
    // event dispatch thread.
    AbstractApplication.checkActionNotOnEDT();
    RMIRequest request = new RMIRequest();
    request.setAppendData("", eventsXml);
    // Executed without a canceler. Connection failures are reported to the application by
    // executeSyncRmiCommand.
    executeSyncRmiCommand("client.common.send-event", request, null);
  }


  /**
   * The configured length plus one is returned. With no preview preferences the result is 4001; a
   * text-preview-length of 2000 gives 2001.
   */
  public int getMaxTextPreviewLength() {
    AXml previewPrefXml = getUserPreferences().getXml().find("preview");
    if (previewPrefXml == null) {
      return 4000+1;
    } else {
      return previewPrefXml.getAttrInt("text-preview-length", 4000)+1;
    }
  }


  /** Returns the version of a configured iconset, 0 if unknown (no version given) */
  public int getIconSetVersion(String iconSet) {
    // Uses the first iconset with the given name. Both a missing iconset and a missing version
    // attribute give 0.
    AXml iconSetXml = getApplicationDefinitionXml().find("iconsets.iconset@name", iconSet);
    if (iconSetXml != null) {
      return iconSetXml.getAttrInt("version", 0);
    }
    return 0;
  }


  public ServiceLocator getServiceLocator() {
    // Uses the OSGi framework's locator when a framework is available, otherwise a default
    // implementation. A new locator is created on each call.
    OSGiFramework framework = OSGiFramework.getFramework();
    if (framework != null) {
      return framework.createServiceLocator();
    } else {
      return new DefaultServiceLocatorImpl();
    }
  }
}
