package com.evtator.client.support.applet.misc;

import com.evtator.client.support.applet.util.MiscUtil;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A center for notification distribution. You can register as a {@link Subscriber} to be notified
 * about occurred events or you can send a notification to all corresponding subscribers.
 * <p>
 * The notification center is based on simple object types. You can subscribe to an object of type <tt>T</tt> by registering a suitable
 * subscriber as {@link #addSubscriber(Class, Subscriber)}. A subscriber also receives notifications of subclasses of the given type.
 * To register a subscriber for all notifications you need to use {@link Object} in favor of <tt>T</tt>.
 * <p>
 * Subscribers are only weakly referenced. After calling {@link #removeSubscriber(Subscriber) remove } you can be sure that subscriber will be not notified
 * even if the object is still referenced.
 */
public class NotificationCenter
{
	private static NotificationCenter defaultInstance = new NotificationCenter();

	public static NotificationCenter defaultInstance()
	{
		return defaultInstance;
	}


	/**
	 * Publisher used by the overloads that take no publisher; subscribers added without one are
	 * keyed under it.
	 */
	private Publisher<Object>									defaultPublisher	= createPublisher("NotificationCenter default publisher");
	/**
	 * Keyed by publisher in a weak map, so a publisher that is no longer referenced elsewhere can
	 * drop its whole subscriber table; the inner lists hold subscribers only weakly.
	 */
	private Map<Object, Map<Class<?>, List<Reference<Subscriber<?>>>>>	store				= MiscUtil.<Object, Map<Class<?>, List<Reference<Subscriber<?>>>>> newWeakHashMap();


	/**
	 * Appends without checking for duplicates, so adding the same subscriber twice for the same
	 * type delivers each notification to it twice. A null publisher registers for notifications
	 * from every publisher.
	 */
	public <T> void addSubscriber(Publisher<? super T> publisher, Class<T> notificationType, Subscriber<? super T> subscriber)
	{
		Map<Class<?>, List<Reference<Subscriber<?>>>> map = store.get(publisher);
		if (map == null)
		{
			map = MiscUtil.<Class<?>, List<Reference<Subscriber<?>>>> newHashMap();
			store.put(publisher, map);
		}
		List<Reference<Subscriber<?>>> list = map.get(notificationType);
		if (list == null)
		{
			list = MiscUtil.<Reference<Subscriber<?>>> newArrayList();
			map.put(notificationType, list);
		}
		// The caller must keep a strong reference to the subscriber; otherwise it may be collected
		// and silently stop receiving notifications.
		list.add(new WeakReference<Subscriber<?>>(subscriber));
	}


	public <T> void addSubscriber(Class<T> notificationType, Subscriber<? super T> subscriber)
	{
		addSubscriber(defaultPublisher, notificationType, subscriber);
	}


	@SuppressWarnings("unchecked")
	public <T> void removeSubscriber(Publisher<? super T> publisher, Class<T> notificationType, Subscriber<? extends T> subscriber)
	{
		Map<Class<?>, List<Reference<Subscriber<?>>>> map = store.get(publisher);
		if (map == null)
		{
			return;
		}
		List<Reference<Subscriber<?>>> list = map.get(notificationType);
		if (list == null)
		{
			return;
		}

		// cleanup dead references and remove subscriber
		for (Iterator<Reference<Subscriber<?>>> iter = list.iterator(); iter.hasNext();)
		{
			Reference<Subscriber<?>> ref = iter.next();
			Subscriber<?> subs = ref.get();
			// Identity comparison, so an equal but distinct subscriber object is not removed.
			if (subs == null || subs == subscriber)
			{
				iter.remove();
			}
		}
	}


	public <T> void removeSubscriber(Class<T> notificationType, Subscriber<? extends T> subscriber)
	{
		removeSubscriber(defaultPublisher, notificationType, subscriber);
	}


	/**
	 * Removes the subscriber under every publisher and type, and purges dead references along the
	 * way. Empty lists and maps are left in place.
	 */
	public void removeSubscriber(Subscriber<?> subscriber)
	{
		if (subscriber == null)
			return; // cannot remove subscribers that have no reference

		// cleanup dead references and remove subscriber
		for (Map<Class<?>, List<Reference<Subscriber<?>>>> e : store.values())
		{
			for (List<Reference<Subscriber<?>>> list : e.values())
			{
				if (list != null)
				{
					for (Iterator<Reference<Subscriber<?>>> iter = list.iterator(); iter.hasNext();)
					{
						Reference<Subscriber<?>> ref = iter.next();
						Subscriber<?> subs = ref.get();
						if (subs == null || subs == subscriber)
						{
							iter.remove();
						}
					}
				}
			}
		}
	}


	/**
	 * Delivers first to subscribers of this publisher, then to those registered with a null
	 * publisher. A subscriber registered both ways receives the notification twice.
	 */
	public <T> void publish(Publisher<T> publisher, T notification)
	{
		MiscUtil.checkNotNull(publisher, "publisher required");
		publishImpl(publisher, notification);
		// subscribers registered without a publisher receive notifications of all publishers
		publishImpl(null, notification);
	}


	public <T> void publish(T notification)
	{
		publish(this.defaultPublisher, notification);
	}


	@SuppressWarnings("unchecked")
	private <T> void publishImpl(Publisher<T> publisher, T notification)
	{
		// Checked here rather than in publish so that both passes reject a null notification.
		MiscUtil.<T> checkNotNull(notification, "notification required");
		Map<Class<?>, List<Reference<Subscriber<?>>>> map = store.get(publisher);
		if (map == null)
		{
			return;
		}

		// START test for subscribers of classes and their superclasses
		for (Class<?> c = notification.getClass(); c != null; c = c.getSuperclass())
		{
			List<Reference<Subscriber<?>>> list = map.get(c);
			if (list != null)
			{
				int i = 0;
				// Index-based loop so dead references can be removed in place: i advances only
				// when an entry is kept. A subscriber that modifies this list from within its
				// handler affects this same loop.
				while (i < list.size())
				{
					Reference<Subscriber<?>> ref = list.get(i);
					Subscriber<?> subscriber = ref.get();
					if (subscriber != null)
					{
						publishImpl(c, publisher, notification, subscriber);
						// if the handler removed its own entry, the next one has moved to index i
						if (i < list.size() && list.get(i) == ref)
						{
							i++;
						}
					}
					else
					{
						// cleanup dead references
						list.remove(i);
					}
				}
			}
		}
		// END test for subscribers of classes and their superclasses
	}


	@SuppressWarnings("unchecked")
	private <T> void publishImpl(Class<T> c, Object publisher, Object notification, Subscriber<?> subscriber)
	{
		((Subscriber) subscriber).handleNotification((Publisher<T>) publisher, c.cast(notification));
	}


	// ---------------------------------------------- helpers -----------------------------------------------

	private static <T> Publisher<T> createPublisher(final String name)
	{
		return new Publisher<T>()
		{
			@Override
			public String toString()
			{
				return name;
			}
		};
	}

	public static void main(String[] args)
	{
		test();
	}


	/**
	 * Expected output: p1/A reaches s1 and s3; p1/B reaches s2, s1 and s3; p1/C reaches s1 and s3;
	 * p2/C reaches s1 and s3. After s1 is also added for C on p1, the last publish reaches s1
	 * twice.
	 */
	public static void test()
	{
		NotificationCenter nc = defaultInstance();

		Subscriber<MessageA> s1 = createSubscriber("s1");
		Subscriber<MessageB> s2 = createSubscriber("s2");
		Subscriber<MessageA> s3 = createSubscriber("s3");

		Publisher<MessageA> p1 = createPublisher("p1");
		Publisher<MessageC> p2 = createPublisher("p2");

		nc.addSubscriber(p1, MessageA.class, s1);
		nc.addSubscriber(p1, MessageB.class, s2);
		nc.addSubscriber(null, MessageA.class, s3);

		nc.addSubscriber(p2, MessageC.class, s1);

		publish(nc, p1, new MessageA());
		publish(nc, p1, new MessageB());
		publish(nc, p1, new MessageC());
		publish(nc, p2, new MessageC());

		nc.addSubscriber(p1, MessageC.class, s1);

		publish(nc, p1, new MessageC());
	}


	private static <T> Subscriber<T> createSubscriber(final String name)
	{
		return new Subscriber<T>()
		{
			@Override
			public void handleNotification(Publisher<T> publisher, T notification)
			{
				System.err.println(name + ": receive " + notification);
			}


			@Override
			public String toString()
			{
				return name;
			}
		};
	}

	private static <T> void publish(NotificationCenter nc, Publisher<T> p, T notification)
	{
		System.err.println("\n" + p + ": publish " + notification);
		nc.publish(p, notification);
	}

	private static class MessageA
	{
		@Override
		public String toString()
		{
			return "A";
		}
	}

	private static class MessageB extends MessageA
	{
		@Override
		public String toString()
		{
			return "B";
		}
	}

	private static class MessageC extends MessageA
	{
		@Override
		public String toString()
		{
			return "C";
		}
	}
}
