/*
 * Builds string signatures of triple patterns, writing each position as its node text or ?VAR for
 * a variable, and indexes templates by them. A query's triples, widened by generalization, give
 * signatures that can be looked up in that index to collect candidate templates. Signatures
 * already checked are subtracted first.
 */
package it.pelsarex.inf.completeness;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.sparql.core.BasicPattern;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SignatureFactory {

	public static HashMap<String, List<CompletenessTemplate>> getSignatureMapForTemplates
		(List<CompletenessTemplate> csTemplates){
		
		HashMap<String, List<CompletenessTemplate>> signatureMap =
				new HashMap<String, List<CompletenessTemplate>>();

		// A template is added to the list of each signature it has, so it can appear under several
		// keys.
		for(CompletenessTemplate csTemplate:csTemplates){
			for(String signatureTriple:csTemplate.getSignature()){
				if(signatureMap.containsKey(signatureTriple)){
					signatureMap.get(signatureTriple).add(csTemplate);
				}
				else{
					List<CompletenessTemplate> csTemplatesInitial =
							new ArrayList<CompletenessTemplate>();
					csTemplatesInitial.add(csTemplate);
					signatureMap.put(signatureTriple, csTemplatesInitial);
				}
			}
		}
		return signatureMap;

	}
	
	public static Set<String> getSignature(CompletenessStatement cs){
		return getSignature(cs.getBGP());
	}

	public static Set<String> getSignature(BasicPattern bgp){
		Set<String> bgpSignature = new HashSet<String>();
		for(Triple t:bgp){
			bgpSignature.add(getSignature(t));
		}
		return bgpSignature;
	}

	public static Set<String> getSignature(List<Triple> bgp){
		Set<String> bgpSignature = new HashSet<String>();
		for(Triple t:bgp){
			bgpSignature.add(getSignature(t));
		}
		return bgpSignature;
	}

	/**
	 * Example: a variable subject, predicate P and object O give ?VAR->P->O.
	 */
	public static String getSignature(Triple t){
		return getSignature(t.getSubject())+"->"+
				getSignature(t.getPredicate())+"->"+getSignature(t.getObject());
	}

	public static String getSignature(Node n){
		if(n.isVariable()){
			return "?VAR";
		}
		else{
			return n.toString();
		}
	}
	
	public static Set<CompletenessTemplate> getCompletenessTemplatesFromSignatures
		(Set<String> signatures,HashMap<String, List<CompletenessTemplate>> signatureMap){
		// Signatures with no entry in the map are skipped, and a template listed under several
		// signatures is kept once.
		Set<CompletenessTemplate> templates = new HashSet<CompletenessTemplate>();
		for(String signature:signatures){
			List<CompletenessTemplate> templateWithThisSignature = signatureMap.get(signature);
			if(templateWithThisSignature != null){
				templates.addAll(templateWithThisSignature);
			}			
		}
		return templates;
	}

	public static Set<String> getUncheckedSignatures(List<Triple> bgp, Set<String> checkedSignatures){
		Set<String> uncheckedSignatures = getSignatureWithGeneralization(bgp);
		// The result is the generalized signatures not in checkedSignatures; the removal works on
		// a freshly built set, so checkedSignatures is left unchanged.
		uncheckedSignatures.removeAll(checkedSignatures);
		return uncheckedSignatures;
	}
	
	public static Set<String> getSignatureWithGeneralization(List<Triple> bgp){
		Set<String> generalizedSignatureBGP = new HashSet<String>();
		for(Triple t:bgp){
			generalizedSignatureBGP.addAll(getSignatureWithGeneralization(t));
		}
		return generalizedSignatureBGP;
	}
	
	public static Set<String> getSignatureWithGeneralization(Triple t){
		// Adds the exact signature and the forms with subject, object, or both replaced by ?VAR;
		// the set collapses repeats, so (?x P O) yields only ?VAR->P->O and ?VAR->P->?VAR.
		Set<String> generalizedSignatureTriple = new HashSet<String>();
		generalizedSignatureTriple.add(getSignature(t.getSubject())+"->"+
				getSignature(t.getPredicate())+"->"+getSignature(t.getObject()));
		generalizedSignatureTriple.add("?VAR"+"->"+
				getSignature(t.getPredicate())+"->"+getSignature(t.getObject()));
		generalizedSignatureTriple.add(getSignature(t.getSubject())+"->"+
				getSignature(t.getPredicate())+"->?VAR");
		generalizedSignatureTriple.add("?VAR"+"->"+
				getSignature(t.getPredicate())+"->?VAR");
		return generalizedSignatureTriple;
	}
}
