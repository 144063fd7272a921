/*
 * Turns string keys into providers that fill a CellData (text, icon key, text colour) for one
 * asset tree node, each reading a different part of the node or its asset. On construction the
 * factory builds a fixed set of built-in providers and registers each under its own key, most of
 * them under two alias keys. It then lets caller-supplied providers overwrite entries with the
 * same key, and keeps formula prototypes in a separate map. The lookup methods return a registered
 * instance when one matches; otherwise they build a fresh source, date, colour, formula, icon or
 * expression provider. All formula and expression providers share the factory's single
 * ExprEvaluator: each evaluation binds node context into it, evaluates, and clears it in a finally
 * block, so evaluations must not interleave.
 */
package com.evtator.client.support.assetquery;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.WorkflowState;
import com.evtator.model.corpus.impl.WorkflowStep;
import com.evtator.support.expr.Expr;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.util.DateFormatUtil;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.util.dialogdef.ItemDef;
import com.evtator.support.xml.AXml;

import java.awt.Color;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Factory used to create instances of {@link NamedLabelContentProvider}
 */
public class LabelContentProviderFactory
{
	/**
	 * Evaluation failures are logged twice: the full exception at FINE and a one-line message
	 * naming the key or formula at WARNING.
	 */
	private static final Logger logger = Logger.getLogger(LabelContentProviderFactory.class.getName());

	/**
	 * Writes the node's collection sorting value as plain text, converted with String.valueOf.
	 */
	private static final class CollectionSortingCP extends AssetLabelContentProvider
	{
		private CollectionSortingCP(String key, ApplicationSession appSession)
		{
			super(key, appSession);
		}

		@Override
		public void config(CellData cellData, AssetTreeNode node, ItemDef itemDef)
		{
			cellData.setText(String.valueOf(node.getCollectionSorting()));
		}
	};

	private static final class TextPreviewCP extends AssetLabelContentProvider
	{
		private TextPreviewCP(String key, ApplicationSession appSession)
		{
			super(key, appSession);
		}

		@Override
		public void config(CellData cellData, AssetTreeNode node, ItemDef itemDef)
		{
			cellData.setText(node.getTextPreview());
		}
	};

	/**
	 * Shows the "cancelled-flag" icon when the asset is itself a cancellation, or when it counts
	 * as cancelled relative to its parent's asset through a TARGET relation; otherwise the cell
	 * stays empty.
	 */
	private static final class CancellationCP extends AssetLabelContentProvider
	{
		private CancellationCP(String key, ApplicationSession appSession)
		{
			super(key, appSession);
		}

		@Override
		public void config(CellData cellData, AssetTreeNode node, ItemDef itemDef)
		{
			Asset asset = node.getAssetRef().getAsset();
			String icnKey = "cancelled-flag";
			boolean isCanceled = asset.isCancellation();
			if (!isCanceled)
			{
				// The parent check runs only when the asset is not already a cancellation and the
				// parent node carries an asset ref; a top-level node can only be flagged by its
				// own cancellation state.
				AssetTreeNode parent = node.getParent();
				if (parent != null && parent.getAssetRef() != null
					&& AssetUtil.isCancelled(asset, parent.getAssetRef().getAsset(), AssetTyping.AssetRelType.TARGET))
				{
					isCanceled = true;
				}
			}
			if (isCanceled)
			{
				cellData.setIconKey(icnKey);
			}
		}
	};

	private static final class WorkflowStepCP extends AssetLabelContentProvider
	{
		private WorkflowStepCP(String key, ApplicationSession appSession)
		{
			super(key, appSession);
		}

		@Override
		public void config(CellData cellData, AssetTreeNode node, ItemDef itemDef)
		{
			// Offline sessions get an empty cell, because the step lookup below needs the
			// session's cached tables.
			if (!appSession.isOnline())
			{
				return;
			}
			final Asset asset = node.getAssetRef().getAsset();
			final int wfStep = asset.getWfStep();
			// A step of -1 means the asset has no workflow step. Otherwise the step is looked up
			// by workflow id plus step number, through the static session rather than the
			// provider's appSession field.
			if (wfStep != -1)
			{
				final WorkflowStep step = ApplicationSession.getSession().getCachedTables()
						.getEntry(WorkflowStep.newPk(asset.getWfId(), wfStep));
				if (step != null)
				{
					// Shows the step's colour swatch and its name together; an unknown step leaves
					// the cell empty.
					cellData.setIconKey(getColorIconKey(step.getAWTColor()));
					cellData.setText(step.getName());
				}
			}
		}
	};

	private static final class AssetColorCP extends AssetLabelContentProvider
	{
		private AssetColorCP(String key, ApplicationSession appSession)
		{
			super(key, appSession);
		}

		@Override
		public void config(CellData cellData, AssetTreeNode node, ItemDef itemDef)
		{
			final Asset asset = node.getAssetRef().getAsset();
			// A stored colour of -1 means "no colour": the icon key then becomes null through
			// getColorIconKey. The text is always cleared, so only the swatch is shown.
			final int rgb = asset.getColor();
			Color color = (rgb != -1) ? new Color(rgb) : null;
			cellData.setText(null);
			cellData.setIconKey(getColorIconKey(color));
		}
	};

	/**
	 * Flags an asset that carries messages, choosing the icon from the most severe message level:
	 * SEVERE or above gives the error icon, WARNING or above the warning icon, and anything lower
	 * the plain message icon. For example, messages at 900 and 800 give a worst level of 900,
	 * which is WARNING, so "warning-flag" is used.
	 */
	private static final class HasMessage extends AssetLabelContentProvider
	{
		private HasMessage(String key, ApplicationSession appSession)
		{
			super(key, appSession);
		}

		@Override
		public void config(CellData cellData, AssetTreeNode node, ItemDef itemDef)
		{
			if (!appSession.isOnline())
			{
				return;
			}
			final Level worstMessageLevel = getWorstMessageLevel(node.getAssetRef().getAsset());
			if (worstMessageLevel != null)
			{
				String key;
				if (worstMessageLevel.intValue() >= Level.SEVERE.intValue())
				{
					key = "error-message-flag";
				}
				else if (worstMessageLevel.intValue() >= Level.WARNING.intValue())
				{
					key = "warning-flag";
				}
				else
				{
					key = "message-flag";
				}
				cellData.setIconKey(key);
			}
		}

		private static Level getWorstMessageLevel(Asset asset)
		{
			int worstLevelInt = -1;
			for (AXml msgXml = asset.xml().find("message"); msgXml != null; msgXml = msgXml
					.findNext("message"))
			{
				int levelInt = msgXml.getInt("@message_level", Level.INFO.intValue());
				worstLevelInt = Math.max(worstLevelInt, levelInt);
			}
			if (worstLevelInt == -1)
			{
				return null;
			}
			return Level.parse("" + worstLevelInt);
		}
	};

	private static final class CountPlacementsCP extends AssetLabelContentProvider
	{
		private CountPlacementsCP(String key, ApplicationSession appSession)
		{
			super(key, appSession);
		}

		@Override
		public void config(CellData cellData, AssetTreeNode node, ItemDef itemDef)
		{
			int count = node.getPlacementCount();
			// A negative placement count is shown as empty text rather than as a number.
			if (count < 0)
			{
				cellData.setText("");
			}
			else
			{
				cellData.setText(Integer.toString(count));
			}
		};
	}

	private static final class CheckedoutCP extends AssetLabelContentProvider
	{
		private CheckedoutCP(String key, ApplicationSession appSession)
		{
			super(key, appSession);
		}

		@Override
		public void config(CellData cellData, AssetTreeNode node, ItemDef itemDef)
		{
			Asset asset = node.getAssetRef().getAsset();
			AssetBase.AssetState state = asset.getState();
			// AVAILABLE assets, and any state other than the two checked-out states, leave the
			// cell empty.
			if (state == AssetBase.AssetState.AVAILABLE)
			{
				return;
			}
			if ((state == AssetBase.AssetState.CHECKED_OUT)
				|| (state == AssetBase.AssetState.CHECKED_OUT_VERSION))
			{
				int checkedOutBy = asset.getCheckedOutBy();
				// The user comparison goes through the node's query-model session rather than the
				// provider's own appSession. The icon distinguishes a checkout by the current user
				// from a checkout by anyone else.
				ApplicationSession appSession = node.getAssetQueryModel().getAppSession();
				if (checkedOutBy == appSession.getRMIConnection().getUserID())
				{
					cellData.setIconKey("open-self");
				}
				else
				{
					cellData.setIconKey("open-other");
				}
			}
		}
	}

	private static final class HasParentCP extends AssetLabelContentProvider
	{
		private HasParentCP(String key, ApplicationSession appSession)
		{
			super(key, appSession);
		}

		@Override
		public void config(CellData cellData, AssetTreeNode node, ItemDef itemDef)
		{
			if (node.getHasParentRel())
			{
				cellData.setIconKey("has-parent");
			}
		}
	};

	/**
	 * Only one template icon is ever shown. The checks run in priority order copy, then
	 * input-form, then output-translation, so a node with several template relations shows the
	 * copy icon.
	 */
	private static final class RelIstemplateCP extends AssetLabelContentProvider
	{
		private RelIstemplateCP(String key, ApplicationSession appSession)
		{
			super(key, appSession);
		}

		@Override
		public void config(CellData cellData, AssetTreeNode node, ItemDef itemDef)
		{
			if (node.getHasCopyTemplateParentRel())
			{
				cellData.setIconKey("assetrel-copy-template");
			}
			else if (node.getHasInputFormularTemplateParentRel())
			{
				cellData.setIconKey("assetrel-input-template");
			}
			else if (node.getHasOutputTranslationTemplateParentRel())
			{
				cellData.setIconKey("assetrel-output-template");
			}
		}
	};

	private static final class RelIsvariantCP extends AssetLabelContentProvider
	{
		private RelIsvariantCP(String key, ApplicationSession appSession)
		{
			super(key, appSession);
		}

		@Override
		public void config(CellData cellData, AssetTreeNode node, ItemDef itemDef)
		{
			if (node.getHasVariantParentRel())
			{
				// The icon key is built from the relation type's database value, so it follows
				// whatever getDBValue returns for VARIANT; the target, actual and user providers
				// below use the same pattern.
				cellData.setIconKey("assetrel-" + AssetTyping.AssetRelType.VARIANT.getDBValue());
			}
		}
	};

	private static final class RelIstargetCP extends AssetLabelContentProvider
	{
		private RelIstargetCP(String key, ApplicationSession appSession)
		{
			super(key, appSession);
		}

		@Override
		public void config(CellData cellData, AssetTreeNode node, ItemDef itemDef)
		{
			if (node.getHasTargetParentRel())
			{
				cellData.setIconKey("assetrel-" + AssetTyping.AssetRelType.TARGET.getDBValue());
			}
		}
	};

	private static final class RelIsactual extends AssetLabelContentProvider
	{
		private RelIsactual(String key, ApplicationSession appSession)
		{
			super(key, appSession);
		}

		@Override
		public void config(CellData cellData, AssetTreeNode node, ItemDef itemDef)
		{
			if (node.getHasActualParentRel())
			{
				cellData.setIconKey("assetrel-" + AssetTyping.AssetRelType.ACTUAL.getDBValue());
			}
		}
	};

	private static final class RelIsuserCP extends AssetLabelContentProvider
	{
		private RelIsuserCP(String key, ApplicationSession appSession)
		{
			super(key, appSession);
		}

		@Override
		public void config(CellData cellData, AssetTreeNode node, ItemDef itemDef)
		{
			if (node.getHasUserParentRel())
			{
				cellData.setIconKey("assetrel-" + AssetTyping.AssetRelType.USER.getDBValue());
			}
		}
	};

	/**
	 * Deletion state takes precedence over storage state: a marked or proposed deletion hides
	 * every archive or file icon.
	 */
	private static final class MasterfileCP extends AssetLabelContentProvider
	{
		private MasterfileCP(String key, ApplicationSession appSession)
		{
			super(key, appSession);
		}

		@Override
		public void config(CellData cellData, AssetTreeNode node, ItemDef itemDef)
		{
			Asset asset = node.getAssetRef().getAsset();
			AssetBase.AssetDeletionState deletion = asset.getDeletion();
			AssetBase.AssetStorageState storageState = asset.getStorageState();
			if (deletion == AssetBase.AssetDeletionState.MARKED)
			{
				cellData.setIconKey("marked-deletion-flag");
			}
			else if (deletion == AssetBase.AssetDeletionState.PROPOSED)
			{
				cellData.setIconKey("proposed-deletion-flag");
			}
			else if (storageState == AssetBase.AssetStorageState.ONLINE)
			{
				// An ONLINE asset shows the file icon only when the node reports a master file;
				// without one, the cell stays empty.
				if (node.getHasMasterFile())
				{
					cellData.setIconKey("file-flag");
				}
			}
			else if (storageState == AssetBase.AssetStorageState.OFFLINE)
			{
				cellData.setIconKey("archived-flag");
			}
			else if (storageState == AssetBase.AssetStorageState.PROPOSED_ARCHIVING)
			{
				cellData.setIconKey("proposed-archive-flag");
			}
			else if (storageState == AssetBase.AssetStorageState.MARKED_ARCHIVING)
			{
				cellData.setIconKey("marked-archive-flag");
			}
			else if (storageState == AssetBase.AssetStorageState.ARCHIVING)
			{
				cellData.setIconKey("progress-archive-flag");
			}
			else if (storageState == AssetBase.AssetStorageState.PROPOSED_REARCHIVING)
			{
				cellData.setIconKey("proposed-dearchive-flag");
			}
			else if (storageState == AssetBase.AssetStorageState.MARKED_REARCHIVING)
			{
				cellData.setIconKey("marked-dearchive-flag");
			}
			else if (storageState == AssetBase.AssetStorageState.REARCHIVING)
			{
				cellData.setIconKey("progress-dearchive-flag");
			}
		}
	};

	private static final class MustUpdateChildCP extends AssetLabelContentProvider
	{
		private MustUpdateChildCP(String key, ApplicationSession appSession)
		{
			super(key, appSession);
		}

		@Override
		public void config(CellData cellData, AssetTreeNode node, ItemDef itemDef)
		{
			boolean updateFlagParent = node.getHasUpdateContentParent();
			boolean updateFlagSelf = node.getHasUpdateContentSelf();
			// Combines the node's own and its parent's content-update flags into a single icon:
			// both set gives "all", otherwise whichever one is set.
			if (updateFlagSelf && updateFlagParent)
			{
				cellData.setIconKey("update-placement-all");
			}
			else if (updateFlagSelf)
			{
				cellData.setIconKey("update-placement-self");
			}
			else if (updateFlagParent)
			{
				cellData.setIconKey("update-placement-parent");
			}
		}

	};

	private static final class MustUpdateParentCP extends AssetLabelContentProvider
	{
		private MustUpdateParentCP(String key, ApplicationSession appSession)
		{
			super(key, appSession);
		}

		@Override
		public void config(CellData cellData, AssetTreeNode node, ItemDef itemDef)
		{
			// The self and child geometry flags count only if the asset's application can handle
			// geometry updates; the parent flag always counts.
			AssetApplication assetApplication = AssetApplicationManager.getInstance().getAssetApplication(node.getAssetRef());
			boolean canHandleGeometryUpdate = assetApplication.canHandleGeometryUpdate();

			boolean updateGeoFlagParent = node.getHasUpdateGeometryParent();
			boolean updateGeoFlagSelf = node.getHasUpdateGeometrySelf() && canHandleGeometryUpdate;
			boolean updateGeoFlagChild = node.getHasUpdateGeometryChild() && canHandleGeometryUpdate;

			String iconKey = null;

			// The seven non-empty flag combinations each map to one icon, with the three-flag case
			// tested first. Example: parent and self set, but the application cannot handle
			// geometry updates, so self drops out and the icon is "update-planning-parent".
			if (updateGeoFlagSelf && updateGeoFlagParent && updateGeoFlagChild)
			{
				iconKey = "update-planning-all";
			}
			else if (updateGeoFlagParent && updateGeoFlagSelf)
			{
				iconKey = "update-planning-parent-self";
			}
			else if (updateGeoFlagParent && updateGeoFlagChild)
			{
				iconKey = "update-planning-parent-child";
			}
			else if (updateGeoFlagSelf && updateGeoFlagChild)
			{
				iconKey = "update-planning-self-child";
			}
			else if (updateGeoFlagParent)
			{
				iconKey = "update-planning-parent";
			}
			else if (updateGeoFlagSelf)
			{
				iconKey = "update-planning-self";
			}
			else if (updateGeoFlagChild)
			{
				iconKey = "update-planning-child";
			}
			if (iconKey != null)
			{
				cellData.setIconKey(iconKey);
			}
		}
	};

	/**
	 * A non-static inner class, because formula evaluation needs the factory's shared evaluator.
	 * It renders a formula result as a value-bar icon instead of text.
	 */
	private final class ValueBarCP extends FormulaLabelContentProvider
	{
		public ValueBarCP(String key, ApplicationSession appSession)
		{
			super(key, appSession);
		}

		/**
		 * The registered "value-bar" prototype is built with the key-only constructor, so its expr
		 * is null. It is only meant to be copied through createInstance, which supplies the real
		 * formula.
		 */
		public ValueBarCP(String formulaStr, Expr expr, ApplicationSession appSession)
		{
			super(formulaStr, expr, appSession);
		}

		@Override
		public ValueBarCP createInstance(String formulaStr, Expr expr)
		{
			return new ValueBarCP(formulaStr, expr, appSession);
		}

		@Override
		public void config(CellData cellData, AssetTreeNode node, ItemDef itemDef)
		{
			Object result = evaluateFormula(node);
			// The result is converted to an int with 0 as the fallback. Only positive values
			// produce an icon, and the number is embedded in the key: a result of 75 gives
			// "value-bar:75", while 0 or less leaves the cell empty.
			int val = TypeConversion.toInteger(result, 0);
			if (val > 0)
			{
				cellData.setIconKey("value-bar:" + val);
			}
		}
	};

	private static final class WfStateColorCP extends AssetLabelContentProvider
	{
		private WfStateColorCP(String key, ApplicationSession appSession)
		{
			super(key, appSession);
		}

		@Override
		public void config(CellData cellData, AssetTreeNode node, ItemDef itemDef)
		{
			if (!appSession.isOnline())
			{
				return;
			}
			final Asset asset = node.getAssetRef().getAsset();
			final int wfStepId = asset.getWfStep();
			// Resolves the colour in two hops: the workflow step from the asset's workflow id and
			// step, then that step's workflow state. A -1 id or a missing cache entry at either
			// hop leaves the cell empty.
			if (wfStepId != -1)
			{
				final WorkflowStep wfStep = ApplicationSession.getSession().getCachedTables()
						.getEntry(WorkflowStep.newPk(asset.getWfId(), wfStepId));
				if (wfStep != null)
				{
					final int wfStateId = wfStep.getWfStateId();
					if (wfStateId != -1)
					{
						final WorkflowState wfState = ApplicationSession.getSession()
								.getCachedTables().getEntry(WorkflowState.newPk(wfStateId));
						if (wfState != null)
						{
							cellData.setIconKey(getColorIconKey(wfState.getAWTColor()));
						}
					}
				}
			}
		}
	};

	private static final class WfWorstStateColorCP extends AssetLabelContentProvider
	{
		private WfWorstStateColorCP(String key, ApplicationSession appSession)
		{
			super(key, appSession);
		}

		@Override
		public void config(CellData cellData, AssetTreeNode node, ItemDef itemDef)
		{
			if (!appSession.isOnline())
			{
				return;
			}
			final Asset asset = node.getAssetRef().getAsset();
			// The asset stores its worst workflow state id directly, so a single cache lookup,
			// through this provider's appSession, is enough; -1 means none.
			final int worstStateId = asset.getWfWorstStateId();
			if (worstStateId != -1)
			{
				final WorkflowState worstWfState = appSession.getCachedTables()
						.getEntry(WorkflowState.newPk(worstStateId));
				if (worstWfState != null)
				{
					cellData.setIconKey(getColorIconKey(worstWfState.getAWTColor()));
				}
			}
		}
	};

	/**
	 * The key returned here is the one the factory uses to register and look up the provider.
	 */
	public interface NamedLabelContentProvider extends LabelContentProvider
	{
		String getKey();
	}

	/**
	 * Must run after appSession is assigned, because every provider captures it at construction.
	 * Most providers appear twice, under a hyphenated key and an older compact alias; all keys are
	 * distinct, so none of them overwrites another in the store.
	 */
	private void createProviders()
	{
		providers = new AssetLabelContentProvider[] {
				new WfWorstStateColorCP("worst-workflow-state-color", appSession),
				new WfWorstStateColorCP("wf_worst_state_color", appSession),
				new WfStateColorCP("workflow-state-color", appSession),
				new WfStateColorCP("wf_state_color", appSession),
				new MustUpdateParentCP("is-update-geometry", appSession),
				new MustUpdateParentCP("mustupdate_parent", appSession),
				new MustUpdateChildCP("is-update-content", appSession),
				new MustUpdateChildCP("mustupdate_child", appSession),
				new MasterfileCP("masterfile", appSession), new RelIsuserCP("is-user-relation", appSession),
				new RelIsuserCP("rel_isuser", appSession), new RelIsactual("is-actual-relation", appSession),
				new RelIsactual("rel_isactual", appSession), new RelIstargetCP("is-target-relation", appSession),
				new RelIstargetCP("rel_istarget", appSession), new RelIsvariantCP("is-variant-relation", appSession),
				new RelIsvariantCP("rel_isvariant", appSession),
				new RelIstemplateCP("is-template-relation", appSession),
				new RelIstemplateCP("rel_istemplate", appSession), new HasParentCP("has-parent", appSession),
				new HasParentCP("hasparent", appSession), new CheckedoutCP("checkedout", appSession),
				new CountPlacementsCP("count-actual-placements", appSession),
				new CountPlacementsCP("countplacements", appSession), new WorkflowStepCP("source:@wf_step", appSession),
				new CancellationCP("cancellation", appSession), new TextPreviewCP("text-preview", appSession),
				new TextPreviewCP("textpreview", appSession), new CollectionSortingCP("sorting", appSession),
				new CollectionSortingCP("collectionsorting", appSession), new AssetColorCP("assetcolor", appSession),
				new HasMessage("message", appSession) };
		// The "source:@wf_step" key above lets getSourceLabelContentProvider("@wf_step") return
		// the workflow-step renderer instead of the raw attribute text. Formula prototypes are
		// kept apart because they are copied per formula rather than shared.
		formulaProviders = new FormulaLabelContentProvider[] { new ValueBarCP("value-bar", appSession) };
	}

	/**
	 * Create the instance. If additionalContentProviders is given it will be used as a source to overlay/overwrite the internal content providers.
	 */
	public static LabelContentProviderFactory getInstance(ApplicationSession appSession,
		ExprEvaluator exprEvaluator, Map<String, AssetLabelContentProvider> additionalContentProviders)
	{
		// Each call builds a new factory with its own provider instances, maps and evaluator
		// reference; nothing is cached between calls.
		return new LabelContentProviderFactory(appSession, exprEvaluator, additionalContentProviders);
	}

	private ApplicationSession appSession;
	/**
	 * This single evaluator is shared by every formula, expression and date provider the factory
	 * creates; each evaluation clears it when finished.
	 */
	private ExprEvaluator exprEvaluator;

	private AssetLabelContentProvider[] providers;
	private FormulaLabelContentProvider[] formulaProviders;

	/**
	 * Holds the built-in providers by key, overlaid by the caller's additional providers.
	 * Instances are shared by every lookup of the same key.
	 */
	private Map<String, AssetLabelContentProvider> store = new HashMap<String, AssetLabelContentProvider>();
	private Map<String, FormulaLabelContentProvider> formulaCPStore = new HashMap<String, FormulaLabelContentProvider>();

	private LabelContentProviderFactory(ApplicationSession appSession,
		ExprEvaluator exprEvaluator, Map<String, AssetLabelContentProvider> additionalContentProviders)
	{
		this.appSession = appSession;
		this.exprEvaluator = exprEvaluator;
		// Built-ins are stored before the additional providers, so a caller entry with the same
		// key replaces the built-in. Caller entries are stored under the map key, not their own
		// getKey value, so the two may differ.
		createProviders();
		for (int i = 0; i < providers.length; i++)
		{
			store.put(providers[i].getKey(), providers[i]);
		}
		if (additionalContentProviders != null && !additionalContentProviders.isEmpty())
		{
			for (Map.Entry<String, AssetLabelContentProvider> entry : additionalContentProviders.entrySet())
			{
				store.put(entry.getKey(), entry.getValue());
			}
		}
		for (int i = 0; i < formulaProviders.length; i++)
		{
			formulaCPStore.put(formulaProviders[i].getKey(), formulaProviders[i]);
		}
	}

	public AssetLabelContentProvider getLabelContentProvider(final String key)
	{
		// Returns the shared registered instance, or null for an unknown key.
		return store.get(key);
	}

	/**
	 * Returns the label content provider for the given source.
	 */
	public AssetLabelContentProvider getSourceLabelContentProvider(final String source)
	{
		// Registered source providers use the "source:" prefix, so "@wf_step" finds WorkflowStepCP
		// here. Any other source gets a new plain-text provider on every call; these are not added
		// to the store.
		AssetLabelContentProvider result = getLabelContentProvider("source:" + source);
		if (result == null)
		{
			result = new SourceLabelContentProvider(source, appSession);
		}
		return result;
	}

	/**
	 * Returns the color content provider for the given source or formula.
	 */
	public ColorLabelContentProvider getColorLabelContentProvider(String source, String formula, Expr expr)
	{
		// When both a formula and a source are given, the formula takes precedence and the source
		// is ignored.
		if (formula != null)
		{
			return new ColorLabelContentProvider(formula, expr, appSession);
		}

		return new ColorLabelContentProvider(source, appSession);
	}

	/**
	 * Returns the date content provider for the given formula or source.
	 */
	public AssetLabelContentProvider getDateSourceLabelContentProvider(final String formula, final Expr expr,
		final String source)
	{
		// A provider registered for the source wins even when a formula is supplied. Otherwise the
		// new provider's key is "formula:" plus the formula, or the bare source without the
		// "source:" prefix.
		AssetLabelContentProvider result = getLabelContentProvider("source:" + source);
		if (result == null)
		{
			String key = (formula != null ? "formula:" + formula : source);
			result = new DateSourceLabelContentProvider(key, formula, expr, source, appSession);
		}
		return result;
	}

	public AssetLabelContentProvider getFormulaLabelContentProvider(final String formula, final Expr expr,
		final String key)
	{
		// A key found among the formula prototypes (for example "value-bar") yields a copy of that
		// prototype bound to this formula. Any other key yields a plain text formula provider.
		// Either way the result is a new instance.
		FormulaLabelContentProvider provider = formulaCPStore.get(key);
		if (provider == null)
		{
			provider = new FormulaLabelContentProvider(formula, expr, appSession);
		}
		else
		{
			provider = provider.createInstance(formula, expr);
		}
		return provider;
	}

	public FormulaIconContentProvider getFormulaIconContentProvider(final String key, final String formula,
		final Expr expr)
	{
		return new FormulaIconContentProvider(key, formula, expr, appSession);
	}

	/**
	 * Returns a content provider which shows the result of the session expression with the given id.
	 */
	public AssetLabelContentProvider getExpressionContentProvider(final String exprId)
	{
		// The id is only stored as the provider's key; the session expression is looked up by that
		// key at every evaluation, so it can be defined after the provider is created.
		return new ExpressionLabelContentProvider(exprId, appSession);
	}

	private class ExpressionLabelContentProvider extends AssetLabelContentProvider
	{
		public ExpressionLabelContentProvider(final String key, final ApplicationSession appSession)
		{
			super(key, appSession);
		}

		@Override
		public void config(CellData cellData, AssetTreeNode node, ItemDef itemDef)
		{
			Object result = evaluateExpression(node);
			setExpressionResult(result, cellData, node, itemDef);
		}

		protected void setExpressionResult(Object result, final CellData cellData, AssetTreeNode node,
			final ItemDef itemDef)
		{
			String strResult = (result == null ? "" : result.toString());
			cellData.setText(strResult);
		}

		protected Object evaluateExpression(final AssetTreeNode node)
		{
			// An id with no session expression displays "?" without touching the evaluator.
			Expr expr = appSession.getExpression(getKey());
			if (expr == null)
			{
				return "?";
			}

			// The node's relevance is exposed to the expression as the "nodeinfo" element. It is
			// bound before the try block, but the finally clear removes it along with the rest of
			// the context.
			AXml nodeInfoXml = AXml.createElement("nodeinfo");
			nodeInfoXml.setAttr("relevance", node.getRelevance());
			exprEvaluator.putXml("nodeinfo", nodeInfoXml);
			Object result = null;
			try
			{
				setEvaluationContext(exprEvaluator, node);
				result = exprEvaluator.evalExpr(expr);
			}
			catch (Exception e)
			{
				logger.log(Level.FINE, "Evaluation error", e);
				logger.warning("Error when evaluating expr '" + getKey() + "': " + e);
				// A failing expression shows the literal text "evalerror" in the cell instead of
				// propagating the exception.
				result = "evalerror";
			}
			finally
			{
				// Clearing in finally, even after a failure, keeps the next provider using the
				// shared evaluator from seeing this node's bindings.
				exprEvaluator.clear();
			}
			return result;
		}
	}

	private class SourceLabelContentProvider extends AssetLabelContentProvider
	{
		private String source;

		public SourceLabelContentProvider(final String source, final ApplicationSession appSession)
		{
			// The "source:" prefix matches the key format used by the factory's source lookups.
			super("source:" + source, appSession);
			this.source = source;
		}

		@Override
		public void config(CellData cellData, AssetTreeNode node, ItemDef itemDef)
		{
			cellData.setText(getSourceText(appSession, source, node));
		}

		@Override
		public String toString()
		{
			return "SourceLabelContentProvider[source=" + source + "]";
		}
	}

	private class DateSourceLabelContentProvider extends AssetLabelContentProvider
	{
		private final String formula;
		private final Expr expr;
		private final String source;

		public DateSourceLabelContentProvider(final String key, final String formula, final Expr expr,
			final String source, final ApplicationSession appSession)
		{
			super(key, appSession);
			this.formula = formula;
			this.expr = expr;
			this.source = source;
		}

		@Override
		public void config(CellData cellData, AssetTreeNode node, ItemDef itemDef)
		{
			final Asset asset = node.getAssetRef().getAsset();
			// A missing or unparseable date leaves both the text and the text colour set to null.
			Date date = getDate(node, asset, itemDef);
			String text = null;
			Color textColor = null;
			if (date != null)
			{
				// The item's date mode defaults to "date". "offset" formats relative to now; any
				// other mode uses the item's date and time formats, defaulting to "relative-short"
				// and "short".
				String mode = itemDef.mode.getValue("date");
				if (mode.equals("offset"))
				{
					text = DateFormatUtil.formatOffset(date, appSession.getLocale());
				}
				else
				{
					String dateFormat = itemDef.dateFormat.getValue("relative-short");
					String timeFormat = itemDef.timeFormat.getValue("short");
					text = DateFormatUtil.format(date, dateFormat, timeFormat, appSession.getLocale());
				}
				Calendar cal = GregorianCalendar.getInstance();
				cal.setTime(date);
				// Dates earlier than the current moment use the item's negative colour, falling
				// back to null, the default colour.
				if (cal.before(Calendar.getInstance()))
				{
					textColor = itemDef.negativeColor.getValue(textColor);
				}
			}
			cellData.setText(text);
			cellData.setTextColor(textColor);
		}

		private Date getDate(final AssetTreeNode node, final Asset asset, final ItemDef itemDef)
		{
			Date date = null;
			// The formula path binds the node context but not "nodeinfo", unlike the plain formula
			// providers.
			if (formula != null)
			{
				try
				{
					setEvaluationContext(exprEvaluator, node);
					Object value = exprEvaluator.evalExpr(expr);
					if (value != null)
					{
						date = TypeConversion.toDate(value);
					}
				}
				catch (Exception e)
				{
					logger.log(Level.FINE, "Evaluation error", e);
					logger.warning("Error when evaluating formula '" + formula + "': " + e);
					// On an evaluation error the date is still null, so the cell ends up empty;
					// the finally block still clears the evaluator before this return completes.
					return date;
				}
				finally
				{
					exprEvaluator.clear();
				}
			}
			else
			{
				// Without a formula, the date is parsed from the source attribute text of the
				// asset XML.
				date = TypeConversion.toDate(getSourceText(appSession, source, node));
			}
			return date;
		}

		@Override
		public String toString()
		{
			return "SourceLabelContentProvider[source=" + source + "]";
		}
	}

	/**
	 * Binds the asset XML both as the default "" context, for relative paths, and as "asset", for
	 * absolute ones. It also binds system info, and "parent-asset" when the parent carries an
	 * asset ref. A null node or a node without an asset ref binds nothing.
	 */
	private void setEvaluationContext(ExprEvaluator evaluator, AssetTreeNode node)
	{
		if (node == null)
		{
			return;
		}
		AssetRef assetRef = node.getAssetRef();
		if (assetRef == null)
		{
			return;
		}
		evaluator.putXml("", assetRef.xml()); // relative
		evaluator.putXml("asset", assetRef.xml()); // absolute
		evaluator.putXml("system", AbstractApplication.getInstance().getSystemInfoXML("system"));
		AssetTreeNode parentNode = node.getParent();
		if (parentNode != null && parentNode.getAssetRef() != null)
		{
			evaluator.putXml("parent-asset", parentNode.getAssetRef().xml());
		}
		// Finds the ancestor just below the tree's top node. Example: for N under P under top R,
		// the loop sets level1Node to P and stops at R, whose parent is null. If N's parent is the
		// top node itself, level1Node stays N.
		AssetTreeNode level1Node = node;
		for (AssetTreeNode root = parentNode; root != null && root.getParent() != null; root = root.getParent())
		{
			level1Node = root;
		}
		if (level1Node.getAssetRef() != null)
		{
			evaluator.putXml("root-asset", level1Node.getAssetRef().xml());
		}
		if (node.getAssetQueryModel() != null)
		{
			// The query model receives the factory's own exprEvaluator field and may add its own
			// bindings.
			node.getAssetQueryModel().setEvaluationContext(exprEvaluator, node);
		}
	}

	/** Returns the value of the source (a source "@width" for instance relates to &lt;asset width="123"&gt;) in the node's asset xml. */
	public static String getSourceText(final ApplicationSession appSession, final String source, AssetTreeNode node)
	{
		// The node must not be null. A null source shows "?", while a node without an asset ref or
		// asset XML gives null text.
		if (source == null)
		{
			return "?";
		}

		if (node.getAssetRef() == null)
		{
			return null;
		}
		final AXml sourceXml = node.getAssetRef().getAsset().xml();
		if (sourceXml == null)
		{
			return null;
		}

		return sourceXml.get(source);
	}

	/**
	 * A content provider defined via an Expr.
	 */
	private class FormulaLabelContentProvider extends AssetLabelContentProvider
	{
		/**
		 * formulaStr is kept only for log messages and toString; expr is what actually gets
		 * evaluated.
		 */
		private String formulaStr;
		private Expr expr;

		public FormulaLabelContentProvider(final String key, final ApplicationSession appSession)
		{
			super(key, appSession);
		}

		public FormulaLabelContentProvider(final String formulaStr, final Expr expr, final ApplicationSession appSession)
		{
			// Formula-based providers are keyed "formula:" plus the formula text, which matches
			// the key built for formula date providers.
			this("formula:" + formulaStr, formulaStr, expr, appSession);
		}

		public FormulaLabelContentProvider(final String key, final String formulaStr, final Expr expr,
			final ApplicationSession appSession)
		{
			super(key, appSession);
			this.formulaStr = formulaStr;
			this.expr = expr;
		}

		public FormulaLabelContentProvider createInstance(final String formulaStr, final Expr expr)
		{
			// Subclasses override this so that copies keep their rendering behaviour; this base
			// version always produces a plain text formula provider.
			return new FormulaLabelContentProvider(formulaStr, expr, appSession);
		}

		@Override
		public void config(CellData cellData, AssetTreeNode node, ItemDef itemDef)
		{
			Object result = evaluateFormula(node);
			setEvaluationResult(result, cellData, node, itemDef);
		}

		protected void setEvaluationResult(Object result, final CellData cellData, AssetTreeNode node,
			final ItemDef itemDef)
		{
			// A null result is shown as empty text.
			String strResult = TypeConversion.toString(result, "");
			cellData.setText(strResult);
		}

		protected Object evaluateFormula(final AssetTreeNode node)
		{
			// A null expr, as in prototypes built with the key-only constructor, displays "?"
			// without evaluating anything.
			if (expr == null)
			{
				return "?";
			}

			AXml nodeInfoXml = AXml.createElement("nodeinfo");
			nodeInfoXml.setAttr("relevance", node.getRelevance());
			// Same bind, evaluate, and clear-in-finally sequence as the expression provider, using
			// the enclosing factory's shared evaluator explicitly.
			LabelContentProviderFactory.this.exprEvaluator.putXml("nodeinfo", nodeInfoXml);
			Object result = null;
			try
			{
				setEvaluationContext(LabelContentProviderFactory.this.exprEvaluator, node);
				result = LabelContentProviderFactory.this.exprEvaluator.evalExpr(expr);
			}
			catch (Exception e)
			{
				logger.log(Level.FINE, "Evaluation error", e);
				logger.warning("Error when evaluating expr '" + formulaStr + "': " + e);
				result = "evalerror";
			}
			finally
			{
				LabelContentProviderFactory.this.exprEvaluator.clear();
			}
			return result;
		}

		@Override
		public String toString()
		{
			return "FormulaLabelContentProvider[formula=" + formulaStr + "]";
		}
	}

	/**
	 * Reuses the formula evaluation but treats the result's string form as an icon key. A null
	 * result gives no icon, and "?" or "evalerror" become the icon key on a missing expression or
	 * a failure.
	 */
	private class FormulaIconContentProvider extends FormulaLabelContentProvider
	{
		public FormulaIconContentProvider(final String key, final String formulaStr, final Expr expr,
			final ApplicationSession appSession)
		{
			super(key, formulaStr, expr, appSession);
		}

		@Override
		protected Object evaluateFormula(final AssetTreeNode node)
		{
			return super.evaluateFormula(node);
		}

		@Override
		protected void setEvaluationResult(Object result, final CellData cellData, AssetTreeNode node,
			final ItemDef itemDef)
		{
			cellData.setIconKey(TypeConversion.toString(result, null));
		}
	}

	/**
	 * Static base class for every provider in this factory: subclasses supply config, and
	 * getCellData decides when config is called.
	 */
	public abstract static class AssetLabelContentProvider implements NamedLabelContentProvider
	{
		private String key;
		protected ApplicationSession appSession;

		public AssetLabelContentProvider(final String key, final ApplicationSession appSession)
		{
			this.key = key;
			this.appSession = appSession;
		}

		@Override
		public final String getKey()
		{
			return key;
		}

		public abstract void config(final CellData cellData, AssetTreeNode node, final ItemDef itemDef);

		@Override
		public CellData getCellData(AssetTreeNode node, final ItemDef itemDef)
		{
			// A new CellData is returned on every call. config runs only for a non-null node with
			// an asset ref, which is why the config bodies dereference node.getAssetRef() without
			// checking.
			CellData cellData = new CellData();
			if (node != null && node.getAssetRef() != null)
			{
				config(cellData, node, itemDef);
			}
			return cellData;
		}

	}

	/**
	 * Works in one of two modes, set by the constructor used: evaluate a wrapped formula provider,
	 * or read an integer from a source attribute. Only one of the two fields is ever set.
	 */
	private final class ColorLabelContentProvider extends AssetLabelContentProvider
	{
		private String source;
		private FormulaLabelContentProvider formulaLabelContentProvider;

		public ColorLabelContentProvider(final String source, final ApplicationSession appSession)
		{
			super("color", appSession);
			this.source = source;
		}

		public ColorLabelContentProvider(final String formulaStr, final Expr expr, final ApplicationSession appSession)
		{
			super("formula:" + formulaStr, appSession);
			this.formulaLabelContentProvider = new FormulaLabelContentProvider(formulaStr, expr, appSession);
		}

		@Override
		public void config(final CellData cellData, AssetTreeNode node, final ItemDef itemDef)
		{
			Integer rgb = null;
			if (formulaLabelContentProvider != null)
			{
				// The wrapped provider's evaluateFormula handles binding and clearing the shared
				// evaluator, so no context is set up here.
				rgb = TypeConversion.toInteger(formulaLabelContentProvider.evaluateFormula(node));
			}
			else if (source != null)
			{
				rgb = TypeConversion.toInteger(getSourceText(appSession, source, node));
			}

			// If no integer can be obtained, the cell is left untouched; otherwise the text is
			// cleared and only the swatch is shown.
			if (rgb != null)
			{
				cellData.setText(null);
				cellData.setIconKey(getColorIconKey(new Color(rgb)));
			}
		}
	};

	/**
	 * Colour swatches are encoded as "color:" plus the ARGB int. Example: a colour built from
	 * 0xFF0000 has alpha 255, so getRGB gives 0xFFFF0000 and the key is "color:-65536". A null
	 * colour gives a null key.
	 */
	private static String getColorIconKey(final Color color)
	{
		if (color == null)
		{
			return null;
		}
		return "color:" + color.getRGB();
	}
}
