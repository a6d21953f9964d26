/*
 * Hands out one shared Model, created on the first getModel call and returned unchanged
 * afterwards.
 */
package it.pelsarex.inf.model;

public class ModelFactory {
    private static Model model = null;

    private ModelFactory() {
    }

    public static Model getModel() {
        if (model == null) {
            model = new Model();
        }
        return model;
    }
}
