/*
 * Builds a Swing panel for searching spectrometers, laid out with one reused GridBagConstraints: a
 * scrolling list at the top, an indeterminate progress bar below it, and Search and Stop_Search
 * buttons side by side at the bottom. The constructor stores the given listener, then builds the
 * components.
 */
package dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;

import tfcomp.utils.Handler;

/**
 * Search for spectrometers on the network
 *
 */
public class SpectrometerSearchPanel extends JPanel {
	private static final long serialVersionUID = -2627190221424595694L;
	private ActionListener m_listener;
	JList m_specList;
	JScrollPane m_specs;
	JProgressBar m_bar ;
	
	public SpectrometerSearchPanel(final ActionListener act) {
		m_listener = act;
		initComponents();
	}
	
	private void initComponents() {
		GridBagLayout gbl = new GridBagLayout();
		setLayout(gbl);
		GridBagConstraints gbc = new GridBagConstraints();
		
		// The list spans columns 0–1 and rows 0–1. The 5-pixel insets carry over to every later
		// component because gbc is reused.
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridheight = 2;
		gbc.gridwidth = 2;
		gbc.insets = new Insets(5,5,5,5);

		m_specList = new JList();
		m_specs = Handler.instance().createList(200, 100, m_specList, "Spectrometers");		
		gbl.setConstraints(m_specs, gbc);
		this.add(m_specs);
		
		// gridwidth is still 2 here, so the progress bar spans both columns in row 2.
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.gridheight = 1;
		
		m_bar = new JProgressBar();
		m_bar.setStringPainted(true);
		m_bar.setString("Searching Spectrometers");
		// Indeterminate mode shows activity with no end value, and the painted string labels it.
		m_bar.setIndeterminate(true);
		gbl.setConstraints(m_bar, gbc);
		this.add(m_bar);
		
		gbc.gridx = 0;
		gbc.gridy = 3;
		// Dropping the width to 1 lets both buttons share row 3, Search in column 0.
		gbc.gridwidth = 1;
		
		String []tip = {"Start the search", "Of network spectrometers"};
		JButton btn_search = Handler.instance().createButton("Search", null, 120, 25, tip);
		gbl.setConstraints(btn_search, gbc);
		this.add(btn_search);
		btn_search.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {


			}
		});
		
		gbc.gridx = 1;
		gbc.gridy = 3;
		
		// This button reuses the Search button's tip array.
		JButton btn_stop = Handler.instance().createButton("Stop_Search", null, 120, 25, tip);
		gbl.setConstraints(btn_stop, gbc);
		this.add(btn_stop);
		btn_stop.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {


			}
		});
		
	}
	
}
