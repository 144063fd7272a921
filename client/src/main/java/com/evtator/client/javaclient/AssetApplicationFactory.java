/*
 * Builds the client's asset applications by turning a fixed list of string ids into application
 * objects. A replaceable global factory instance is held in a static field and read through
 * `getInstance`. `createAssetApplications` passes each id from `getAssetApplicationIds` to
 * `createApplication` on the same factory object, so a subclass can change the id list, the
 * creation step, or both. Layout-program ids yield null instead of an application when their
 * program reports itself unsupported. Because of this, the produced iterable can contain null
 * entries.
 */
package com.evtator.client.javaclient;

import com.evtator.client.javaclient.articleeditor.ArticleEditorAssetApplication;
import com.evtator.client.javaclient.assetcontrol.DefaultAssetApplication;
import com.evtator.client.javaclient.assetcontrol.MetadataAssetApplication;
import com.evtator.client.javaclient.basket.BasketAssetApplication;
import com.evtator.client.javaclient.calendar.CalendarAssetApplication;
import com.evtator.client.javaclient.collection.CollectionAssetApplication;
import com.evtator.client.javaclient.contenteditor.ContentEditorAssetApplication;
import com.evtator.client.javaclient.incopyeditor.IncopyEditorAssetApplication;
import com.evtator.client.javaclient.layout.framemaker.FrameMakerApplication;
import com.evtator.client.javaclient.layout.framemaker.FrameMakerAssetApplication;
import com.evtator.client.javaclient.layout.incopy.InCopyApplication;
import com.evtator.client.javaclient.layout.incopy.InCopyAssetApplication;
import com.evtator.client.javaclient.layout.indesign.InDesignApplication;
import com.evtator.client.javaclient.layout.indesign.InDesignAssetApplication;
import com.evtator.client.javaclient.layout.xpress.XPressApplication;
import com.evtator.client.javaclient.layout.xpress.XPressAssetApplication;
import com.evtator.client.javaclient.layouteditor.LayoutEditorAssetApplication;
import com.evtator.client.javaclient.oxygeneditor.OxygenEditorAssetApplication;
import com.evtator.client.javaclient.pictureeditor.PictureEditorAssetApplication;
import com.evtator.client.javaclient.planning.PlanningAssetApplication;
import com.evtator.client.javaclient.purpleanimator.PurpleAssetApplication;
import com.evtator.client.javaclient.schedule.ScheduleAssetApplication;
import com.evtator.client.javaclient.texteditor.TextEditorAssetApplication;
import com.evtator.client.javaclient.translation.TranslationAssetApplication;
import com.evtator.client.javaclient.translation2.Translation2AssetApplication;
import com.evtator.client.javaclient.translation3.contenttranslationapp.ContentTranslationAssetApplication;
import com.evtator.client.javaclient.translation3.metadatatranslationapp.MetadataTranslationAssetApplication;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;

import java.util.Arrays;

public class AssetApplicationFactory {
	/**
	 * Global factory shared by all callers. Both static accessors are synchronized on the class,
	 * so `getInstance` sees the factory most recently set by `installInstance`.
	 */
	private static AssetApplicationFactory instance = new AssetApplicationFactory();

	/**
	 * Provides access to the global asset application factory instance.
	 *
	 * @return The access to the global instance.
	 */
	public static synchronized AssetApplicationFactory getInstance() {
		return instance;
	}

	/**
	 * Installs an external asset application factory instance.
	 *
	 * @param factory The factory instance that replaces the existing installed factory.
	 */
	public static synchronized void installInstance(AssetApplicationFactory factory) {
		// The argument is stored without checks, so whatever is passed here, null included, is
		// what every later `getInstance` call returns.
		instance = factory;
	}

	/**
	 * Declared final, so subclasses customize only through the two protected methods below. Each
	 * id is mapped, in list order, to the result of `createApplication`. With 24 ids, the iterable
	 * has 24 entries, some of which may be null.
	 */
	public final Iterable<AssetApplication> createAssetApplications() {
		return IterableFj.map(getAssetApplicationIds(), new FunctionalJava.F<String, AssetApplication>() {
			@Override
			public AssetApplication f(String id) {
				// Qualified `this` targets the enclosing factory rather than the anonymous
				// function, so an override of `createApplication` in an installed subclass is the
				// one called.
				return AssetApplicationFactory.this.createApplication(id);
			}
		});
	}

	/**
	 * This method returns a list of application ids for asset applications which are to be
	 * installed by default.
	 *
	 * @return The iterable for all application ids which will be instantiated when calling
	 *     {@link #createAssetApplications()}.
	 */
	protected Iterable<String> getAssetApplicationIds() {
		// The order here sets the order of the created applications. Two entries come from the
		// translation classes' `SUPPORTED_APPS[0]` rather than literals, so they match the same
		// expressions tested in `createApplication`. Every id listed here must have a branch
		// there, or creation ends in an `IllegalArgumentException`.
		return Arrays.asList("default", "contenteditor", "planning", "indesign", "incopy", "xpress", "framemaker",
				"schedule", "basket", "collection", TranslationAssetApplication.SUPPORTED_APPS[0],
				Translation2AssetApplication.SUPPORTED_APPS[0], "calendar", "pictureeditor", "incopyeditor",
				"layout-editor", "texteditor", "metadata", "metadata-translation", "content-translation",
				"content-translation-without-memory", "articleeditor", "purple", "oxygeneditor");
	}

	/**
	 * Ids are matched by exact, case-sensitive `equals`, tried in order, with the first match
	 * winning.
	 */
	protected AssetApplication createApplication(String applicationId) {
		if ("default".equals(applicationId)) {
			return new DefaultAssetApplication();
		} else if ("contenteditor".equals(applicationId)) {
			return new ContentEditorAssetApplication();
		} else if ("planning".equals(applicationId)) {
			return new PlanningAssetApplication();
		} else if ("indesign".equals(applicationId)) {
			// Each of the four layout branches checks `isSupported` first and returns null instead
			// of throwing. A layout program that is unavailable therefore gives a null entry
			// rather than an exception.
			if (!InDesignApplication.isSupported()) {
				return null;
			}
			// In every layout branch the layout application is initialized with `init` before it
			// is wrapped in its asset application. InDesign is built with its constructor and a
			// false flag, while the other three use their `createInstance` factories.
			InDesignApplication layoutApplication = new InDesignApplication(false);
			layoutApplication.init();

			return new InDesignAssetApplication(layoutApplication);
		} else if ("incopy".equals(applicationId)) {
			if (!InCopyApplication.isSupported()) {
				return null;
			}

			InCopyApplication layoutApplication = InCopyApplication.createInstance();
			layoutApplication.init();

			return new InCopyAssetApplication(layoutApplication);
		} else if ("xpress".equals(applicationId)) {
			if (!XPressApplication.isSupported()) {
				return null;
			}

			XPressApplication layoutApplication = XPressApplication.createInstance(false);
			layoutApplication.init();

			return new XPressAssetApplication(layoutApplication);
		} else if ("framemaker".equals(applicationId)) {
			if (!FrameMakerApplication.isSupported()) {
				return null;
			}

			FrameMakerApplication layoutApplication = FrameMakerApplication.createInstance();
			layoutApplication.init();

			return new FrameMakerAssetApplication(layoutApplication);
		} else if ("schedule".equals(applicationId)) {
			return new ScheduleAssetApplication();
		} else if ("basket".equals(applicationId)) {
			return new BasketAssetApplication();
		} else if ("collection".equals(applicationId)) {
			return new CollectionAssetApplication();
		} else if (TranslationAssetApplication.SUPPORTED_APPS[0].equals(applicationId)) {
			return new TranslationAssetApplication();
		} else if (Translation2AssetApplication.SUPPORTED_APPS[0].equals(applicationId)) {
			return new Translation2AssetApplication();
		} else if ("calendar".equals(applicationId)) {
			return new CalendarAssetApplication();
		} else if ("pictureeditor".equals(applicationId)) {
			return new PictureEditorAssetApplication();
		} else if ("incopyeditor".equals(applicationId)) {
			return new IncopyEditorAssetApplication();
		} else if ("layout-editor".equals(applicationId)) {
			return new LayoutEditorAssetApplication();
		} else if ("texteditor".equals(applicationId)) {
			return new TextEditorAssetApplication();
		} else if ("metadata".equals(applicationId)) {
			return new MetadataAssetApplication();
		} else if ("metadata-translation".equals(applicationId)) {
			return new MetadataTranslationAssetApplication();
		} else if ("content-translation".equals(applicationId)) {
			// The same class serves two ids. It gets true for `"content-translation"` here, and
			// false for `"content-translation-without-memory"` below.
			return new ContentTranslationAssetApplication(true);
		} else if ("content-translation-without-memory".equals(applicationId)) {
			return new ContentTranslationAssetApplication(false);
		} else if ("articleeditor".equals(applicationId)) {
			return new ArticleEditorAssetApplication();
		} else if ("purple".equals(applicationId)) {
			return new PurpleAssetApplication();
		} else if ("oxygeneditor".equals(applicationId)) {
			return new OxygenEditorAssetApplication();
		}

		// Reached for any id matched by no branch above. An example is an id that a subclass adds
		// to `getAssetApplicationIds` without also overriding this method.
		throw new IllegalArgumentException("Unknown asset application \"" + applicationId + "\"");
	}
}
