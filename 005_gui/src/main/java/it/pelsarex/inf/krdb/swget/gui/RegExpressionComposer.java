/*
 * A non-resizable Swing window that helps a user build a path filter expression as plain text and
 * hand it to the parent window. The caret listener copies the current selection and caret offset
 * into fields. Each button reads those fields and splices something into the text: a predicate in
 * angle brackets, a query in square brackets, or an operator wrapped around the selection. It then
 * writes the whole text back with setText. Add Path Filter sends the text to the parent and hides
 * the window, while closing the window sends null instead.
 */
package it.pelsarex.inf.krdb.swget.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

public class RegExpressionComposer extends JFrame {

	private static final long serialVersionUID = 1L;
	private JTextArea filter;
	private JTextArea query;
	private JComboBox<String> comboBox;
	private JSpinner minRepetitions;
	private JSpinner maxRepetitions;

	/**
	 * Snapshot from the last caret event. When selected is non-null, the buttons replace the range
	 * initialPos to finalPos. Otherwise the insert buttons put their text at caretPos.
	 */
	private String selected;
	private int caretPos;
	private int initialPos;
	private int finalPos;

	/**
	 * Both the close handler and Add Path Filter cast this to SwgetGUI, so the GUI passed to the
	 * constructor must be a SwgetGUI or those actions throw ClassCastException.
	 */
	GUI parent;

	/**
	 * Replaces the whole expression text. The stored selection is cleared and the caret moves to
	 * the end.
	 */
	public void setExpression(String exp) {
		// The caret listener sees this replacement, so the next button press splices relative to
		// the new text, not the old one.
		this.filter.setText(exp);
	}

	/**
	 * Builds every component, packs the frame, centers it on the screen and leaves it hidden; the
	 * caller has to make it visible.
	 */
	public RegExpressionComposer(GUI par) {
		
		
		super("Path filter Composer");
		
		// On close, Swing first notifies the window listeners and then disposes, so the parent is
		// told there is no expression before the frame goes away.
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		
		addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
            	((SwgetGUI) parent).setPathExpression(null);
            }
        });
        
		this.setResizable(false);

		this.parent = par;

		getContentPane().setLayout(new BorderLayout());
		
		// Panel with the input
		JPanel inputPanel = new JPanel();
		getContentPane().add(inputPanel, BorderLayout.CENTER);
		GridBagLayout gbl_inputPanel = new GridBagLayout();
		// All widths and heights are zero, so each cell takes the size of its component. The
		// trailing Double.MIN_VALUE entries close the weight arrays.
		gbl_inputPanel.columnWidths = new int[15];
		gbl_inputPanel.rowHeights = new int[7];
		gbl_inputPanel.columnWeights = new double[] { 0.0, 1.0, 0.0, 1.0, 1.0, 1.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 1.0, Double.MIN_VALUE };
		gbl_inputPanel.rowWeights = new double[] { 0.0, 1.0, 0.0, 0.0, 1.0, 1.0, Double.MIN_VALUE };
		inputPanel.setLayout(gbl_inputPanel);

		
		
		// Text area for display the regular expression
		
		filter = new JTextArea();
		filter.setRows(4);
		filter.setLineWrap(true);
		
		
		// The scroll pane, not the text area itself, is what gets placed in the grid.
		JScrollPane jp = new JScrollPane(filter);
		// Selection and caret are recorded here, on every caret move, and every insert and
		// operator button reads these fields. So they follow mouse and keyboard selections and
		// edits, and each button's own change of the text. Until the first move, caretPos is 0
		// and the selection fields are null or 0.
		filter.addCaretListener(new CaretListener() {

			public void caretUpdate(CaretEvent e) {
				selected = filter.getSelectedText();
				caretPos = filter.getCaretPosition();
				initialPos = filter.getSelectionStart();
				finalPos = filter.getSelectionEnd();
			}
		});

		GridBagConstraints gbc_filter = new GridBagConstraints();
		gbc_filter.insets = new Insets(0, 0, 5, 5);
		// The expression area spans nine columns of row 0, across the controls placed below it.
		gbc_filter.gridwidth = 9;
		gbc_filter.fill = GridBagConstraints.HORIZONTAL;
		gbc_filter.gridx = 0;
		gbc_filter.gridy = 0;

		inputPanel.add(jp, gbc_filter);


		filter.setColumns(10);
		
		// List with the options and parameters for add to the expression

		// Panel for add Predicates
		JPanel panel_6 = new JPanel();
		panel_6.setBorder(new TitledBorder(null, "Predicates", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_panel_6 = new GridBagConstraints();
		gbc_panel_6.gridwidth = 3;
		gbc_panel_6.insets = new Insets(0, 0, 5, 5);
		gbc_panel_6.fill = GridBagConstraints.BOTH;
		gbc_panel_6.gridx = 1;
		gbc_panel_6.gridy = 1;
		inputPanel.add(panel_6, gbc_panel_6);

		// List with the different predicates
		this.comboBox = new JComboBox<String>();
		comboBox.setModel(new DefaultComboBoxModel<String>(new String[] { "owl:sameAs", "rdfs:seeAlso", "foaf:maker", "scholar:citedby" }));
		// Because the box is editable, the selected item can be any text the user typed, not only
		// one of the four listed names.
		comboBox.setEditable(true);
		panel_6.add(comboBox);

		// Button that adds the predicate selected in the expression
		JButton add = new JButton("Add Predicate");
		add.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {

				// The item is wrapped as it is, so owl:sameAs becomes <owl:sameAs>.
				String pred = (String) comboBox.getSelectedItem();
				pred = "<" + pred + ">";
				String actual = filter.getText();
				// With a selection, the predicate replaces it: in abcd with bc selected (1 to 3),
				// <p> gives a<p>d. With no selection and caret 1 in ab, it gives a<p>b. Empty text
				// becomes just the predicate. If caretPos is -1, the text is set back unchanged.
				if (selected != null) {
					actual = actual.substring(0, initialPos) + pred + actual.substring(finalPos);
				} else {
					if (actual.length() == 0)
						actual = pred;
					else if (caretPos != -1)
						actual = actual.substring(0, caretPos) + pred + actual.substring(caretPos);
				}
				filter.setText(actual);

			}
		});
		panel_6.add(add);

		JButton kleene = new JButton("Add Kleene (*)");
		kleene.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {

				// With no selection, the user gets an error dialog and the text is untouched.
				if (selected == null)
					JOptionPane.showMessageDialog(RegExpressionComposer.this, "No text selected for applying the kleene operator", "Error", JOptionPane.ERROR_MESSAGE);
				else {
					// Accepted selections are (…), <…>, ACT=[…], or text starting with < and
					// ending with ]. The check is on the exact selected text, so surrounding
					// spaces or a bare […] query are rejected. A result such as (<p>)* ends in *
					// and fails this check itself, but its inner (<p>) can still be selected and
					// wrapped again.
					if ((selected.startsWith("(") && selected.endsWith(")")) || (selected.startsWith("<") && selected.endsWith(">")) || (selected.startsWith("ACT=[") && selected.endsWith("]"))|| (selected.startsWith("<") && selected.endsWith("]"))) {
						String actual = filter.getText();
						// Example: selecting <foaf:maker> in a<foaf:maker>b gives
						// a(<foaf:maker>)*b.
						actual = actual.substring(0, initialPos) + "(" + selected + ")*" + actual.substring(finalPos);
						filter.setText(actual);
					} else
						JOptionPane.showMessageDialog(RegExpressionComposer.this, "The selected text is not correct for applying the kleene operator", "Error", JOptionPane.ERROR_MESSAGE);

				}

			}
		});

		GridBagConstraints gbc_kleene = new GridBagConstraints();
		gbc_kleene.fill = GridBagConstraints.HORIZONTAL;
		gbc_kleene.insets = new Insets(0, 0, 5, 5);
		gbc_kleene.gridx = 1;
		gbc_kleene.gridy = 3;
		inputPanel.add(kleene, gbc_kleene);

		JButton plus = new JButton("Add One or More Rep (+)");
		plus.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {

				if (selected == null)
					JOptionPane.showMessageDialog(RegExpressionComposer.this, "No text selected for applying the plus operator", "Error", JOptionPane.ERROR_MESSAGE);
				else {
					// This uses the same check as the Kleene button. For example, <p> becomes
					// (<p>)+.
					if ((selected.startsWith("(") && selected.endsWith(")")) || (selected.startsWith("<") && selected.endsWith(">")) || (selected.startsWith("ACT=[") && selected.endsWith("]"))|| (selected.startsWith("<") && selected.endsWith("]"))) {
						String actual = filter.getText();
						actual = actual.substring(0, initialPos) + "(" + selected + ")+" + actual.substring(finalPos);
						filter.setText(actual);
					} else
						JOptionPane.showMessageDialog(RegExpressionComposer.this, "The selected text is not correct for applying the plus operator", "Error", JOptionPane.ERROR_MESSAGE);

				}

			}
		});

		GridBagConstraints gbc_plus = new GridBagConstraints();
		gbc_plus.insets = new Insets(0, 0, 5, 5);
		gbc_plus.gridx = 3;
		gbc_plus.gridy = 3;
		inputPanel.add(plus, gbc_plus);

		JButton possMissing = new JButton("Set Possibly Missing (?)");
		possMissing.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {

				if (selected == null)
					JOptionPane.showMessageDialog(RegExpressionComposer.this, "No text selected for applying the possibly missing operator", "Error", JOptionPane.ERROR_MESSAGE);
				else {
					// This uses the same check again. For example, <p> becomes (<p>)?.
					if ((selected.startsWith("(") && selected.endsWith(")")) || (selected.startsWith("<") && selected.endsWith(">")) || (selected.startsWith("ACT=[") && selected.endsWith("]"))|| (selected.startsWith("<") && selected.endsWith("]"))) {
						String actual = filter.getText();
						actual = actual.substring(0, initialPos) + "(" + selected + ")?" + actual.substring(finalPos);
						filter.setText(actual);
					} else
						JOptionPane.showMessageDialog(RegExpressionComposer.this, "The selected text is not correct for applying the  possibly missing operator", "Error", JOptionPane.ERROR_MESSAGE);

				}

			}
		});

		GridBagConstraints gbc_possMissing = new GridBagConstraints();
		gbc_possMissing.fill = GridBagConstraints.HORIZONTAL;
		gbc_possMissing.insets = new Insets(0, 0, 5, 5);
		gbc_possMissing.gridx = 1;
		gbc_possMissing.gridy = 4;
		inputPanel.add(possMissing, gbc_possMissing);

		JPanel panel_7 = new JPanel();
		panel_7.setBorder(new TitledBorder(null, "Repetitions", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_panel_7 = new GridBagConstraints();
		gbc_panel_7.insets = new Insets(0, 0, 5, 5);
		gbc_panel_7.fill = GridBagConstraints.BOTH;
		gbc_panel_7.gridx = 3;
		gbc_panel_7.gridy = 4;
		inputPanel.add(panel_7, gbc_panel_7);

		minRepetitions = new JSpinner();
		// Both spinners start at 2, have no upper bound and step by 1. Add Repetitions refuses a
		// first value above the second.
		minRepetitions.setModel(new SpinnerNumberModel(new Integer(2), new Integer(2), null, new Integer(1)));
		maxRepetitions = new JSpinner();
		maxRepetitions.setModel(new SpinnerNumberModel(new Integer(2), new Integer(2), null, new Integer(1)));
		panel_7.add(minRepetitions);
		panel_7.add(maxRepetitions);

		JButton ok = new JButton("Add Repetitions");
		ok.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {

				if (selected == null)
					JOptionPane.showMessageDialog(RegExpressionComposer.this, "No text selected for applying the repetitions operator", "Error", JOptionPane.ERROR_MESSAGE);
				else if ((Integer) minRepetitions.getValue() > (Integer) maxRepetitions.getValue())
					JOptionPane.showMessageDialog(RegExpressionComposer.this, "The minimum repetitions exceed the maximum", "Error", JOptionPane.ERROR_MESSAGE);
				else {
					if ((selected.startsWith("(") && selected.endsWith(")")) || (selected.startsWith("<") && selected.endsWith(">")) || (selected.startsWith("ACT=[") && selected.endsWith("]"))|| (selected.startsWith("<") && selected.endsWith("]"))) {
						String actual = filter.getText();
						// Example: selecting <p> with values 2 and 4 gives (<p>)<2-4>. The bounds
						// are written in spinner order with a dash between them.
						actual = actual.substring(0, initialPos) + "(" + selected + ")<" + minRepetitions.getValue() + "-" + maxRepetitions.getValue() + ">" + actual.substring(finalPos);
						filter.setText(actual);
					} else
						JOptionPane.showMessageDialog(RegExpressionComposer.this, "The selected text is not correct for applying the repetitions operator", "Error", JOptionPane.ERROR_MESSAGE);

				}

			}
		});
		panel_7.add(ok);

		// query panel
		JPanel queryPanel = new JPanel();
		queryPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Insert Query", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		GridBagConstraints gbc_queryPanel = new GridBagConstraints();
		gbc_queryPanel.gridwidth = 3;
		gbc_queryPanel.insets = new Insets(0, 0, 0, 5);
		gbc_queryPanel.fill = GridBagConstraints.BOTH;
		gbc_queryPanel.gridx = 1;
		gbc_queryPanel.gridy = 5;
		inputPanel.add(queryPanel, gbc_queryPanel);
		GridBagLayout gbl_queryPanel = new GridBagLayout();
		// The query area's column has a minimum width of 217 pixels and the button's column 134;
		// column 6, with weight 1.0, takes any spare width.
		gbl_queryPanel.columnWidths = new int[] { 217, 134, 0, 0, 0, 0, 0, 0 };
		gbl_queryPanel.rowHeights = new int[] { 28, 0 };
		gbl_queryPanel.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE };
		gbl_queryPanel.rowWeights = new double[] { 1.0, Double.MIN_VALUE };
		queryPanel.setLayout(gbl_queryPanel);

		// Text area for display the defined query
		query = new JTextArea();
		query.setRows(4);
		query.setFont(new Font("Lucida Grande", Font.PLAIN, 12));
		JScrollPane q = new JScrollPane(query);

		GridBagConstraints gbc_query = new GridBagConstraints();
		gbc_query.insets = new Insets(0, 0, 0, 5);
		gbc_query.fill = GridBagConstraints.HORIZONTAL;
		gbc_query.anchor = GridBagConstraints.NORTH;
		gbc_query.gridx = 0;
		gbc_query.gridy = 0;
		queryPanel.add(q, gbc_query);
		// Thirty columns sets the area's preferred width before packing, together with the four
		// rows set above.
		query.setColumns(30);

		// Add query to the expression
		JButton addQuery = new JButton("Add Query");
		addQuery.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Only zero length is refused, so text made only of spaces or newlines is still
				// added.
				if (query.getText().length() == 0)
					JOptionPane.showMessageDialog(RegExpressionComposer.this, "Cannot add an empty query", "Error", JOptionPane.ERROR_MESSAGE);
				else {
					String queryT = query.getText();
					// Example: the query x becomes [x]. It is then placed exactly as a predicate
					// would be: over the selection, as the whole text when empty, or at the caret.
					queryT = "[" + queryT + "]";
					String actual = filter.getText();
					if (selected != null) {
						actual = actual.substring(0, initialPos) + queryT + actual.substring(finalPos);
					} else {
						if (actual.length() == 0)
							actual = queryT;
						else if (caretPos != -1)
							actual = actual.substring(0, caretPos) + queryT + actual.substring(caretPos);
					}
					filter.setText(actual);
				}
			}
		});
		GridBagConstraints gbc_addQuery = new GridBagConstraints();
		gbc_addQuery.insets = new Insets(0, 0, 0, 5);
		gbc_addQuery.fill = GridBagConstraints.BOTH;
		gbc_addQuery.gridx = 1;
		gbc_addQuery.gridy = 0;
		queryPanel.add(addQuery, gbc_addQuery);

		JButton addfilter = new JButton("Add Path Filter");
		addfilter.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				((SwgetGUI) parent).setPathExpression(filter.getText());
				// The frame is only hidden, not disposed, so the same window and its text can be
				// shown again later.
				setVisible(false);
			}
		});
		addfilter.setBackground(Color.DARK_GRAY);

		getContentPane().add(addfilter, BorderLayout.SOUTH);
		// Packing first gives the frame its final size, which the centering below depends on. For
		// example, a 1920-pixel-wide screen and a 600-pixel-wide frame give x = 660.
		this.pack();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		int x = (screen.width - this.getWidth()) / 2;
		int y = (screen.height - this.getHeight()) / 2;
		this.setLocation(x, y);
		// The frame stays hidden after construction until the owner calls setVisible(true).
		this.setVisible(false);
	}
}
