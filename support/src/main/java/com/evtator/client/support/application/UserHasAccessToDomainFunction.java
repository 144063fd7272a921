/*
 * Expression function that decides whether the current user may access a pair of domains. call
 * accepts three argument shapes: two domain IDs, an XML element plus two attribute keys naming the
 * IDs, or an XML element alone read through its @domain and @domain2 attributes. Each shape builds
 * a DomainAccess from the two IDs and returns the result of the session's
 * getPParty().getMatchDomain with false as the second argument.
 */
package com.evtator.client.support.application;

import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.support.expr.CustomFunction;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.expr.ExprEvaluatorUtil;
import com.evtator.support.xml.AXml;

/**
 * Gets if the user has access rights to a specified combinaton of domains.
 *
 */
@Deprecated
public final class UserHasAccessToDomainFunction implements CustomFunction {

	@Override
    public Object call(Object[] args) {
		Class<?>[] params1 = {String.class, String.class};
		Class<?>[] params2 = {AXml.class, String.class, String.class};
		Class<?>[] params3 = {AXml.class};
		
		ApplicationSession appSession = AbstractApplication.getInstance().getSession();

		if (ExprEvaluatorUtil.matchArgs(args, params1)) {
			String domain1ID = (String)args[0];
			String domain2ID = (String)args[1];
			DomainAccess domainAccess = new DomainAccess(domain1ID, domain2ID);
			
			return appSession.getPParty().getMatchDomain(domainAccess, false);
		}
		if (ExprEvaluatorUtil.matchArgs(args, params2)) {
			AXml xml = (AXml)args[0];
			String domain1Key = (String)args[1];
			String domain2Key = (String)args[2];
			// The keys are passed to xml.get as given, in the same form as "@domain" in the
			// one-argument case.
			String domain1ID = xml.get(domain1Key);
			String domain2ID = xml.get(domain2Key);
			DomainAccess domainAccess = new DomainAccess(domain1ID, domain2ID);
			
			return appSession.getPParty().getMatchDomain(domainAccess, false);
		}
		if (ExprEvaluatorUtil.matchArgs(args, params3)) {
			AXml xml = (AXml)args[0];
			String domain1Key = "@domain";
			String domain2Key = "@domain2";
			String domain1ID = xml.get(domain1Key);
			String domain2ID = xml.get(domain2Key);
			DomainAccess domainAccess = new DomainAccess(domain1ID, domain2ID);
			
			return appSession.getPParty().getMatchDomain(domainAccess, false);
		}
		// Any other argument count or type ends here; the exception lists all three accepted
		// signatures.
		throw new ExprEvaluatorUtil.IllegalArgsException(
				"userHasAccessToDomain", args, new Class[][]{params1, params2, params3});
	}
	
	@Override
    public void setEvaluatorContext(ExprEvaluator evaluator) {
	}
}
