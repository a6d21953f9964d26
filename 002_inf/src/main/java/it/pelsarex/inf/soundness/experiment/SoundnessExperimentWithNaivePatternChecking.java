/*
 * Runs a timing benchmark for queries with negation against a TDB store directory in three phases:
 * plain query evaluation, answer soundness checking (evaluation plus filtering through
 * completeness templates), and pattern soundness checking by an optimized and a naive method. Each
 * phase can warm up untimed first, then times every query observationRepeats times. Each timed
 * query opens a fresh CompletenessReasoner and closes it afterwards, so the shared reasoner
 * variable is reassigned and closed many times. Results go into one Observation per query, matched
 * by list index, and are printed as statistics at the end.
 */
package it.pelsarex.inf.soundness.experiment;

import com.hp.hpl.jena.sparql.engine.binding.Binding;

import it.pelsarex.inf.completeness.CompletenessReasoner;
import it.pelsarex.inf.completeness.CompletenessStatement;
import it.pelsarex.inf.completeness.CompletenessTemplate;
import it.pelsarex.inf.completeness.ConstantMap;
import it.pelsarex.inf.completeness.SignatureFactory;
import it.pelsarex.inf.semweb.QueryToolkit;
import it.pelsarex.inf.semweb.QueryWithNegation;
import it.pelsarex.inf.soundness.SoundnessReasoner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Experiment: measures query evaluation and pattern soundness checking times, comparing the
 * optimized pattern soundness check with the naive one based on unfolded completeness statements.
 */
public class SoundnessExperimentWithNaivePatternChecking {

    /**
     * Number of timed passes over the whole query list in each phase; each pass adds one timing
     * per query to that query's Observation lists.
     */
    static int observationRepeats = 10;
    /**
     * When true, each phase first runs its check on every query without timing, and those results
     * are discarded.
     */
    static boolean warmingUpFlag = true;
    /**
     * Case 3 and case 4 both fall into the two-pattern generator; case 4 additionally switches
     * template generation to per-triple-pattern templates.
     */
    static int experimentCase = 1; // cases: (1: one TP) (2: one TP, one TP) (5: three TPs) (other: two TPs) (4: templates per triple pattern)

    static String TDB_DIR = "tdb-PREPROCESSED-wikidata-simple-statements-20160201";
    static String queriesFile = "test-queries.txt";

    public static void main(String[] args) {

        // If the relative directory does not exist, the name is prefixed with a fixed absolute
        // folder; that path is not checked for existence.
        if(!Files.isDirectory(Paths.get(TDB_DIR)))
            TDB_DIR = "C:\\Users\\user\\Documents\\Datasets\\" + TDB_DIR;

        // Arguments are positional: repeats, warm-up (0 disables, any other integer keeps it on),
        // case, and queries file. If any argument is given, all four are needed. For example, "5 0
        // 4 q.txt" gives 5 repeats, no warm-up and case 4.
        if(args.length>0) {

            observationRepeats = Integer.parseInt(args[0]);

            if(Integer.parseInt(args[1]) == 0)
                warmingUpFlag = false;

            experimentCase = Integer.parseInt(args[2]);

            queriesFile = args[3];
        }

        System.out.println("##### OBSERVATION REPEAT(S): " + observationRepeats);
        System.out.println("##### WITH WARMING UP: " + warmingUpFlag);
        System.out.println("##### EXPERIMENT CASE: " + experimentCase);
        System.out.println("##### QUERIES FILENAME: " + queriesFile);

        List<QueryWithNegation> queriesWithNegation;

        // The chosen generator turns each read query into a positive part plus negated parts,
        // which the soundness checks consume separately.
        if(experimentCase == 1)
            queriesWithNegation = QueryToolkit.genQueriesWithNegationOneTP( QueryToolkit.readQueries(queriesFile) );
        else if(experimentCase == 2)
            queriesWithNegation = QueryToolkit.genQueriesWithNegationOneTPOneTP( QueryToolkit.readQueries(queriesFile) );
        else if(experimentCase == 5)
            queriesWithNegation = QueryToolkit.genQueriesWithNegationThreeTPs( QueryToolkit.readQueries(queriesFile) );
        else
            queriesWithNegation = QueryToolkit.genQueriesWithNegationTwoTPs( QueryToolkit.readQueries(queriesFile) );

        System.out.println("##### QUERIES:\n" + queriesWithNegation + "\n");

        List<Observation> observations = new ArrayList<>();

        // Observations are created in query order, so index j links a query to its Observation in
        // every later loop.
        for(QueryWithNegation queryWithNegation : queriesWithNegation)
            observations.add( new Observation(queryWithNegation.toString(), queryWithNegation.getLength()) );

        CompletenessReasoner reasoner = new CompletenessReasoner(TDB_DIR);

        if(warmingUpFlag) {

            System.out.println("##### WARMING UP FOR QUERY EVALUATIONS:");

            for(QueryWithNegation queryWithNegation : queriesWithNegation) {

                System.out.println("Evaluating:\n"+queryWithNegation);

                // Three untimed evaluations per query.
                reasoner.evalSELECT(queryWithNegation.getQuery());
                reasoner.evalSELECT(queryWithNegation.getQuery());
                reasoner.evalSELECT(queryWithNegation.getQuery());
            }
        }

        System.out.println("##### QUERY EVALUATIONS:");
        // The reasoner is closed here because each timed evaluation below opens its own instance.
        // When warm-up is off, this closes an instance that was never used.
        reasoner.close();

        for(int i=0; i<observationRepeats; i++) {

            for(int j=0; j<queriesWithNegation.size(); j++) {

                QueryWithNegation queryWithNegation = queriesWithNegation.get(j);

                System.out.println(queryWithNegation);
                // A fresh reasoner per query keeps every timed evaluation starting from a newly
                // opened store.
                reasoner = new CompletenessReasoner(TDB_DIR);

                // The interval covers only evalSELECT, not reasoner construction, printing or
                // closing.
                long startTime = System.nanoTime();
                List<Binding> queryEvalResults = reasoner.evalSELECT(queryWithNegation.getQuery());
                long endTime = System.nanoTime();

                long elapsedTime = endTime-startTime;
                int queryResultsSize = queryEvalResults.size();

                System.out.println(queryResultsSize + " results, " + "with elapsed time: " + elapsedTime);

                observations.get(j).getQueryEvaluations().add( elapsedTime );
                // The size is overwritten on every repeat, so the last repeat's value is kept.
                observations.get(j).setQueryResultsSize( queryResultsSize );

                reasoner.close();
            }

            System.out.println("---");
        }

        reasoner = new CompletenessReasoner(TDB_DIR);
        System.out.println();

        System.out.println("##### GENERATING COMPLETENESS TEMPLATES:");

        List<CompletenessTemplate> answerSoundnessTemplates;

        // For case 4, templates are generated per triple pattern instead of per query pattern.
        if(experimentCase!=4)// USING-TRIPLE-PATTERNS
            answerSoundnessTemplates = reasoner.genCompletenessTemplatesForAnswerSoundness(queriesWithNegation);
        else
            answerSoundnessTemplates = reasoner.genCompletenessTemplatesForAnswerSoundnessPerTriplePattern(queriesWithNegation);

        System.out.println("\n##### GENERATED COMPLETENESS TEMPLATES: " + answerSoundnessTemplates.size() + "\n");

        // Counts printed before and after show how many generated templates were redundant.
        answerSoundnessTemplates = CompletenessTemplate.removeRedundancies(answerSoundnessTemplates);

        System.out.println("##### NON-REDUNDANT TEMPLATES: " + answerSoundnessTemplates.size() + "\n");

        // Templates are grouped under signature keys. The list is then replaced by an empty one,
        // so only templateMap feeds the answer soundness phase.
        HashMap<String, List<CompletenessTemplate>> templateMap = SignatureFactory.getSignatureMapForTemplates(answerSoundnessTemplates);
        answerSoundnessTemplates = new ArrayList<>();

            if(warmingUpFlag) {

                System.out.println("##### WARMING UP ANSWER SOUNDNESS:\n");

                // Closes the reasoner opened just before template generation; each warm-up query
                // gets its own instance.
                reasoner.close();

                for(QueryWithNegation queryWithNegation : queriesWithNegation) {

                    reasoner = new CompletenessReasoner(TDB_DIR);

                    System.out.println("Checking answer soundness of:\n"+queryWithNegation);
                    // Warm-up runs once per query here, unlike the three runs in the other phases.
                    // It uses the variant that takes the positive part, while the timed runs pass
                    // pre-evaluated bindings.
                    SoundnessReasoner.getSoundAnswersOptimized(queryWithNegation.posPart, queryWithNegation.negParts,
                            templateMap, reasoner);

                    reasoner.close();
                }

                reasoner = new CompletenessReasoner(TDB_DIR);
            }

            System.out.println("##### ANSWER SOUNDNESS CHECKING:");
            reasoner.close();

            for(int i=0; i<observationRepeats; i++) {

                for(int j=0; j<queriesWithNegation.size(); j++) {

                    QueryWithNegation queryWithNegation = queriesWithNegation.get(j);

                    reasoner = new CompletenessReasoner(TDB_DIR);

                    // query evaluation
                    long queryEvalStartTime = System.nanoTime();
                    // Evaluation is timed apart from checking, and its answers are handed to the
                    // check, so the two costs can be reported separately.
                    List<Binding> answersToCheck = reasoner.evalSELECT(queryWithNegation.getQuery());
                    long queryEvalEndTime = System.nanoTime();
                    long queryEvalElapsedTime = queryEvalEndTime-queryEvalStartTime;

                    // answer soundness checking
                    long answerSoundnessCheckStartTime = System.nanoTime();
                    // Only the negated parts are passed, since the positive part has already been
                    // evaluated into answersToCheck.
                    List<Binding> soundAnswers = SoundnessReasoner.getSoundAnswersOptimizedFromBindings(answersToCheck, queryWithNegation.negParts,
                            templateMap, reasoner);
                    long answerSoundnessCheckEndTime = System.nanoTime();
                    long answerSoundnessCheckElapsedTime = answerSoundnessCheckEndTime-answerSoundnessCheckStartTime;

                    // The total is the sum of both intervals; for example, 2,000,000 ns evaluation
                    // plus 500,000 ns checking gives 2,500,000 ns.
                    long queryEvalAndAnswerSoundnessTime = queryEvalElapsedTime + answerSoundnessCheckElapsedTime;
                    int soundAnswersSize = soundAnswers.size();

                    System.out.println("#Sound answers: " + soundAnswersSize + ", with Query Evaluation time: " + queryEvalElapsedTime
                            + ", with Answer Soundness Check time: " + answerSoundnessCheckElapsedTime + ", with total time: " + queryEvalAndAnswerSoundnessTime);

                    // Three timing lists per Observation grow in step, one entry each per repeat.
                    observations.get(j).getQueryEvaluationsInAnswerSoundnessChecks().add( queryEvalElapsedTime );
                    observations.get(j).getAnswerSoundnessChecksWithoutQueryEvaluation().add( answerSoundnessCheckElapsedTime );
                    observations.get(j).getAnswerSoundnessChecks().add( queryEvalAndAnswerSoundnessTime );
                    observations.get(j).setSoundAnswersSize( soundAnswersSize );

                    reasoner.close();
                }

                System.out.println("---");
            }

        reasoner = new CompletenessReasoner(TDB_DIR);
        System.out.println();
        // The map is emptied, and the templates below are regenerated from the queries rather than
        // reused.
        templateMap = new HashMap<>();

        System.out.println("##### GENERATING COMPLETENESS STATEMENTS:");

        List<CompletenessTemplate> patternSoundnessTemplates = new ArrayList<>();

        // answerSoundnessTemplates is reassigned here, so the same case-4 switch applies to this
        // phase.
        if(experimentCase!=4)// USING-TRIPLE-PATTERNS
            answerSoundnessTemplates = reasoner.genCompletenessTemplatesForAnswerSoundness(queriesWithNegation);
        else
            answerSoundnessTemplates = reasoner.genCompletenessTemplatesForAnswerSoundnessPerTriplePattern(queriesWithNegation);

        answerSoundnessTemplates = CompletenessTemplate.removeRedundancies(answerSoundnessTemplates);
        patternSoundnessTemplates.addAll(answerSoundnessTemplates);
        // The template set for pattern soundness combines the answer soundness templates with
        // templates specific to pattern soundness.
        patternSoundnessTemplates.addAll( reasoner.genCompletenessTemplatesForPatternSoundness(queriesWithNegation) );

        List<CompletenessStatement> statements = new ArrayList<>();

        for(CompletenessTemplate template : patternSoundnessTemplates) {

            // Each template is unfolded into concrete statements. The naive check scans this flat
            // list, while the optimized check uses the ConstantMap built from it.
            List<CompletenessStatement> statementsOfTemplate = template.unfold();

            statements.addAll(statementsOfTemplate);
        }

        patternSoundnessTemplates = new ArrayList<>();

        System.out.println("\n##### GENERATED COMPLETENESS STATEMENTS FOR PATTERN SOUNDNESS: " + statements.size() + "\n");

        // The map is built from the same statements the naive check receives, so both methods work
        // from identical input.
        ConstantMap constantMap = new ConstantMap(statements);

        if(warmingUpFlag) {

            System.out.println("##### WARMING UP PATTERN SOUNDNESS:\n");

            reasoner.close();

            for(QueryWithNegation queryWithNegation : queriesWithNegation) {

                reasoner = new CompletenessReasoner(TDB_DIR);

                System.out.println("Checking pattern soundness of:\n"+queryWithNegation);
                // Three untimed runs per query, on the same reasoner instance.
                SoundnessReasoner.checkSchemaSoundnessOptimized(queryWithNegation.posPart, queryWithNegation.negParts,
                        constantMap, reasoner);
                SoundnessReasoner.checkSchemaSoundnessOptimized(queryWithNegation.posPart, queryWithNegation.negParts,
                        constantMap, reasoner);
                SoundnessReasoner.checkSchemaSoundnessOptimized(queryWithNegation.posPart, queryWithNegation.negParts,
                        constantMap, reasoner);

                reasoner.close();
            }

            reasoner = new CompletenessReasoner(TDB_DIR);
        }

        System.out.println("##### PATTERN SOUNDNESS CHECKING:");

        reasoner.close();

        for(int i=0; i<observationRepeats; i++) {

            for(int j=0; j<queriesWithNegation.size(); j++) {

                QueryWithNegation queryWithNegation = queriesWithNegation.get(j);

                reasoner = new CompletenessReasoner(TDB_DIR);

                // pattern soundness checking
                long startTime = System.nanoTime();
                // Within one iteration both checks share the reasoner opened for it, and the
                // optimized check runs first.
                boolean isSound = SoundnessReasoner.checkSchemaSoundnessOptimized(queryWithNegation.posPart, queryWithNegation.negParts,
                        constantMap, reasoner);
                long endTime = System.nanoTime();
                long elapsedTime = endTime-startTime;

                System.out.println("#Sound graph pattern: " + isSound + ", with time elapsed " + elapsedTime);

                // Only the optimized result is stored as the soundness flag; the naive result is
                // only printed.
                observations.get(j).setPatternSoundnessFlag( isSound );
                observations.get(j).getPatternSoundnessChecks().add( elapsedTime );

                // naive version
                startTime = System.nanoTime();
                // The naive check gets the unfolded statement list instead of the ConstantMap.
                isSound = SoundnessReasoner.checkSchemaSoundnessNaive(queryWithNegation.posPart, queryWithNegation.negParts,
                        statements,
                        reasoner);
                endTime = System.nanoTime();
                elapsedTime = endTime-startTime;

                System.out.println("# (NAIVE) Sound graph pattern: " + isSound + ", with time elapsed " + elapsedTime);

                // The naive timing goes to its own list, kept parallel to the optimized timings
                // for comparison.
                observations.get(j).getPatternSoundnessChecksNaive().add( elapsedTime );

                reasoner.close();
            }

            System.out.println("---");
        }

        // The reasoner is reopened here and only closed after the statistics are printed, without
        // being used in between.
        reasoner = new CompletenessReasoner(TDB_DIR);

        System.out.println();
        System.out.println("##### STATISTICS:");
        // Prints the collected timings and counts for every query, in query order.
        Observation.printAll(observations);

        reasoner.close();
    }
}
