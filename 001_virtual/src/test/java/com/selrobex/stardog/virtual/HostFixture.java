package com.selrobex.stardog.virtual;

import com.selrobex.stardog.db.ConnectableFactory;
import com.selrobex.stardog.index.Index;
import com.selrobex.stardog.index.InMemoryIndex;
import com.selrobex.stardog.index.dictionary.InMemoryMappingDictionary;
import com.selrobex.stardog.index.dictionary.MappingDictionary;
import com.selrobex.stardog.plan.PlanNode;
import com.selrobex.stardog.plan.PlanVarInfo;
import com.selrobex.stardog.plan.eval.ExecutionContext;
import com.selrobex.stardog.plan.eval.service.Service;
import com.selrobex.stardog.plan.eval.service.ServiceQuery;
import com.selrobex.stardog.virtual.example.HostExample;
import com.google.common.collect.Iterables;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.openrdf.model.Value;

/**
 * Plays the host for the tests: its injector with the plug-in's module, a system index, a dictionary and a fresh H2
 * database. DEPT(ID, NAME) and EMP(ID, NAME, SALARY, DEPT_ID references DEPT); Carl has no salary and no department.
 */
public final class HostFixture {

    private static final AtomicInteger DBS = new AtomicInteger();

    /** R2RML for the database: ex:Dept and ex:Emp (ex:name, ex:salary, ex:dept to the department). */
    public static final String MAPPINGS = HostExample.MAPPINGS;

    public final Index index;

    public final String url;

    public final Injector injector;

    public final VirtualGraphRegistry registry;

    public final VirtualGraphService service;

    public final ConnectableFactory factory;

    public final MappingDictionary dict = new InMemoryMappingDictionary();

    /** A fresh host over a fresh database. */
    public HostFixture() throws Exception {
        this(new InMemoryIndex(), "jdbc:h2:mem:vg" + DBS.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
        HostExample.createDatabase(url);
    }

    private HostFixture(Index theIndex, String theUrl) {
        index = theIndex;
        url = theUrl;
        injector = HostExample.createInjector(index);
        registry = injector.getInstance(VirtualGraphRegistry.class);
        service = (VirtualGraphService) Iterables.getOnlyElement(injector.getInstance(Key.get(new TypeLiteral<Set<Service>>() {})));
        factory = Iterables.getOnlyElement(injector.getInstance(Key.get(new TypeLiteral<Set<ConnectableFactory>>() {})));
    }

    /** The host started again on the same system index and database, the old one closed. */
    public HostFixture restart() {
        registry.close();
        return new HostFixture(index, url);
    }

    /** Options text for this database, plus any extra lines. */
    public String options(String... theExtra) {
        return HostExample.options(url) + String.join("\n", theExtra);
    }

    public static PlanVarInfo varInfo(int... theVars) {
        Map<Integer, String> aNames = new HashMap<>();
        for (int aVar : theVars) {
            aNames.put(aVar, "v" + aVar);
        }
        return new PlanVarInfo(aNames);
    }

    /** The query the host plans for SERVICE &lt;virtual://graph&gt; { body }. */
    public ServiceQuery query(String theGraph, PlanNode theBody) {
        return service.createQuery(VirtualGraphs.term(theGraph), theBody);
    }

    /** Evaluates the body against the graph; one row per solution, the values of theVars in order (null: unbound). */
    public List<List<Value>> evaluate(String theGraph, PlanNode theBody, int... theVars) throws Exception {
        return HostExample.rows(query(theGraph, theBody).evaluate(new ExecutionContext(dict), null, varInfo(theVars)), dict, theVars);
    }
}
