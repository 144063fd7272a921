/*
 * Provides the extension XPath functions of the evtator function namespace. Some fetch single
 * assets or their version history. Others turn the XPath expressions around a query function into
 * an XMLAssetQuery that runs through QueryAssetsAction. Each factory registers under a function
 * key and hands out a generator. The generator's incorporatePrevious and incorporateNext absorb
 * neighbouring expressions into its arg and previous fields. evalImpl then reads options from the
 * first argument, converts arg into a condition tree with createConditions, adds sorting and
 * returns a lazy result iterable or a row count. All generators share one lazily compiled option
 * pattern.
 */
package com.evtator.client.support.xpath;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.ClientAssetCache;
import com.evtator.client.support.asset.control.QueryAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.support.rmi.RMIResultType;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.util.XMLAssetQueryBase;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.Node;
import com.evtator.support.xml.xpath.XPathAxis;
import com.evtator.support.xml.xpath.XPathContext;
import com.evtator.support.xml.xpath.XPathException;
import com.evtator.support.xml.xpath.XPathExpr;
import com.evtator.support.xml.xpath.XPathFunct;
import com.evtator.support.xml.xpath.XPathLexer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class XPathQueryClient {

	public static final Logger logger = Logger.getLogger(XPathQueryClient.class.getName());

	/**
	 * Implements get-asset. The first argument is the asset id. The optional second, third and
	 * fourth arguments fill version, currversion and ccn of the cache key, and each defaults to 0.
	 * For example get-asset(42, 3) looks up key (42, 3, 0, 0).
	 */
	static final class CsGetAssetFunction implements XPathFunct.XPathFunction {
		@Override
		public XPathFunct.XPathFunctionKey[] getKeys() {
			// Registered under the function namespace as get-asset, and the key's two integers
			// declare the accepted argument range.
			return new XPathFunct.XPathFunctionKey[] { new XPathFunct.XPathFunctionKey(
				"http://www.evtator.com/xml/3.0.0/xpath-functions", "get-asset", 0, Integer.MAX_VALUE) };
		}

		@Override
		public Object f(XPathExpr parentExpr, XPathContext context, Object[] args) {
			// A null id yields a null result, so an empty input evaluates to nothing rather than
			// to an error.
			Long id = XPathFunct.assureLongArgumentOrNull(context, args[0]);
			if (id == null)
				return null;

			int version = 0;
			if (args.length > 1) {
				version = XPathFunct.assureNumericArgument(context, args[1]).intValue();
			}

			int currversion = 0;
			if (args.length > 2) {
				currversion = XPathFunct.assureNumericArgument(context, args[2]).intValue();
			}

			int ccn = 0;
			if (args.length > 3) {
				ccn = XPathFunct.assureNumericArgument(context, args[3]).intValue();
			}

			// Every failure inside the lookup, including one thrown by the cache, reaches the
			// evaluator as an XPathException.
			try {
				ClientAssetCache cache = ClientAssetCache.getInstance();
				// Without an installed cache the function only warns and returns null, so
				// expressions still evaluate on a client without a cache.
				if (cache == null) {
					logger.warning("XPath function cs:get-asset called, but no asset cache is installed");
					return null;
				}

				AssetRef assetRef = cache.getSync(new AssetCacheKey(id.longValue(), version, currversion, ccn));
				// A cache miss (null reference) also yields null rather than an error.
				return assetRef != null ? assetRef.xml() : null;
			}
			catch (Exception e) {
				throw new XPathException(e);
			}
		}
	}

	/**
	 * Implements get-resource-asset with exactly one argument, a key. The asset is fetched as XML
	 * through the RMI connection of the current application session.
	 */
	public static class CsGetResourceAssetFunction implements XPathFunct.XPathFunction {
		@Override
		public XPathFunct.XPathFunctionKey[] getKeys() {
			return new XPathFunct.XPathFunctionKey[] { new XPathFunct.XPathFunctionKey(
				"http://www.evtator.com/xml/3.0.0/xpath-functions", "get-resource-asset", 1, 1) };
		}

		@Override
		public Object f(XPathExpr parentExpr, XPathContext context, Object[] args) {
			String key = XPathFunct.assureStringArgumentOrNull(context, args[0]);
			if (key == null)
				return null;

			try {
				String url = "evtator:///service/assets/asset/key/" + key;
				return ApplicationSession.getSession()
					.getRMIConnection().getResourceAs(RMIResultType.XML, url).getResult();
			}
			catch (Exception e) {
				throw new XPathException(e);
			}
		}
	}

	/**
	 * Implements get-asset-versions. It builds a HISTORY-mode query restricted to one asset id and
	 * returns an iterable over the asset elements of the result.
	 */
	static final class CsGetAssetVersionsFunction implements XPathFunct.XPathFunction {
		@Override
		public XPathFunct.XPathFunctionKey[] getKeys() {
			return new XPathFunct.XPathFunctionKey[] { new XPathFunct.XPathFunctionKey(
				"http://www.evtator.com/xml/3.0.0/xpath-functions", "get-asset-versions", 1, 1) };
		}

		@Override
		public Object f(XPathExpr parentExpr, XPathContext context, Object[] args) {
			Long id = XPathFunct.assureLongArgumentOrNull(context, args[0]);
			if (id == null)
				return null;

			try {
				XMLAssetQuery query = new XMLAssetQuery();
				query.addCondition("evtator:asset.id", id);
				query.setQueryMode(XMLAssetQueryBase.QueryMode.HISTORY);
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("generated Query is " + query);
				}

				// The query object is built once here, but it is executed anew on every iterator()
				// call, because nothing is cached, unlike createAssetXmlResultIterable.
				return new Iterable<AXml>() {
					@Override
					public Iterator<AXml> iterator() {
						try {
							QueryAssetsAction action = new QueryAssetsAction(query);
							action.setCreateResultAssets(false);
							action.startExecution();
							// Only the result XML is read, and its asset elements are what the
							// iteration yields.
							return action.getResultAssetsXml().findAll("asset");
						}
						catch (Exception e) {
							logger.log(Level.SEVERE, "query failed", e);
							throw new XPathException(e);
						}
					}
				};
			}
			catch (Exception e) {
				throw new XPathException(e);
			}
		}
	}

	/**
	 * Declares the asset function. Its f yields null, and query results come only from the
	 * generator that getGenerator creates for each call site.
	 */
	static class CsAssetQueryFactory implements XPathFunct.XPathFunction, XPathExpr.XPathGeneratorFactory {
		@Override
		public XPathFunct.XPathFunctionKey[] getKeys() {
			return new XPathFunct.XPathFunctionKey[] { new XPathFunct.XPathFunctionKey(
				"http://www.evtator.com/xml/3.0.0/xpath-functions", "asset", 0, Integer.MAX_VALUE) };
		}

		@Override
		public XPathExpr.XPathGenerator getGenerator(XPathExpr parentExpr, String name, ArrayList<XPathExpr> args) {
			return new CsAssetQueryGenerator(parentExpr, args);
		}

		@Override
		public Object f(XPathExpr parentExpr, XPathContext context, Object[] args) {
			return null;
		}
	}

	/**
	 * Declares asset-id, whose generator returns asset ids instead of asset elements.
	 */
	static class CsAssetIdQueryFactory implements XPathFunct.XPathFunction, XPathExpr.XPathGeneratorFactory {
		@Override
		public XPathFunct.XPathFunctionKey[] getKeys() {
			return new XPathFunct.XPathFunctionKey[] { new XPathFunct.XPathFunctionKey(
				"http://www.evtator.com/xml/3.0.0/xpath-functions", "asset-id", 0, Integer.MAX_VALUE) };
		}

		@Override
		public XPathExpr.XPathGenerator getGenerator(XPathExpr parentExpr, String name, ArrayList<XPathExpr> args) {
			return new CsAssetIdQueryGenerator(parentExpr, args);
		}

		@Override
		public Object f(XPathExpr parentExpr, XPathContext context, Object[] args) {
			return null;
		}
	}

	/**
	 * Declares resource-asset. Its generator can be built, but evaluating it always throws
	 * UnsupportedOperationException.
	 */
	public static class CsResourceAssetQueryFactory extends CsAssetQueryFactory {
		@Override
		public XPathFunct.XPathFunctionKey[] getKeys() {
			return new XPathFunct.XPathFunctionKey[] { new XPathFunct.XPathFunctionKey(
				"http://www.evtator.com/xml/3.0.0/xpath-functions", "resource-asset", 0, Integer.MAX_VALUE) };
		}

		@Override
		public XPathExpr.XPathGenerator getGenerator(XPathExpr parentExpr, String name, ArrayList<XPathExpr> args) {
			return new CsResourceAssetQueryGenerator(parentExpr, args);
		}
	}

	/**
	 * Declares count-assets, whose generator returns the row count of the query instead of its
	 * rows.
	 */
	public static class CsCountAssetQueryFactory implements XPathFunct.XPathFunction, XPathExpr.XPathGeneratorFactory {
		@Override
		public XPathFunct.XPathFunctionKey[] getKeys() {
			return new XPathFunct.XPathFunctionKey[] { new XPathFunct.XPathFunctionKey(
				"http://www.evtator.com/xml/3.0.0/xpath-functions", "count-assets", 0, Integer.MAX_VALUE) };
		}

		@Override
		public XPathExpr.XPathGenerator getGenerator(XPathExpr parentExpr, String name, ArrayList<XPathExpr> args) {
			return new CsCountQueryGenerator(parentExpr, args);
		}

		@Override
		public Object f(XPathExpr parentExpr, XPathContext context, Object[] args) {
			return null;
		}
	}

	/**
	 * Declares count-resource-assets, whose generator always throws on evaluation.
	 */
	public static class CsCountResourceAssetQueryFactory implements XPathFunct.XPathFunction,
			XPathExpr.XPathGeneratorFactory {
		@Override
		public XPathFunct.XPathFunctionKey[] getKeys() {
			return new XPathFunct.XPathFunctionKey[] { new XPathFunct.XPathFunctionKey(
				"http://www.evtator.com/xml/3.0.0/xpath-functions", "count-resource-assets", 0, Integer.MAX_VALUE) };
		}

		@Override
		public XPathExpr.XPathGenerator getGenerator(XPathExpr parentExpr, String name, ArrayList<XPathExpr> args) {
			return new CsCountResourceAssetQueryGenerator(parentExpr, args);
		}

		@Override
		public Object f(XPathExpr parentExpr, XPathContext context, Object[] args) {
			return null;
		}
	}

	/**
	 * A single class serves five relation functions, chosen by mode, and each takes no arguments.
	 * The mode is passed to the generator, where it selects the relation's target mode.
	 */
	static final class CsAssetRelQueryFactory extends CsAssetQueryFactory {
		int mode;

		CsAssetRelQueryFactory(int mode) {
			this.mode = mode;
		}

		@Override
		public XPathFunct.XPathFunctionKey[] getKeys() {
			// Mode to name: -2 feature-ref, -1 child-rel, 0 any-rel, 1 parent-rel, 2
			// feature-ref-reverse. Any other mode returns null keys.
			switch (mode) {
				case -2: {
					return new XPathFunct.XPathFunctionKey[] { new XPathFunct.XPathFunctionKey(
						"http://www.evtator.com/xml/3.0.0/xpath-functions", "feature-ref", 0, 0) };
				}
				case -1: {
					return new XPathFunct.XPathFunctionKey[] { new XPathFunct.XPathFunctionKey(
						"http://www.evtator.com/xml/3.0.0/xpath-functions", "child-rel", 0, 0) };
				}
				case 0: {
					return new XPathFunct.XPathFunctionKey[] { new XPathFunct.XPathFunctionKey(
						"http://www.evtator.com/xml/3.0.0/xpath-functions", "any-rel", 0, 0) };
				}
				case 1: {
					return new XPathFunct.XPathFunctionKey[] { new XPathFunct.XPathFunctionKey(
						"http://www.evtator.com/xml/3.0.0/xpath-functions", "parent-rel", 0, 0) };
				}
				case 2: {
					return new XPathFunct.XPathFunctionKey[] { new XPathFunct.XPathFunctionKey(
						"http://www.evtator.com/xml/3.0.0/xpath-functions", "feature-ref-reverse", 0, 0) };
				}
			}

			return null;
		}

		@Override
		public XPathExpr.XPathGenerator getGenerator(XPathExpr parentExpr, String name, ArrayList<XPathExpr> args) {
			return new CsAssetRelQueryGenerator(parentExpr, args, mode);
		}
	}

	/**
	 * Declares order-by with no arguments. The sort keys come from the expression that follows it.
	 */
	static final class CsOrderByQueryFactory extends CsAssetQueryFactory {
		@Override
		public XPathFunct.XPathFunctionKey[] getKeys() {
			return new XPathFunct.XPathFunctionKey[] { new XPathFunct.XPathFunctionKey(
				"http://www.evtator.com/xml/3.0.0/xpath-functions", "order-by", 0, 0) };
		}

		@Override
		public XPathExpr.XPathGenerator getGenerator(XPathExpr parentExpr, String name, ArrayList<XPathExpr> args) {
			return new CsOrderByQueryGenerator(parentExpr, args);
		}
	}

	/**
	 * Counts matching assets instead of listing them. The first argument may be an XML query, or
	 * an option string in which only sql is honoured. Other keys are silently ignored here,
	 * whereas CsQueryGenerator warns about them or throws.
	 */
	public static class CsCountQueryGenerator extends CsAssetQueryGenerator {
		public CsCountQueryGenerator(XPathExpr parentExpr, ArrayList<XPathExpr> args) {
			super(parentExpr, args);
		}

		@Override
		public Object evalImpl(XPathContext context) {
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("generate. Current count query is " + arg);
			}

			try {
				XMLAssetQuery paramquery = new XMLAssetQuery();
				if (args.size() > 0) {
					// Use the first argument to set the query options and query condition:
					Object argValue = args.get(0).eval(context);
					logger.finer("arg 0 is " + args.get(0) + " evaluates to " + argValue);
					if (argValue instanceof AXml) {
						AXml xmlQuery = (AXml) argValue;
						if (xmlQuery.getNodeType() == 4) {
							xmlQuery = xmlQuery.getFirstChildElement();
						}
						paramquery = new XMLAssetQuery(xmlQuery, true);
					}
					else if (argValue instanceof String) {
						// The pattern is the protected static field of CsQueryGenerator, so all
						// generators share it, and it is compiled on first use.
						if (optionStringPattern == null) {
							// Format: key1=value1,key2=value2,...
							// key: any string, but not containing '=' and ','
							// value: any quoted string with "..." (no closing " allowed) or anything not containing ',' or '"'
							optionStringPattern = Pattern.compile("([^=,]*)=(\"(?:\\\\.|[^\"\\\\]+)*\"|[^,\"]*)");
						}
						Matcher matcher = optionStringPattern.matcher((String) argValue);
						// For example "sql=true, limit=5" sets SQL mode from "sql" and ignores the
						// trimmed key "limit".
						while (matcher.find()) {
							String key = matcher.group(1).trim();
							String value = matcher.group(2).trim();
							logger.finer("Option arg: '" + key + "' = '" + value + "'");
							if ("sql".equalsIgnoreCase(key)) {
								paramquery.setSQLMode(TypeConversion.toBoolean(value, false));
							}
						}
					}
				}
				XMLAssetQuery query = paramquery;

				// Start row, row limit and sorting are reset whatever the XML argument set, so
				// only the row-count attribute of the result matters.
				query.setCountRows(true);
				query.setStartRow(0);
				query.setRowLimit(0);
				query.clearSorting();

				XMLAssetQuery.Condition condition = query.condition();
				// This is the inherited CsAssetQueryGenerator.buildQuery, so arg and the ids of
				// previous are combined under one AND.
				buildQuery(condition, context);

				if (logger.isLoggable(Level.FINER)) {
					logger.finer("generated Query is " + query);
				}
				QueryAssetsAction action = new QueryAssetsAction(query);
				action.setCreateResultAssets(false);
				action.startExecution();

				AXml resultAssetsXml = action.getResultAssetsXml();
				// A missing result and a missing row-count attribute both count as 0.
				if (resultAssetsXml == null)
					return 0;
				else {
					return resultAssetsXml.getAttrInt("row-count", 0);
				}
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "query failed", e);
				throw new XPathException(e);
			}
		}
	}

	/**
	 * Evaluation always throws UnsupportedOperationException.
	 */
	public static class CsCountResourceAssetQueryGenerator extends CsCountQueryGenerator {
		public CsCountResourceAssetQueryGenerator(XPathExpr parentExpr, ArrayList<XPathExpr> args) {
			super(parentExpr, args);
		}

		@Override
		public Object evalImpl(XPathContext context) {
			throw new UnsupportedOperationException("count-resource-assets() is not supported on the client!");
		}
	}

	/**
	 * Base generator for asset queries. arg collects the condition expressions that follow the
	 * function, joined with AND. previous holds an expression before it whose value supplies asset
	 * ids.
	 */
	static class CsQueryGenerator extends XPathExpr.XPathGenerator {

		protected XPathExpr arg = null;
		protected XPathExpr previous = null;

		public CsQueryGenerator(XPathExpr parentExpr, ArrayList<XPathExpr> args) {
			// 41 is the expression type that incorporatePrevious, incorporateNext and
			// createConditions treat as query generator.
			super(null, 41, parentExpr, args);
		}

		/**
		 * Shared by every generator and compiled on the first string option, so concurrent first
		 * uses may each compile it.
		 */
		protected static Pattern optionStringPattern = null;

		@Override
		public Object evalImpl(XPathContext context) {
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("generate. Current query is " + arg);
			}

			try {
				XMLAssetQuery paramquery = new XMLAssetQuery();
				if (args.size() > 0) {
					// Use the first argument to set the query options and query condition:
					Object argValue = args.get(0).eval(context);
					if (logger.isLoggable(Level.FINEST)) {
						logger.log(Level.FINEST, "arg 0 is " + args.get(0) + " evaluates to ", argValue);
					}

					// An XML argument replaces the default query entirely. Its options and
					// conditions become the starting point, and arg's conditions are added to it.
					if (XPathFunct.isAXmlArgument(argValue)) {
						AXml xmlQuery = XPathFunct.assureAXmlArgument(argValue);
						if (xmlQuery.getNodeType() == 4) {
							xmlQuery = xmlQuery.getFirstChildElement();
						}
						paramquery = new XMLAssetQuery(xmlQuery, true);
					}
					else {
						// Any non-XML value is converted to a string and parsed as comma-separated
						// key=value options.
						String options = XPathFunct.assureStringArgument(context, argValue);
						if (optionStringPattern == null) {
							// Format: key1=value1,key2=value2,...
							// key: any string, but not containing '=' and ','
							// value: any quoted string with  "..." (no closing " allowed) or anything not containing ',' or '"'
							optionStringPattern = Pattern.compile("([^=,]*)=(\"(?:\\\\.|[^\"\\\\]+)*\"|[^,\"]*)");
						}
						// Text that contains no key=value pair at all, such as "foo", is rejected.
						// An empty string means no options, and unknown keys only produce a
						// warning.
						boolean haveOption = false;
						Matcher matcher = optionStringPattern.matcher(options);
						while (matcher.find()) {
							haveOption = true;
							String key = matcher.group(1).trim();
							// Group 2 keeps the quote characters of a quoted value, so limit="5"
							// passes "\"5\"" to toInteger.
							String value = matcher.group(2).trim();
							if (logger.isLoggable(Level.FINEST)) {
								logger.finest("Option arg: '" + key + "' = '" + value + "'");
							}
							if ("sql".equalsIgnoreCase(key)) {
								paramquery.setSQLMode(TypeConversion.toBoolean(value, false));
							}
							else if ("limit".equalsIgnoreCase(key)) {
								// Example: "limit=10,offset=20" sets row limit 10 and start row
								// 20.
								paramquery.setRowLimit(TypeConversion.toInteger(value, -1));
							}
							else if ("offset".equalsIgnoreCase(key)) {
								paramquery.setStartRow(TypeConversion.toInteger(value, 0));
							}
							else {
								logger.warning("Unknown option " + key + " = " + value + "!");
							}
						}
						if (!haveOption && !options.isEmpty()) {
							throw new XPathException("Unknown option: " + argValue);
						}
					}
				}
				XMLAssetQuery query = paramquery;

				XMLAssetQuery.Condition condition = query.condition();
				// buildQuery fills the condition tree first, and buildOrderBy then adds sorting,
				// which is a no-op except in the order-by generator.
				buildQuery(condition, context);
				buildOrderBy(query, context);
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest("generated Query is " + query);
				}
				// This hook yields asset elements here and asset ids in CsAssetIdQueryGenerator.
				return createResultIterable(query);
			}
			catch (Throwable e) {
				logger.log(Level.WARNING, " error in evalImpl! ", e);
				throw new RuntimeException(e);
			}
		}

		protected Object createResultIterable(XMLAssetQuery query) {
			return createAssetXmlResultIterable(query);
		}

		/**
		 * The query runs on the first iterator() call, and its result element is kept so that
		 * later iterations reuse it. A null result becomes an empty assets element, which yields
		 * no items.
		 */
		Iterable<AXml> createAssetXmlResultIterable(final XMLAssetQuery query) {
			return new Iterable<AXml>() {
				AXml resultAssetsXml = null;

				@Override
				public Iterator<AXml> iterator() {
					try {
						if (resultAssetsXml == null) {
							QueryAssetsAction action = new QueryAssetsAction(query);
							action.setCreateResultAssets(false);
							action.startExecution();
							resultAssetsXml = action.getResultAssetsXml();
							if (resultAssetsXml == null) {
								resultAssetsXml = AXml.createElement("assets");
							}
						}
						return resultAssetsXml.findAll("asset");
					}
					catch (Exception e) {
						logger.log(Level.SEVERE, "query failed", e);
						throw new XPathException(e);
					}
				}
			};
		}

		/**
		 * The base version adds arg's conditions directly and ignores previous.
		 * CsAssetQueryGenerator overrides it to group both.
		 */
		public XMLAssetQuery.Condition buildQuery(XMLAssetQuery.Condition condition, XPathContext context) {
			return createConditions(condition, context, arg);
		}

		public void buildOrderBy(XMLAssetQuery query, XPathContext context) {
		}

		/**
		 * Evaluates previous and gathers ids, one from each item of an iterable or from the single
		 * value. Items without an id are skipped, and the HashSet drops duplicates before the IN
		 * condition is built.
		 */
		public void buildPreviousQuery(XMLAssetQuery.Condition condition, XPathContext context) {
			if (previous != null) {
				Set<Long> ids = new HashSet<>();
				Object previousValue = previous.eval(context);
				if (previousValue instanceof Iterable) {
					for (Object item : (Iterable<?>) previousValue) {
						Long id = getId(item);
						if (id != null) {
							ids.add(id);
						}
					}
				}
				else {
					Long id = getId(previousValue);
					if (id != null) {
						ids.add(id);
					}
				}
				buildINCondition(condition, ids);
			}
		}

		@Override
		public boolean incorporatePrevious(XPathExpr expr) {
			switch (expr.getExprType()) {
				// The break sits inside the if, so a type-41 expression that is not a
				// CsQueryGenerator falls through to default.
				case 41: // query generator
					if (expr instanceof CsQueryGenerator) {
						addQuery((CsQueryGenerator) expr);
						break;
					}
				default:
					if (logger.isLoggable(Level.FINEST)) {
						logger.finest("incorporatePrevious: taking Expression of type " + expr.getExprType()
								+ " as input.");
					}
					previous = expr;
					break;
			}
			return true;
		}

		/**
		 * Joins the preceding generator to arg with a new AND node. If arg is still empty, the
		 * preceding query is dropped and only a warning is logged.
		 */
		protected void addQuery(CsQueryGenerator previous) {
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("incorporatePrevious: connecting queries.");
			}
			if (arg != null) {
				arg = new XPathExpr.XPathExprAnd(arg, null, arg);
				arg.addArgument(previous);
			}
			else {
				logger.warning("incorporatePrevious: arg is empty!");
			}
		}

		@Override
		public boolean incorporateNext(XPathExpr expr) {
			switch (expr.getExprType()) {
				case 1: // and
				case 10: // general comparison
				case 20: { // or
					addArg(expr);
					return true;
				}

				case 9: { // function call
					if (((XPathExpr.XPathExprFunction) expr).getF() instanceof XPathFunct.FnNot) {
						addArg(expr);
						return true;
					}
					break;
				}

				case 19: { // node test
					XPathExpr.XPathExprNodeTest nodeTest = (XPathExpr.XPathExprNodeTest) expr;
					if (nodeTest.getAxis() == XPathAxis.Axis.ATTRIBUTE && arg == null) {
						addArg(expr);
						return true;
					}
					break;
				}

				case 22: { // predicate
					if (arg == null) {
						addArg(expr);
						return true;
					}
					break;
				}

				case 41: { // query generator
					if (logger.isLoggable(Level.FINER)) {
						logger.finer("incorporateNext: cannot connect queries.");
					}
					break;
				}
			}

			return false;
		}

		/**
		 * The first expression becomes arg. Each later one wraps the current arg in a new
		 * XPathExprAnd, so a, b and c end up nested as AND nodes.
		 */
		protected void addArg(XPathExpr expr) {
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("incorporateNext: taking query arg.");
			}
			if (arg == null) {
				arg = expr;
			}
			else {
				arg = new XPathExpr.XPathExprAnd(arg, null, arg);
				arg.addArgument(expr);
			}
		}
	}

	/**
	 * Puts its own conditions and the ids of previous into one AND group. It returns that group,
	 * so the predicate case of createConditions can add further conditions to it.
	 */
	static class CsAssetQueryGenerator extends CsQueryGenerator {
		public CsAssetQueryGenerator(XPathExpr parentExpr, ArrayList<XPathExpr> args) {
			super(parentExpr, args);
		}

		@Override
		public XMLAssetQuery.Condition buildQuery(XMLAssetQuery.Condition condition, XPathContext context) {
			XMLAssetQuery.Condition and = condition.addAnd();
			createConditions(and, context, arg);
			buildPreviousQuery(and, context);
			return and;
		}
	}

	static final class CsAssetIdQueryGenerator extends CsAssetQueryGenerator {
		public CsAssetIdQueryGenerator(XPathExpr parentExpr, ArrayList<XPathExpr> args) {
			super(parentExpr, args);
		}

		@Override
		protected Object createResultIterable(XMLAssetQuery query) {
			// Each result asset element is turned into the Long of its id attribute.
			return IterableFj.map(createAssetXmlResultIterable(query), new FunctionalJava.F<AXml, Long>() {
				@Override
				public Long f(final AXml assetXml) {
					return assetXml.getAttrLong("id");
				}
			});
		}
	}

	/**
	 * Evaluation always throws UnsupportedOperationException.
	 */
	public static class CsResourceAssetQueryGenerator extends CsAssetQueryGenerator {
		public CsResourceAssetQueryGenerator(XPathExpr parentExpr, ArrayList<XPathExpr> args) {
			super(parentExpr, args);
		}

		@Override
		public Object evalImpl(XPathContext context) {
			throw new UnsupportedOperationException("resource-asset() is not supported on the client!");
		}
	}

	/**
	 * Sorts the results of the query generator before it. arg holds the sort-key expression, and
	 * queryArgs holds that preceding generator, whose conditions are reused.
	 */
	static final class CsOrderByQueryGenerator extends CsQueryGenerator {
		XPathExpr queryArgs = null;

		public CsOrderByQueryGenerator(XPathExpr parentExpr, ArrayList<XPathExpr> args) {
			super(parentExpr, args);
		}

		@Override
		public boolean incorporateNext(XPathExpr expr) {
			// Takes exactly one following expression, and only when arg is still empty. Type 30 is
			// the parenthesized type and 19 the node test.
			if ((expr.exprType == 30
					|| expr.exprType == 19
					|| expr.exprType == 23
					|| expr.exprType == 27)
					&& arg == null) {
				addArg(expr);
				return true;
			}
			return false;
		}

		@Override
		public boolean incorporatePrevious(XPathExpr expr) {
			switch (expr.getExprType()) {
				case 41: // query generator
					if (expr instanceof CsQueryGenerator) {
						queryArgs = expr;
						ArrayList<XPathExpr> newArgs = new ArrayList<>(queryArgs.getArgs());
						newArgs.addAll(args);
						args = newArgs;
						if (logger.isLoggable(Level.FINEST)) {
							logger.finest("incorporatePrevious: connecting query to orderBy.");
						}
						return true; // Connected query with orderBy.
					}
			}
			return false;
		}

		@Override
		public XMLAssetQuery.Condition buildQuery(XMLAssetQuery.Condition condition, XPathContext context) {
			// Without a preceding query there are no conditions to sort, so this fails.
			if (queryArgs == null) {
				throw new IllegalArgumentException("no previous query for orderBy!");
			}
			// queryArgs is a generator, so createConditions delegates to its buildQuery, which
			// includes its arg and previous.
			return createConditions(condition, context, queryArgs);
		}

		@Override
		public void buildOrderBy(XMLAssetQuery query, XPathContext context) {
			// A literal is read as a comma-separated list. A leading '-' on an item means
			// descending, and a following '@' is stripped. For example "-@date, name" sorts by
			// date descending, then by name ascending.
			if (arg.getExprType() == XPathExpr.PRIMARY) {
				String attr = arg.eval(context).toString();
				StringTokenizer tok = new StringTokenizer(attr, ",");
				while (tok.hasMoreTokens()) {
					attr = tok.nextToken().trim();
					int ofs = 0;
					boolean asc = attr.charAt(0) != '-';
					if (!asc)
						ofs++;
					if (attr.charAt(ofs) == '@')
						ofs++;
					query.addSorting(attr.substring(ofs), asc);
				}
			}
			else if (arg.getExprType() == XPathExpr.SEQUENCE) {
				XPathExpr.XPathExprSequence sequence = (XPathExpr.XPathExprSequence) arg;
				for (XPathExpr subExpr : sequence.getArgs()) {
					buildOrderBy(query, context, subExpr, true);
				}
			}
			else {
				buildOrderBy(query, context, arg, true);
			}
		}

		private void buildOrderBy(XMLAssetQuery query, XPathContext context, XPathExpr expr, boolean asc) {
			if (expr.getExprType() == XPathExpr.PRIMARY) {
				String attr = expr.eval(context).toString();
				int ofs = 0;
				asc = attr.charAt(0) != '-';
				if (!asc)
					ofs++;
				if (attr.charAt(ofs) == '@')
					ofs++;
				query.addSorting(attr.substring(ofs), asc);
			}
			else if (expr.getExprType() == XPathExpr.NODE_TEST) {
				XPathExpr.XPathExprNodeTest nodeTest = (XPathExpr.XPathExprNodeTest) expr;
				if (nodeTest.getAxis() != XPathAxis.Axis.ATTRIBUTE) {
					throw new XPathException("attribute axis expected, got: " + nodeTest.getAxis());
				}
				query.addSorting(nodeTest.getTokenValue().value, asc);
			}
			else if (expr.getExprType() == XPathExpr.UNARY_MINUS) {
				XPathExpr.XPathExprUnaryMinus uminus = (XPathExpr.XPathExprUnaryMinus) expr;
				buildOrderBy(query, context, uminus.getArg1(), false);
			}
			else {
				throw new IllegalArgumentException("order by got illegal expression: " + expr);
			}
		}
	}

	/**
	 * Builds a relation condition. arg must yield a single key condition whose value names the
	 * relation type. The target assets come from previous, from a preceding generator, or from the
	 * context value.
	 */
	static final class CsAssetRelQueryGenerator extends CsQueryGenerator {
		private int mode;
		private CsQueryGenerator targetExpr = null;

		public CsAssetRelQueryGenerator(XPathExpr parentExpr, ArrayList<XPathExpr> args, int mode) {
			super(parentExpr, args);
			this.mode = mode;
		}

		@Override
		public XMLAssetQuery.Condition buildQuery(XMLAssetQuery.Condition condition, XPathContext context) {
			XMLAssetQuery.Relation rel = condition.addRelation();
			// arg's conditions are written into the link, then read back from the relation XML.
			// For example @key = "translation" sets relation type "translation", and any condition
			// other than key is rejected.
			createConditions(rel.addLink(), context, arg);

			if (!"key".equals(rel.xml.get("link.condition@name"))) {
				throw new IllegalArgumentException("Relation query only supports @key!");
			}
			String relType = rel.xml.get("link.condition@value");
			rel.setType(relType);

			XMLAssetQuery.Condition targetCondition = rel.addTarget();
			// Target source in priority order: ids from previous, then the conditions of a
			// preceding generator, then the context value.
			if (previous != null) {
				buildPreviousQuery(targetCondition, context);
			}
			else if (targetExpr != null) {
				targetExpr.buildQuery(targetCondition, context);
			}
			else {
				// context value will be a number (single id), a asset XML node
				// or some iterable
				Long id = getId(context.value);
				// A context value that resolves to one id becomes an equality condition. Otherwise
				// an iterable, or an assets element, becomes an IN condition, and no target
				// condition is added when no ids are found.
				if (id != null) {
					targetCondition.addCondition("evtator:asset.id", id);
				}
				else {
					Iterable<?> items = null;
					if (context.value instanceof Iterable) {
						items = (Iterable<?>) context.value;
					}
					else if (context.value instanceof AXml && ((AXml) context.value).getNodeName().equals("assets")) {
						items = ((AXml) context.value).findAll("asset");
					}
					if (items != null) {
						Set<Long> ids = new HashSet<>();
						for (Object item : items) {
							Long itemId = getId(item);
							ids.add(itemId);
						}
						if (!ids.isEmpty()) {
							buildINCondition(targetCondition, ids);
						}
					}
				}
			}

			// Maps the mode to a target mode: -2 feature, -1 parent, 0 any, 1 child, 2
			// feature-reverse. Any other mode leaves it unset.
			switch (mode) {
				case -2:
					rel.setTargetMode("feature");
					break;
				case -1:
					rel.setTargetMode("parent");
					break;
				case 0:
					rel.setTargetMode("any");
					break;
				case 1:
					rel.setTargetMode("child");
					break;
				case 2:
					rel.setTargetMode("feature-reverse");
					break;
			}

			// Returns null rather than a condition group, unlike CsAssetQueryGenerator.
			return null;
		}

		@Override
		protected void addQuery(CsQueryGenerator previous) {
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("incorporatePrevious: connecting queries.");
			}
			if (targetExpr == null) {
				targetExpr = previous;
			}
			else {
				throw new IllegalArgumentException("multiple previous joins?");
			}
		}
	}

	/**
	 * Up to 1000 ids form a single IN condition. Larger sets are split into IN chunks of 1000
	 * under an OR, and a final chunk of one id becomes an equality. Example: 2001 ids give
	 * IN(1000), IN(1000) and one equality, in HashSet iteration order.
	 */
	private static void buildINCondition(XMLAssetQuery.Condition condition, Collection<Long> ids) {
		if (ids.size() > 1000) {
			ArrayList<Long> inids = new ArrayList<>(Math.min(ids.size(), 1000));
			XMLAssetQuery.Condition orCondition = condition.addOr();
			for (Long id : ids) {
				inids.add(id);
				if (inids.size() == 1000) {
					orCondition.addInCondition("evtator:asset.id", inids, ',');
					inids.clear();
				}
			}
			if (!inids.isEmpty()) {
				if (inids.size() == 1) {
					orCondition.addCondition("evtator:asset.id", inids.get(0));
				}
				else {
					orCondition.addInCondition("evtator:asset.id", inids, ',');
				}
			}
		}
		else {
			condition.addInCondition("evtator:asset.id", ids, ',');
		}
	}

	/**
	 * Recursively maps an XPath expression tree onto the query's condition tree. A null expression
	 * adds nothing and returns null. Any unsupported expression throws XPathException with its
	 * text.
	 */
	protected static XMLAssetQuery.Condition createConditions(XMLAssetQuery.Condition condition, XPathContext context,
			XPathExpr expr) {
		if (expr != null) {
			switch (expr.getExprType()) {
				case 1: { // and
					XMLAssetQuery.Condition and = condition.addAnd();
					createConditions(and, context, expr.getArg1());
					createConditions(and, context, expr.getArg2());
					return and;
				}

				case 20: { // or
					XMLAssetQuery.Condition or = condition.addOr();
					createConditions(or, context, expr.getArg1());
					createConditions(or, context, expr.getArg2());
					return or;
				}

				case 9: { // function call
					if (((XPathExpr.XPathExprFunction) expr).getF() instanceof XPathFunct.FnNot) {
						XMLAssetQuery.Condition not = condition.addNot();
						createConditions(not, context, expr.getArgs().get(0));
						return not;
					}
					break;
				}

				case 22: { // predicate
					XPathExpr.XPathExprPredicate pred = (XPathExpr.XPathExprPredicate) expr;
					// The condition returned for the predicate's base receives the predicate's own
					// conditions. This relies on the base returning a group, as
					// CsAssetQueryGenerator.buildQuery does.
					XMLAssetQuery.Condition groupCondition = createConditions(condition, context, pred.getArg1());
					createConditions(groupCondition, context, pred.getArg2());
					return groupCondition;
				}

				case 10: { // general comparison
					XPathExpr.XPathExprGeneralComp comp = (XPathExpr.XPathExprGeneralComp) expr;
					return conditionNodeTest(condition, context, comp.getToken(), expr.getArg1(), expr.getArg2());
				}

				case 19: { // node test
					XPathExpr.XPathExprNodeTest nodeTest = (XPathExpr.XPathExprNodeTest) expr;
					// A bare node test checks for presence, for example @title becomes (title,
					// NOTNULL, null). The axis is not checked here.
					return condition.addCondition(nodeTest.getTokenValue().value, "NOTNULL", null);
				}

				case 41: { // query generator
					if (expr instanceof CsQueryGenerator)
						return ((CsQueryGenerator) expr).buildQuery(condition, context);
					break;
				}

				case 30: {
					if (expr instanceof XPathExpr.XPathExprParenthesized)
						return createConditions(condition, context, expr.getArg1());
					break;
				}
			}
			throw new XPathException("not supported in query:\n" + expr);
		}
		return null;
	}

	private static XMLAssetQuery.Condition conditionNodeTest(XMLAssetQuery.Condition parentCondition,
			XPathContext context, XPathLexer.Token token, XPathExpr arg1, XPathExpr arg2) {
		if (arg1.getExprType() != XPathExpr.NODE_TEST) {
			throw new XPathException("node test expected, got: " + arg1);
		}
		XPathExpr.XPathExprNodeTest nodeTest = (XPathExpr.XPathExprNodeTest) arg1;
		if (nodeTest.getAxis() != XPathAxis.Axis.ATTRIBUTE) {
			throw new XPathException("attribute axis expected, got: " + nodeTest.getAxis());
		}
		Object evalArg2 = arg2.eval(context);
		evalArg2 = XPathFunct.assureAnyTypeArgument(context, evalArg2);
		String op;
		switch (token) {
			case GC_EQUAL:
			case VC_EQUAL:
				op = "=";
				break;
			case GC_NOT_EQUAL:
			case VC_NOT_EQUAL:
				op = "!=";
				break;
			case GC_LESS_THAN:
			case VC_LESS_THAN:
				op = "<";
				break;
			case GC_LESS_OR_EQUAL:
			case VC_LESS_OR_EQUAL:
				op = "<=";
				break;
			case GC_GREATER_THAN:
			case VC_GREATER_THAN:
				op = ">";
				break;
			case GC_GREATER_OR_EQUAL:
			case VC_GREATER_OR_EQUAL:
				op = ">=";
				break;
			case LIKE:
				op = "LIKE";
				break;
			default:
				throw new IllegalArgumentException("internal error, illegal token: " + token);
		}
		return parentCondition.addCondition(nodeTest.getTokenValue().value, op, evalArg2);
	}

	/**
	 * Resolves an asset id from an Asset, an asset element, a Long, a numeric String or a Node. A
	 * non-numeric String throws NumberFormatException. An asset Node recurses on its id attribute
	 * node, and any other Node recurses on its value. Anything else, an Integer for example, gives
	 * null.
	 */
	private static Long getId(Object o) {
		if (o instanceof Asset) {
			return ((Asset) o).getId();
		}
		else if (o instanceof AXml && ((AXml) o).getNodeName().equals("asset")) {
			return ((AXml) o).getAttrLong("id");
		}
		else if (o instanceof Long) {
			return (Long) o;
		}
		else if (o instanceof String) {
			return Long.valueOf((String) o);
		}
		else if (o instanceof Node) {
			Node node = (Node) o;
			if ("asset".equals(node.getNodeName())) {
				return getId(node.getAttrNode("id"));
			}
			else {
				return getId(node.getNodeValueObject());
			}
		}
		else {
			return null;
		}
	}
}
