package it.pelsarex.inf.krdb.swget.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Main window of swget: shows the current path expression and opens the path filter composer,
 * which hands the composed expression back.
 */
public class SwgetGUI extends JFrame implements GUI {

	private static final long serialVersionUID = 1L;
	private JTextField pathExpression;

	RegExpressionComposer composer;

	public SwgetGUI() {

		super("swget");

		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JLabel("Path filter: "), BorderLayout.WEST);

		pathExpression = new JTextField(40);
		getContentPane().add(pathExpression, BorderLayout.CENTER);

		composer = new RegExpressionComposer(this);

		// Loads the current expression into the composer and shows it
		JButton compose = new JButton("Compose Path Filter");
		compose.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				composer.setExpression(pathExpression.getText());
				composer.setVisible(true);
			}
		});
		getContentPane().add(compose, BorderLayout.EAST);

		this.pack();
	}

	/**
	 * Shows the expression handed back by the composer. null (the composer was closed) keeps the
	 * current one.
	 */
	public void setPathExpression(String exp) {
		if (exp != null)
			pathExpression.setText(exp);
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				new SwgetGUI().setVisible(true);
			}
		});
	}
}
