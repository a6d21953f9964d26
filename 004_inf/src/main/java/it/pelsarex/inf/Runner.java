/*
 * Entry point: initializes the shared model first, then calls MainUI.registerLogin, so the UI code
 * runs only after the model is set up.
 */
package it.pelsarex.inf;

import it.pelsarex.inf.model.ModelFactory;
import it.pelsarex.inf.ui.MainUI;

public class Runner {

    public static void main(String[] args) {
        ModelFactory.getModel().initialize();
        MainUI.registerLogin();
    }
}
