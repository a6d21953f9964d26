/*
 * Creates one Persistence on the first getPersistence call and returns that same instance on every
 * later call.
 */
package it.pelsarex.inf.model;

public class PersistenceFactory {
    private static Persistence persistence = null;

    private PersistenceFactory() {
    }

    public static Persistence getPersistence() {
        if (persistence == null) {
            persistence = new Persistence();
        }
        return persistence;
    }
}
