package com.evtator.client.support.vfs;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.data.CachedTable;
import com.evtator.model.corpus.impl.StorageKeydef;
import com.evtator.support.util.urlsyntaxcheck.UrlSyntaxMatcher;
import com.evtator.support.util.urlsyntaxcheck.UrlSyntaxNode;
import com.evtator.support.util.urlsyntaxcheck.UrlSyntaxValidator;
import com.evtator.vfs.AbstractCsVfsNode;
import com.evtator.vfs.CsVfsException;

import java.util.LinkedList;
import java.util.regex.Pattern;

/**
 *	This class is for internal use only!<BR>
 *	Single class for matching path's respectively <BR>
 *	file's in evtator VFS agains UrlSyntax.xml<BR>
 *	<BR>
 *	Path's with file's at the end may be validated: <BR>
 *	<code>getInstance().validate("/service/assets/...", "testdata.file");</code><BR>
 *
 */
public class CsVfsSyntaxValdiator {

	/**
	 * Return types of {@code validate} methods;
	 * Representating the {@link AbstractCsVfsNode.NodeType} and the path of {@link UrlSyntaxNode}
	 *
	 *
	 */
	public class ValidationResult {
		/**
		 * Both fields are set once in a constructor; path() hands out the internal list itself.
		 */
		private AbstractCsVfsNode.NodeType type;
		private LinkedList<UrlSyntaxNode> path;

		/** Create a result representing a syntax node a parent and its last child */
		private ValidationResult(AbstractCsVfsNode.NodeType type, UrlSyntaxNode parent, UrlSyntaxNode lastNode) {
			this.type = type;
			this.path = new LinkedList<UrlSyntaxNode>();
			// Without a matcher the path has just two entries: the parent syntax node and the
			// matched child.
			path.add(parent);
			path.add(lastNode);
		}

		/** Create a new result from a matched path */
		private ValidationResult(AbstractCsVfsNode.NodeType type, UrlSyntaxMatcher matcher, UrlSyntaxNode lastNode) {
			this.type = type;
			// With a matcher the path is every matched syntax node followed by lastNode; a null
			// matcher gives just [lastNode].
			this.path = matcher == null ? new LinkedList<UrlSyntaxNode>() : new LinkedList<UrlSyntaxNode>(matcher.getSyntaxNodes());
			path.add(lastNode);

		}
		/**
		 * @return immutable object representing the {@link AbstractCsVfsNode.NodeType}
		 */
		public AbstractCsVfsNode.NodeType nodeType() {
			return this.type;
		}

		/**
		 *  @return a list of ordered {@link UrlSyntaxNode}, representating a path
		 */
		public LinkedList<UrlSyntaxNode> path() {
			return this.path;
		}
	}

	private static volatile CsVfsSyntaxValdiator instance;
	private volatile Pattern excludePattern;

	private CsVfsSyntaxValdiator() { }

	/**
	 * @return Singelton instance
	 */
	public static CsVfsSyntaxValdiator getInstance() {
		// Lazy creation without a lock; two threads may each build an instance, and the last one
		// written wins.
		if (instance == null) {
			instance = new CsVfsSyntaxValdiator();
		}
		return instance;
	}

	/**
	 * Sets the file filter for the VFS
	 * @param exclude a regular expression defining the file filter
	 */
	public void setExcludePattern(String exclude) {
		// A null pattern turns exclusion off; an invalid regex throws PatternSyntaxException and
		// leaves the previous pattern in place.
		excludePattern = exclude != null ? Pattern.compile(exclude) : null;
	}

	/**
	 * Compares if the given String matches the filter expression
	 * @param pathOrFilename relative or absolute file path
	 * @return {@code true} if the given string matches the filter expression, otherwise {@code false} (also if no filter is set or the String is {@code null})
	 */
	public boolean machtesExcludePattern(String pathOrFilename) {
		// matches() needs the whole string to match, not just a substring.
		return excludePattern != null && pathOrFilename != null && excludePattern.matcher(pathOrFilename).matches();
	}

	/**
	 * <em>this method is for internal use only!</em><BR>
	 * Validates if {@code pathOrFile} if possible at the end of {@code parent}
	 * @param parent parent of the validation
	 * @param pathOrFile file or path at the end of {@code parent}
	 * @return a {@link ValidationResult} with the matching node type {@code CsVfsDirectory} or {@code CsVfsRegFile} and matching {@link UrlSyntaxNode} path
	 * @throws CsVfsException with {@code NoSuchFileOrDirectory} if no validation of {@link UrlSyntaxNode} is possible
	 */
	public ValidationResult validate(CsVfsNodeImpl parent, String pathOrFile) throws CsVfsException {

		UrlSyntaxNode parentSyntax = parent.getSyntax();

		if (parentSyntax == null) {
			throw new CsVfsException(CsVfsException.ErrorCode.NoSuchFileOrDirectory);
		}

		// Excluded names are reported as nonexistent, the same as names the syntax cannot match.
		if (machtesExcludePattern(pathOrFile)) {
			throw new CsVfsException(CsVfsException.ErrorCode.NoSuchFileOrDirectory);
		}

		return getValidationResult(parentSyntax, pathOrFile, null);
	}

	/**
	 * <em>this method is for internal use only!</em><BR>
	 * Example: validate("/service/assets/.../name/%2f/transform/param1/value1", 'fileName');
	 * @param pathPrefix path matching the syntax
	 * @param pathOrFile file or path at the end of {@code pathPrefix}
	 * @return a {@link ValidationResult} with the matching node type {@code CsVfsDirectory} or {@code CsVfsRegFile} and matching {@link UrlSyntaxNode} path
	 * @throws CsVfsException with {@code NoSuchFileOrDirectory} if no validation of {@link UrlSyntaxNode} is possible
	 */
	public ValidationResult validate(String pathPrefix, String pathOrFile) throws CsVfsException {

		UrlSyntaxNode syntaxNode = null;

		if (machtesExcludePattern(pathOrFile)) {
			throw new CsVfsException(CsVfsException.ErrorCode.NoSuchFileOrDirectory);
		}

		// Validate the path
		if (!pathPrefix.startsWith("/")) {
			// ensure there is a leading / for matching syntax
			pathPrefix = "/" + pathPrefix;
		}

		UrlSyntaxMatcher matcher = UrlSyntaxValidator.matcher(pathPrefix);
		if (matcher != null && matcher.matches()) {
			// The deepest matched node is the parent that pathOrFile is checked against.
			syntaxNode = matcher.getSyntaxNodes().getLast();
			return getValidationResult(syntaxNode, pathOrFile, matcher);
		}

		throw new CsVfsException(CsVfsException.ErrorCode.NoSuchFileOrDirectory);
	}

	/* validation of pathOrFile */
	private ValidationResult getValidationResult(UrlSyntaxNode syntaxNode, String pathOrFile, UrlSyntaxMatcher matcher) throws CsVfsException {

		UrlSyntaxNode childNode = syntaxNode.getMatchingChildNode(pathOrFile);

		// Below a "storage" node, the name must be an enabled storage_keydef key; unknown or
		// disabled keys are rejected before any directory or file check.
		if (syntaxNode.getPattern().equalsIgnoreCase("storage")) {
			final ApplicationSession appSession = ApplicationSession.getSession();
			final CachedTable<StorageKeydef> table = (CachedTable<StorageKeydef>) appSession.getCachedTables().getTable("storage_keydef");
			final StorageKeydef storageKeydef = table.getEntry(StorageKeydef.newPk(pathOrFile));
			if (storageKeydef == null || !storageKeydef.isEnabled()) {
				throw new CsVfsException(CsVfsException.ErrorCode.NoSuchFileOrDirectory);
			}
		}

		final boolean syntaxNodeIsAProducer = syntaxNode.isProducer(UrlSyntaxNode.HttpRequestType.GET);

		// validate directory
		if (childNode != null) {
			boolean isDirectory = false;
			// A node that produces no GET result can only hold directories, so any matching child
			// is a directory.
			if (!syntaxNodeIsAProducer){
				isDirectory = true;
			}
			else {
				String pattern = childNode.getPattern();
				// remove the lookahead_negative wildcard on key-values (kv)
				pattern = pattern.replaceAll("\\(\\?!.*?\\)", "");
				// remove groups
				pattern = pattern.replaceAll("[\\(\\)]", "");
				isDirectory = !pattern.equals(".*") && !pattern.equals(".+");
			}
			if (isDirectory) {
				if (matcher != null) {
					return new ValidationResult(AbstractCsVfsNode.NodeType.CsVfsDirectory, matcher, childNode);
				} else {
					return new ValidationResult(AbstractCsVfsNode.NodeType.CsVfsDirectory, syntaxNode, childNode);
				}
			}
		}

		// validate files
		if (syntaxNodeIsAProducer) {
			int extPos;
			String[] producedTypes = syntaxNode.getProducedResult(UrlSyntaxNode.HttpRequestType.GET);
			//Mime-Type
			extPos = pathOrFile.lastIndexOf('.');
			// A dot at position 0 or no dot at all gives an empty extension, so ".hidden" has none
			// and only a "java." result type can match it.
			String fileExt = (extPos <= 0)? "" :pathOrFile.substring(extPos +1);
			boolean success = false;
			for (String mimetype : producedTypes) {
				// Java object results accept any name; the three XML/PNG pairs are checked
				// directly, so they do not need the MIME table.
				if (	mimetype.startsWith("java.") ||
						(mimetype.equalsIgnoreCase("application/xml") && fileExt.equalsIgnoreCase("xml")) ||
						(mimetype.equalsIgnoreCase("image/png") && fileExt.equalsIgnoreCase("png")) ||
						(mimetype.equalsIgnoreCase("text/xml") && fileExt.equalsIgnoreCase("xml"))) {
					success = true;
				} else {
					try {
						ApplicationSession appSession = ApplicationSession.getSession();
						for (String fileExtension : appSession.getCachedTables().getMimetypeUtil().getExtensionsOfMimetype(mimetype)) {
							if (fileExtension.equalsIgnoreCase(fileExt)){
								success = true;
								break;
							}
						}
					} catch (NullPointerException npe) {
						// unknown mimetype: no extensions to compare
					}
				}
				if (success) {
					break;
				}
			}
			// childNode may be null here; the result then ends with a null entry.
			if (success) {
				if (matcher != null) {
					return new ValidationResult(AbstractCsVfsNode.NodeType.CsVfsRegFile, matcher, childNode);
				} else {
					return new ValidationResult(AbstractCsVfsNode.NodeType.CsVfsRegFile, syntaxNode, childNode);
				}
			}
		}

		// neither a file nor a directory
		throw new CsVfsException(CsVfsException.ErrorCode.NoSuchFileOrDirectory);

	}

	/**
	 * For test
	 * @param args
	 */
	public static void main(String[] args) {
		CsVfsSyntaxValdiator validator = CsVfsSyntaxValdiator.getInstance();
		// Sample input only; needs a session and loaded syntax to give a real answer.
		String testDir = "/service/assets/asset/id/1234/transform;abcdef;ghi/param/value";
		String testObj = "test.file";
		try {
			ValidationResult result = validator.validate(testDir, testObj);
			if (result.nodeType() == AbstractCsVfsNode.NodeType.CsVfsDirectory) {
				System.out.println(testDir + "/" + testObj  + " is a directory");
			} else if (result.nodeType() == AbstractCsVfsNode.NodeType.CsVfsRegFile) {
				System.out.println(testDir + "/" + testObj  + " is a file");
			}
		} catch (CsVfsException e) {
			System.out.println(testDir + "/" + testObj  + " is invalid");
		}
	}
}
