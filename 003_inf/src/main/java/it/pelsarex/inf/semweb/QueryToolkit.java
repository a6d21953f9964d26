/*
 * Builds and rewrites SPARQL queries over basic graph patterns with Jena. Query text is read from
 * a file and parsed, body pulls out its triple patterns, and the genQueriesWithNegation methods
 * split those patterns into a positive part and negated parts held as QueryWithNegation, which
 * turns them back into SELECT * queries with FILTER NOT EXISTS. freeze turns variables into IRIs
 * under one namespace so a pattern can be loaded as a model and another pattern run against it,
 * giving the containment mappings used for equivalence; defreeze turns those IRIs back into
 * variables. All methods are static and share only the two static strings.
 */
package it.pelsarex.inf.semweb;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.core.PathBlock;
import com.hp.hpl.jena.sparql.core.TriplePath;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.expr.E_NotExists;
import com.hp.hpl.jena.sparql.syntax.Element;
import com.hp.hpl.jena.sparql.syntax.ElementFilter;
import com.hp.hpl.jena.sparql.syntax.ElementGroup;
import com.hp.hpl.jena.sparql.syntax.ElementPathBlock;
import com.hp.hpl.jena.sparql.syntax.ElementTriplesBlock;
import com.hp.hpl.jena.sparql.syntax.Template;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class QueryToolkit {
	
	/**
	 * Reads the variables from the first binding only, so a variable bound in a later binding but
	 * not in the first is not returned; an empty input gives an empty list.
	 */
	public static List<Var> getVarsFromBindings(List<Binding> bindings) {
		List<Var> vars = new ArrayList<>();
		if (bindings.iterator().hasNext()) {
			Iterator<Var> varIt = bindings.iterator().next().vars();
			while (varIt.hasNext()) {
				vars.add(varIt.next());
			}
		}
		return vars;
	}

	
		
	/**
	 * Collects every variable of the triples into a HashSet, so a variable used in several triples
	 * appears once and the returned order need not follow the triples; e.g. (?x p ?y), (?y q ?z)
	 * gives x, y, z in some order.
	 */
	public static List<Var> getVars(List<Triple> triples) {
		Set<Var> vars = new HashSet<>();
		
		for (Triple triple : triples) {
			vars.addAll(getVars(triple));
		}
		
		return new ArrayList<>(vars);
	}
	
	/**
	 * Lists a variable once per position it takes, so (?x p ?x) gives x twice; the set in the
	 * caller removes such repeats.
	 */
	private static List<Var> getVars(Triple triple) {
		List<Var> vars = new ArrayList<>();
		
		if (triple.getSubject().isVariable()) {
			vars.add(Var.alloc(triple.getSubject()));
		}
		if (triple.getPredicate().isVariable()) {
			vars.add(Var.alloc(triple.getPredicate()));
		}
		if (triple.getObject().isVariable()) {
			vars.add(Var.alloc(triple.getObject()));
		}
			
		return vars;
	}
	

	/**
	 * Runs the single-query version on each query and joins the results in input order.
	 */
	public static List<QueryWithNegation> genQueriesWithNegationOneTP(List<Query> queries) {
		List<QueryWithNegation> queriesWithNegation = new ArrayList<>();
		
		for (Query query : queries) {
			queriesWithNegation.addAll(genQueriesWithNegationOneTP(query));
		}
		
		return queriesWithNegation;
	}
	
	/**
	 * Negates only the last triple pattern and keeps the rest positive, always giving one result;
	 * e.g. [t1, t2, t3] gives positive [t1, t2] and negated [[t3]], and a single triple gives an
	 * empty positive part. A query with no triples reaches the else branch, where subList(0, -1)
	 * throws.
	 */
	public static List<QueryWithNegation> genQueriesWithNegationOneTP(Query query) {
		List<Triple> triples = body(query).getList();
		int triplesSize = triples.size();
		List<QueryWithNegation> queriesWithNegation = new ArrayList<>();
		
		if (triplesSize == 1) {
			BasicPattern posPart = new BasicPattern();
			
			BasicPattern negBGP = BasicPattern.wrap(triples);
			List<BasicPattern> negParts = new ArrayList<>();
			negParts.add(negBGP);
			
			queriesWithNegation.add(new QueryWithNegation(posPart, negParts));
		} else {
			BasicPattern posPart = BasicPattern.wrap(triples.subList(0, triplesSize - 1));
			
			BasicPattern negBGP = BasicPattern.wrap(triples.subList(triplesSize - 1, triplesSize));
			List<BasicPattern> negParts = new ArrayList<>();
			negParts.add(negBGP);
			
			queriesWithNegation.add(new QueryWithNegation(posPart, negParts));
		}
	
		return queriesWithNegation;
	}
	
	public static List<QueryWithNegation> genQueriesWithNegationOneTPOneTP(List<Query> queries) {
		List<QueryWithNegation> queriesWithNegation = new ArrayList<>();
		
		for (Query query : queries) {
			queriesWithNegation.addAll(genQueriesWithNegationOneTPOneTP(query));
		}
		
		return queriesWithNegation;
	}
	
	/**
	 * Negates each of the last two triples in its own part, so the built query gets two separate
	 * NOT EXISTS filters; e.g. [t1, t2, t3, t4] gives positive [t1, t2] and negated [[t3], [t4]].
	 * Fewer than two triples gives an empty list.
	 */
	public static List<QueryWithNegation> genQueriesWithNegationOneTPOneTP(Query query) {
		List<Triple> triples = body(query).getList();				
		int triplesSize = triples.size();
		List<QueryWithNegation> queriesWithNegation = new ArrayList<>();
		
		if (triplesSize < 2) {
			return queriesWithNegation;
		} else if (triplesSize == 2) {
			BasicPattern posPart = new BasicPattern();
			
			BasicPattern negBGP1 = BasicPattern.wrap(triples.subList(0, 1));
			BasicPattern negBGP2 = BasicPattern.wrap(triples.subList(1, 2));
			List<BasicPattern> negParts = new ArrayList<>();
			negParts.add(negBGP1);
			negParts.add(negBGP2);
			
			queriesWithNegation.add(new QueryWithNegation(posPart, negParts));
		
		} else {
			BasicPattern posPart = BasicPattern.wrap(triples.subList(0, triplesSize - 2));
			
			BasicPattern negBGP1 = BasicPattern.wrap(triples.subList(triplesSize - 2, triplesSize - 1));
			BasicPattern negBGP2 = BasicPattern.wrap(triples.subList(triplesSize - 1, triplesSize));
			List<BasicPattern> negParts = new ArrayList<>();
			negParts.add(negBGP1);
			negParts.add(negBGP2);
			
			queriesWithNegation.add(new QueryWithNegation(posPart, negParts));
		}
		
		return queriesWithNegation;
	}
	
	public static List<QueryWithNegation> genQueriesWithNegationTwoTPs(List<Query> queries) {
		List<QueryWithNegation> queriesWithNegation = new ArrayList<>();
		
		for (Query query : queries) {
			queriesWithNegation.addAll(genQueriesWithNegationTwoTPs(query));
		}
		
		return queriesWithNegation;
	}
	
	/**
	 * Negates the last two triples together in one part, so one NOT EXISTS must match both
	 * jointly; e.g. [t1, t2, t3] gives positive [t1] and negated [[t2, t3]]. Fewer than two
	 * triples gives an empty list.
	 */
	public static List<QueryWithNegation> genQueriesWithNegationTwoTPs(Query query) {
		List<Triple> triples = body(query).getList();			
		int triplesSize = triples.size();
		List<QueryWithNegation> queriesWithNegation = new ArrayList<>();
		
		if (triplesSize < 2) {
			return queriesWithNegation;
		} else if (triplesSize == 2) {
			BasicPattern posPart = new BasicPattern();
			BasicPattern negBGP = BasicPattern.wrap(triples.subList(0, 2));
			List<BasicPattern> negParts = new ArrayList<>();
			negParts.add(negBGP);
			
			queriesWithNegation.add(new QueryWithNegation(posPart, negParts));
		} else {
			BasicPattern posPart = BasicPattern.wrap(triples.subList(0, triplesSize - 2));
			BasicPattern negBGP = BasicPattern.wrap(triples.subList(triplesSize - 2, triplesSize));
			List<BasicPattern> negParts = new ArrayList<>();
			negParts.add(negBGP);
			
			queriesWithNegation.add(new QueryWithNegation(posPart, negParts));
		}
		
		return queriesWithNegation;
	}
	
	public static List<QueryWithNegation> genQueriesWithNegationThreeTPs(List<Query> queries) {
		List<QueryWithNegation> queriesWithNegation = new ArrayList<>();
		
		for (Query query : queries) {
			queriesWithNegation.addAll(genQueriesWithNegationThreeTPs(query));
		}
		
		return queriesWithNegation;
	}
	
	/**
	 * Same as the two-pattern case but with the last three triples in one negated part; e.g. [t1,
	 * t2, t3, t4] gives positive [t1] and negated [[t2, t3, t4]]. Fewer than three triples gives
	 * an empty list.
	 */
	public static List<QueryWithNegation> genQueriesWithNegationThreeTPs(Query query) {
		List<Triple> triples = body(query).getList();
		int triplesSize = triples.size();
		List<QueryWithNegation> queriesWithNegation = new ArrayList<>();
		
		if (triplesSize < 3) {
			return queriesWithNegation;
		} else if (triplesSize == 3) {
			BasicPattern posPart = new BasicPattern();
			BasicPattern negBGP = BasicPattern.wrap(triples.subList(0, 3));
			List<BasicPattern> negParts = new ArrayList<>();
			negParts.add(negBGP);
			
			queriesWithNegation.add(new QueryWithNegation(posPart, negParts));
		} else {
			BasicPattern posPart = BasicPattern.wrap(triples.subList(0, triplesSize - 3));
			BasicPattern negBGP = BasicPattern.wrap(triples.subList(triplesSize - 3, triplesSize));
			List<BasicPattern> negParts = new ArrayList<>();
			negParts.add(negBGP);
			
			queriesWithNegation.add(new QueryWithNegation(posPart, negParts));
		}
		
		return queriesWithNegation;
	}

	
	/**
	 * Puts the positive triples block first, then one FILTER NOT EXISTS group per negated part, in
	 * list order; an empty positive part still adds an empty triples block.
	 */
	public static Query genQueryWithNegation(BasicPattern posPart, List<BasicPattern> negParts) {
		ElementTriplesBlock posElement = new ElementTriplesBlock(posPart);
		ElementGroup combinedElementGroup = new ElementGroup();
		combinedElementGroup.addElement(posElement);
		for (BasicPattern negPart : negParts) {
			ElementGroup negGroup = new ElementGroup();
			negGroup.addElement(new ElementTriplesBlock(negPart));
			combinedElementGroup.addElementFilter(new ElementFilter(new E_NotExists(negGroup)));
		}
		
		Query query = new Query();
		query.setQuerySelectType();
		query.setQueryResultStar(true);
		query.setQueryPattern( combinedElementGroup );
		
		return query;
	}
	
	
	/**
	 * Prepended to each query text read from a file, so the file's queries can use these prefixes
	 * without declaring them.
	 */
	static String prefixes = 
		"PREFIX wd: <http://www.wikidata.org/entity/>\r\n"
    + "PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\r\n"
	+ "PREFIX schema: <http://schema.org/>\r\n"
	+ "PREFIX wikibase: <http://wikiba.se/ontology#>\r\n"
	+ "PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\r\n";
	
	/**
	 * Splits the file on the separator and parses each piece with the prefixes in front; a read
	 * failure is printed and an empty list returned, while a parse error from QueryFactory is
	 * thrown out of the method. Text after a trailing separator still forms a piece and is parsed.
	 */
	public static List<Query> readQueries(String filename) {
		List<Query> queries = new ArrayList<>();
		
		try {
			String content = readFile(filename, StandardCharsets.UTF_8);
			String[] arr = content.split("##########");
			for (int i = 0; i < arr.length; i++) {
				queries.add(QueryFactory.create(prefixes + arr[i]));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return queries;
	}
	
	static String readFile(String path, Charset encoding) throws IOException 
	{
	  // Loads the whole file into memory before decoding it.
	  byte[] encoded = Files.readAllBytes(Paths.get(path));
	  return new String(encoded, encoding);
	}
	
	
	/**
	 * Expects the pattern to be a group whose first element is a path block, as a parsed WHERE
	 * clause of plain triples gives; any other shape throws ClassCastException. Elements after the
	 * first, such as filters, are ignored. Queries built by this class hold a triples block, not a
	 * path block, so body cannot read them.
	 */
	public static BasicPattern body(Query q) {
		List<Triple> triples = new ArrayList<>();
		        				
		// get BGP
		PathBlock pb = ((ElementPathBlock) ((ElementGroup) q.getQueryPattern()).getElements().get(0)).getPattern();

		// collect triples
		for(TriplePath tp : pb.getList()) {
		     triples.add(tp.asTriple());
		}
		
		return BasicPattern.wrap(triples);
	}
	
	
	
	public static Query triplePatternToSelectQuery(Triple t) {
		List<Triple> bgp = new ArrayList<>();
		bgp.add(t);
		return bgpToSelectQuery(BasicPattern.wrap(bgp));
	}
	
	/**
	 * Uses the triples block itself as the query pattern, without wrapping it in a group.
	 */
	public static Query bgpToSelectQuery(BasicPattern bgp) {
		ElementTriplesBlock element = new ElementTriplesBlock(bgp);
		Query query = new Query();
		query.setQuerySelectType();
		query.setQueryResultStar(true);
		query.setQueryPattern(element);
		return query;
	}


	/**
	 * Uses the same pattern as template and WHERE clause, so each match yields the pattern's own
	 * triples with the variables filled in.
	 */
	public static Query bgpToConstructQuery(BasicPattern bgp) {
		Query query = new Query();
		query.setQueryConstructType();
		
		Template template = new Template(bgp);
		query.setConstructTemplate(template);

		Element element = new ElementTriplesBlock(bgp);
		query.setQueryPattern(element);
		return query;
	}
	
	
	/*
	 * Freeze and defreeze functions:
	 */

	static String frozenVarsNS = "http://example.org/frozen-var/";

	/**
	 * Freeze BGP variables.
	 * 
	 * @param bgp BGP in Jena BasicPattern data model.
	 * @return Jena model representation of the frozen BGP.
	 */
	public static Model freeze(BasicPattern bgp) {
		// A model is a set of statements, so triples that freeze to the same statement are stored
		// once.
		Model m = ModelFactory.createDefaultModel();
		for (Triple t : bgp) {
			m.add( freeze(t) );
		}
		return m;
	}

	/**
	 * Freeze triple.
	 * 
	 * @param t Triple in Jena triples data model.
	 * @return Jena model statement representation of the frozen triple.
	 */
	public static Statement freeze(Triple t) {
		Node s = t.getSubject();
		Node p = t.getPredicate();
		Node o = t.getObject();

		Resource subject;
		// A variable node's string form keeps its leading '?', so ?x becomes the namespace
		// followed by ?x; defreeze depends on this.
		if(s.isVariable()) subject = ResourceFactory.createResource( frozenVarsNS+s.toString() );
		else subject = ResourceFactory.createResource( s.toString() );
		
		Property predicate;
		if(p.isVariable()) predicate = ResourceFactory.createProperty( frozenVarsNS+p.toString() );
		else predicate = ResourceFactory.createProperty( p.toString() );

		RDFNode objectNode;
		// A variable object becomes a resource; a literal is rebuilt with its language tag or its
		// datatype so it stays a literal.
		if(o.isVariable()) objectNode = ResourceFactory.createResource( frozenVarsNS+o.toString() );
		else if(o.isLiteral()) {
			// A literal with no datatype keeps its language tag, if any; otherwise the datatype is kept.
			if(o.getLiteralDatatypeURI() == null) objectNode = ResourceFactory.createLangLiteral(o.getLiteralLexicalForm(), o.getLiteralLanguage());
			else objectNode = ResourceFactory.createTypedLiteral(o.getLiteralLexicalForm(), o.getLiteralDatatype());
		}
		else objectNode = ResourceFactory.createResource( o.toString() );

		return ResourceFactory.createStatement(subject, predicate, objectNode);
	}

	/**
	 * Freeze variable.
	 * 
	 * @param v Variable.
	 * @return Jena node IRI representation of the frozen variable.
	 */
	public static Node freeze(Var v) {
		// Gives the same IRI that freeze(Triple) gives for this variable, since the string form of
		// a Var also starts with '?'.
		return NodeFactory.createURI( frozenVarsNS + v.toString() );
	}

	/**
	 * Defreeze model representing frozen BGP.
	 * 
	 * @param model Model
	 * @return BasicPattern of the BGP after defreeze.
	 */
	public static BasicPattern defreeze(Model model) {
		List<Triple> tripleList = new ArrayList<Triple>();

		// Statements come back in the model's own order, not the pattern's, and repeated triples
		// are gone.
		StmtIterator stmtIt = model.listStatements();

		while (stmtIt.hasNext()) {
			Statement stmt = stmtIt.next();
			Triple t = defreeze( stmt.asTriple() );
			tripleList.add(t);
		}

		return BasicPattern.wrap( tripleList );
	}

	/**
	 * Defreeze frozen triple.
	 * 
	 * @param triple Triple pattern in frozen form.
	 * @return Triple after defreeze.
	 */
	public static Triple defreeze(Triple triple) {
		return Triple.create(	defreeze(triple.getSubject()), 
								defreeze(triple.getPredicate()), 
								defreeze(triple.getObject()) );
	}

	/**
	 * Defreeze frozen variable.
	 * 
	 * @param n Node
	 * @return Node after defreeze
	 */
	public static Node defreeze(Node n) {
		// Nodes that are not IRIs in the frozen namespace are returned unchanged.
		Node result = n;
		String nAsStr = result.toString();
		// frozen names carry the leading '?' of the variable, which is skipped here
		if(result.isURI() && nAsStr.startsWith(frozenVarsNS)) {
			result = Var.alloc( nAsStr.substring((frozenVarsNS.length()+1)) );
		}
		return result;
	}
	
	
	/*
	 * Equivalence functions:
	 */
	
	
	public static List<Binding> areBGPsEquivalent(BasicPattern bgp1, BasicPattern bgp2) {
		// Tests containment both ways; an empty list means either direction found no mapping,
		// otherwise the mappings from bgp2's variables into frozen bgp1 are returned.
		List<Binding> containmentMapping1 = isContainedBy(bgp1, bgp2);
		List<Binding> containmentMapping2 = isContainedBy(bgp2, bgp1);
		
		if (containmentMapping1.isEmpty() || containmentMapping2.isEmpty()) {
			return new ArrayList<>();
		} else {
			return containmentMapping1;
		}
	}
	
	/**
	 * Freezes bgp1 into a model and runs bgp2 as SELECT * over it, so a binding exists only when
	 * every triple of bgp2 can be matched in bgp1; e.g. bgp1 {?a p ?b} and bgp2 {?x p ?y} give one
	 * binding x to frozen ?a, y to frozen ?b. Bound values are frozen IRIs; defreeze turns them
	 * back into variables.
	 */
	public static List<Binding> isContainedBy(BasicPattern bgp1, BasicPattern bgp2) {
		List<Binding> containmentMapping = new ArrayList<Binding>();
		Model frozenBGP1 = freeze(bgp1);
		Query qBGP2 = QueryToolkit.bgpToSelectQuery(bgp2);
		QueryExecution qExec = QueryExecutionFactory.create(qBGP2, frozenBGP1);
		ResultSet rs = qExec.execSelect();
		while (rs.hasNext()) {
			Binding binding = rs.nextBinding();
			
			containmentMapping.add(binding);
		}
		// Bindings are all read into the list before the execution is closed.
		qExec.close();
		
		return containmentMapping;
	}
}
