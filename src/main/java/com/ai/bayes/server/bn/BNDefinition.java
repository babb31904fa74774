package com.ai.bayes.server.bn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A class that holds a definitions of the Bayesian Network created using Bayesian Description Language (BNDL)
 *
 *
 */
public class BNDefinition {

	/**
	 * definitions map for the key(name of network space) -> list of BNDL definitions
	 */
	private ConcurrentHashMap<String, ArrayList<String>> definitions=
			new ConcurrentHashMap<String, ArrayList<String>>();

	/**
	 * reset all definitions
	 */
	public void resetAll() {
		// Drops the definition lists of every space at once, not just one.
		definitions.clear();
	}


	/**
	 * add one definition to the map:
	 * 
	 * @param space network space
	 * @param definition BNDL definition
	 */
	public void addDefinition(String space, String definition){
		// create new definition list for the space
		if(definitions.get(space) == null)
			definitions.put(space, new ArrayList());

		// add defintion
		ArrayList<String> list= definitions.get(space);
		// Definitions are appended in call order and duplicates are kept.
		list.add(definition);
	}
	
	/**
	 * get definitions
	 * 
	 * @param space network space
	 * @return collection of definitions
	 */
	public ArrayList<String> getDefinitions(String space){
		// Returns the stored list itself, not a copy, so callers' changes alter the space; unknown
		// spaces give null.
		return  definitions.get(space);
	}	

	/**
	 * add collection of definitions
	 * 
	 * @param space network space
	 * @param d collection of definitions that will be added
	 */
	public void addDefinitions(String space, Collection<? extends String> d){
		// create new definition list for the space
		if(definitions.get(space) == null)
			definitions.put(space, new ArrayList());

		// add defintion
		ArrayList<String> list= definitions.get(space);
		// Elements are appended in the collection's iteration order; a null collection makes
		// addAll throw.
		list.addAll(d);
	}	

}
