/*
 * An EvaluationError that carries a Type tag: either the NULLVALUE constant or a Multivalue
 * holding a key. Its log override is empty, so logging it writes nothing.
 */
package com.evtator.client.uisupport.xmleditor2;

import com.evtator.support.expr.EvaluationError;

import java.util.logging.Logger;

class EvaluationTerminatedException extends EvaluationError {

	private static interface Type {
	}

	static enum TypeConst implements Type {
		NULLVALUE;
	}

	static final class Multivalue implements Type {

		final String key;

		Multivalue(String key) {
			this.key = key;
		}
	}

	final Type type;

	EvaluationTerminatedException(Type type, String message) {
		super(message);
		this.type = type;
	}

	@Override
	public void log(Logger logger) {
		// remove notices from log
	}
}
