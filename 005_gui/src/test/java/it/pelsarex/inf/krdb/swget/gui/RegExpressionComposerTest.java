/*
 * Drives the path filter composer through its buttons on the event thread and reads back the text
 * area, the main window's field and any error dialog. Every Swing call runs inside edt.
 * dialogAfter, however, queues its click and polls from the test thread, since a modal error
 * dialog would otherwise block the test until dismissed. Components are found in the component
 * tree by type, and buttons also by label.
 */
package it.pelsarex.inf.krdb.swget.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Runs on a display (Xvfb in CI). Error dialogs are found and dismissed by the test. */
class RegExpressionComposerTest {

	@Test
	void composesInTheComposerAndHandsItToTheWindow() throws Throwable {
		SwgetGUI window = edt(SwgetGUI::new);
		JTextField shown = find(window, JTextField.class, null);
		// The composer is created by the window's constructor and reached through its
		// package-level field.
		RegExpressionComposer composer = window.composer;
		JTextArea filter = find(composer, JTextArea.class, null);

		edt(() -> {
			button(window, "Compose Path Filter").doClick();
			assertTrue(composer.isVisible());
			find(composer, JComboBox.class, null).setSelectedItem("foaf:maker");
			button(composer, "Add Predicate").doClick();
			select(filter, 0, filter.getText().length());
			button(composer, "Add Kleene (*)").doClick();
			button(composer, "Add Path Filter").doClick();
			assertFalse(composer.isVisible());
			assertEquals("(<foaf:maker>)*", shown.getText());

			// Reopened, changed and closed: the window keeps its expression
			button(window, "Compose Path Filter").doClick();
			assertEquals("(<foaf:maker>)*", filter.getText());
			filter.setText("<owl:sameAs>");
			// Closing the composer window disposes it, and the main field keeps the expression
			// composed before rather than the edited text.
			composer.dispatchEvent(new WindowEvent(composer, WindowEvent.WINDOW_CLOSING));
			assertFalse(composer.isDisplayable());
			assertEquals("(<foaf:maker>)*", shown.getText());
			window.dispose();
			return null;
		});
	}

	@ParameterizedTest
	@CsvSource({ "Add Kleene (*), kleene, (<foaf:maker>)*", "Add One or More Rep (+), plus, (<foaf:maker>)+",
			"Set Possibly Missing (?), possibly missing, (<foaf:maker>)?", "Add Repetitions, repetitions, (<foaf:maker>)<2-2>" })
	void operatorNeedsAGroupSelected(String label, String operator, String applied) throws Throwable {
		RegExpressionComposer composer = edt(() -> new RegExpressionComposer(new GUI() {
		}));
		JTextArea filter = find(composer, JTextArea.class, null);
		AbstractButton op = button(composer, label);
		edt(() -> {
			composer.setExpression("<foaf:maker>");
			// A bare caret gives the no-selection message; the range 1 to 5 covers only "foaf" and
			// is refused; in both cases the text stays unchanged.
			select(filter, 3, 3);
			return null;
		});
		assertEquals("No text selected for applying the " + operator + " operator", dialogAfter(op));
		edt(() -> select(filter, 1, 5));
		assertTrue(dialogAfter(op).startsWith("The selected text is not correct for applying the "));
		assertEquals("<foaf:maker>", edt(filter::getText));

		edt(() -> {
			// The whole predicate, 0 to 12, gets wrapped in parentheses followed by the operator's
			// suffix.
			select(filter, 0, 12);
			op.doClick();
			assertEquals(applied, filter.getText());
			composer.dispose();
			return null;
		});
	}

	@Test
	void buttonsUseTheSelectionAndCaretOfTheTextAsItIsNow() throws Throwable {
		RegExpressionComposer composer = edt(() -> new RegExpressionComposer(new GUI() {
		}));
		JTextArea filter = find(composer, JTextArea.class, null);
		AbstractButton kleene = button(composer, "Add Kleene (*)");
		edt(() -> {
			composer.setExpression("<foaf:maker>");
			select(filter, 0, 12);
			kleene.doClick();
			return null;
		});
		// Pressed again, the operator finds the selection gone with the text it applied to
		assertEquals("No text selected for applying the kleene operator", dialogAfter(kleene));
		assertEquals("(<foaf:maker>)*", edt(filter::getText));
		edt(() -> {
			// The selected predicate deleted as a key press does, the next one goes at the caret
			select(filter, 1, 13).replaceSelection("");
			button(composer, "Add Predicate").doClick();
			// The inserted predicate is the combo box's initial item, placed where the caret was
			// left after the deletion.
			assertEquals("(<owl:sameAs>)*", filter.getText());
			composer.dispose();
			return null;
		});
	}

	@Test
	void emptyQueryIsRefused() throws Throwable {
		RegExpressionComposer composer = edt(() -> new RegExpressionComposer(new GUI() {
		}));
		JTextArea filter = find(composer, JTextArea.class, null);
		assertEquals("Cannot add an empty query", dialogAfter(button(composer, "Add Query")));
		assertEquals("", edt(filter::getText));
		edt(() -> {
			composer.dispose();
			return null;
		});
	}

	/** Selects as the user does; the composer follows the caret, so no mouse event is needed. */
	private static JTextArea select(JTextArea area, int start, int end) {
		area.select(start, end);
		return area;
	}

	/** Clicks, waits for the error dialog, dismisses it and returns its message. */
	private static String dialogAfter(AbstractButton b) throws Throwable {
		// The click is queued rather than run through edt, because the modal dialog would keep
		// invokeAndWait from returning.
		SwingUtilities.invokeLater(b::doClick);
		AtomicReference<String> message = new AtomicReference<>();
		// Polls up to 500 times at 20 ms, about ten seconds; if no dialog shows, null is returned
		// and the caller's assertion fails.
		for (int i = 0; i < 500 && message.get() == null; i++) {
			Thread.sleep(20);
			edt(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing()) {
						// Disposing the showing dialog closes it, which lets the queued click
						// return.
						message.set((String) find(w, JOptionPane.class, null).getMessage());
						w.dispose();
					}
				return null;
			});
		}
		return message.get();
	}

	private static AbstractButton button(Container c, String text) {
		return find(c, AbstractButton.class, text);
	}

	private static <T> T find(Component c, Class<T> type, String text) {
		// A label is compared only when one is given, and then the component is cast to
		// AbstractButton, so a text is only meaningful when looking for buttons.
		if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	private static <T> T edt(Callable<T> task) throws Throwable {
		FutureTask<T> run = new FutureTask<>(task);
		SwingUtilities.invokeAndWait(run);
		try {
			return run.get();
		} catch (ExecutionException e) {
			// The task's own exception, such as a failed assertion, is rethrown instead of the
			// wrapper, so failures inside edt report as usual.
			throw e.getCause();
		}
	}
}
