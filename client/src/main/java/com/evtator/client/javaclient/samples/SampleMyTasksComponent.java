package com.evtator.client.javaclient.samples;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelectionImpl;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.control.AssetEventListenerAdapter;
import com.evtator.client.support.asset.control.QueryAssetsAction;
import com.evtator.client.support.asset.data.AssetOwner;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetRegistry;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.docking.Refreshable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Shows the assets associated via evtator:function.my-tasks to the current user.
 */
public class SampleMyTasksComponent extends AbstractDockableComponent
{
	/**
	 * Kept parallel to listModel: index i in both holds the same asset, which the selection
	 * listener relies on.
	 */
	private List<AssetRef> assetList;
	private DefaultListModel listModel;


	/**
	 * Creates a component showing the assets associated via evtator:function.my-tasks to the current user.
	 */
	public SampleMyTasksComponent()
	{
		super(new JPanel(new BorderLayout()));
	}


	@Override
	public void init(ComponentContext context) throws Exception
	{
		super.init(context);

		JPanel panel = (JPanel) getComponent();

		context.installToolbar(panel, BorderLayout.NORTH);

		this.assetList = new ArrayList<AssetRef>();
		this.listModel = new DefaultListModel();
		final JList assetJList = new JList(this.listModel);
		assetJList.setCellRenderer(new AssetListCellRenderer());

		panel.add(new JScrollPane(assetJList), BorderLayout.CENTER);

		final AssetSelectionImpl assetSelection = new AssetSelectionImpl();
		context.registerSelection(assetSelection);

		assetJList.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				int[] selected = assetJList.getSelectedIndices();
				List<AssetRef> selectedAssets = new ArrayList<AssetRef>(selected.length);
				for (int index : selected)
				{
					// Maps list indices straight into assetList, so this list must be refilled
					// whenever the model is.
					selectedAssets.add(SampleMyTasksComponent.this.assetList.get(index));
				}

				assetSelection.setSelection(selectedAssets);
			}
		});

		// register asset event listener to be notified when an asset has changed
		context.registerService(AssetEventListener.class, new AssetEventListenerAdapter()
		{
			public void assetsChanged(AssetRef[] assetRefs)
			{
				// update the list once if any of the changed assets is shown in it
				for (AssetRef a : assetRefs)
				{
					// Identity or equality depends on AssetRef; the loop stops at the first match
					// so a batch causes one repaint.
					if (SampleMyTasksComponent.this.assetList.contains(a))
					{
						// update asset list and notify this component's selection about the changes
						assetJList.revalidate();
						assetJList.repaint();
						assetSelection.fireSelectionChanged();

						break;
					}
				}
			}
		});

		// register refresh listener to be notified when the user presses the refresh button
		context.registerService(Refreshable.class, new Refreshable()
		{
			public void refresh()
			{
				executeQuery();
			}


			public boolean isRefreshable()
			{
				return true;
			}
		});

		// load assets associated via evtator:function.my-tasks to the current user using a server query
		executeQuery();
	}


	private final static class ListEntry
	{
		private final AssetRef assetRef;    // get asset name from there


		ListEntry(AssetRef assetRef)
		{
			this.assetRef = assetRef;
		}


		public String toString()
		{
			return this.assetRef.getName();
		}
	}


	private void executeQuery()
	{
		XMLAssetQuery query = new XMLAssetQuery();
		// Caps the result at 1000 assets; anything beyond that is not shown.
		query.addCondition("evtator:function.my-tasks", Integer.valueOf(1));
		query.setRowLimit(1000);

		final QueryAssetsAction action = new QueryAssetsAction(query);
		AsyncUIAction asyncUIAction = new AsyncUIAction(getController().getWindow(), action)
		{

			@Override
			protected void doInEventDispatchThread()
			{
				// Register the assets in order to get events about their changes and deletion.
				AssetOwner assetOwner = SampleMyTasksComponent.this.getController().getWindow();
				// Drops the registrations of the previous load so that a refresh doesn't pile them
				// up for this window.
				AssetRegistry.unregisterAllAssetsOf(assetOwner);

				SampleMyTasksComponent.this.assetList.clear();

				for (AssetRef assetRef : action.getResultAssets())
				{
					// Stores the registered reference returned by register, not the query result,
					// so later events match list entries.
					SampleMyTasksComponent.this.assetList.add(assetRef.register(assetOwner, true));
				}

				// fill corresponding list model after query has been executed
				SampleMyTasksComponent.this.listModel.clear();
				for (AssetRef assetRef : SampleMyTasksComponent.this.assetList)
				{
					SampleMyTasksComponent.this.listModel.addElement(new ListEntry(assetRef));
				}
			}
		};
		asyncUIAction.start();
	}


	private final class AssetListCellRenderer extends DefaultListCellRenderer
	{
		private final ApplicationSession appSession = ApplicationSession.getSession();


		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			ListEntry entry = (ListEntry) value;
			setIcon(this.appSession.getAssetIcon(entry.assetRef.getAsset()));
			return this;
		}
	}
}
