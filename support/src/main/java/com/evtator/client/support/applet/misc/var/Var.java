/*
 * Generic observed value whose setValue fires listeners only when MiscUtil.isEqual reports that
 * the new value differs from the current one.
 */
package com.evtator.client.support.applet.misc.var;

import com.evtator.client.support.applet.util.MiscUtil;

public class Var<T> extends AbstractVar 
{
	protected T value;

	public Var() {
		this(null);
	}

	public Var(T value) 
	{
		this.value = value;
	}

	public static <T> Var<T> create() 
	{
		return new Var<T>();
	}

	public static <T> Var<T> create(T value) 
	{
		return new Var<T>(value);
	}

	public void setValue(T value) 
	{
		if (MiscUtil.isEqual(value, this.value)) {
			return;
		}
		this.value = value;
		fireVarChanged();
	}

	public T getValue() 
	{
		return value;
	}

	/**
	 * Returns dflt only when the stored value is null.
	 */
	public T getValue(T dflt) 
	{
		return value != null ? value : dflt;
	}

	@Override
	public String toString() 
	{
		return value != null ? value.toString() : "null";
	}
}
