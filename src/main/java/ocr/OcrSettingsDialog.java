/*
 * Builds a modal dialog that asks for a recognition language and a color precision before OCR
 * starts. OK starts disabled. DialogOpenListener launches BetaInfoLoader when the window opens,
 * and that loader may enable OK and fill the status label. OkButtonListener writes result 0 and
 * CancelButtonListener leaves it at 2; both then dispose the dialog. Because the dialog is modal,
 * the caller can read getResult and getSelectedLanguage as soon as setVisible(true) returns.
 */
package ocr;

import util.FileUtils;

import ui.Colors;

import core.DeviceInfo;

import common.Labels;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

import org.arctime.main.ArcTime;

import res.Resources;

/**
 * Dialog for configuring OCR (Optical Character Recognition) settings.
 * Allows users to pick the recognition language and the color precision.
 */
public final class OcrSettingsDialog extends JDialog {
	
	/** Language codes and labels offered for recognition */
	private DeviceInfo options = new DeviceInfo();
	
	/** Main content panel */
	private final JPanel contentPanel = new JPanel();
	
	/** Dialog result: 0 once confirmed with OK, 2 otherwise */
	int result = 2;
	
	/** Language selection combo box */
	private JComboBox languageCombo;
	
	/** Status label showing OCR service status */
	JLabel statusLabel;
	
	/** OK button for confirming settings */
	JButton okButton;
	
	/** Button group for radio button selection */
	private final ButtonGroup modeGroup = new ButtonGroup();
	
	/**
	 * Creates the OCR settings dialog with language and precision options.
	 * Configures window properties and initializes UI components.
	 */
	public OcrSettingsDialog() {
		setIconImage(Resources.icon);
		setResizable(false);
		setTitle("$" + "\u8bbe" + "\u7f6e" + "\u5b57" + "\u5e55" + "\u8bc6" + "\u522b" + "\u53c2" + "\u6570");
		// DEFAULT_MODALITY_TYPE is application-modal, so setVisible(true) blocks the calling
		// thread until the dialog is disposed. OcrStarter relies on this to read the result right
		// after showing the dialog.
		setModalityType(JDialog.DEFAULT_MODALITY_TYPE);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setBackground(Colors.background);
		setBounds(100, 100, 400, 200);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		GridBagLayout gbl_contentPanel = new GridBagLayout();
		// Two columns and four rows. Each trailing Double.MIN_VALUE weight belongs to an extra
		// empty track. Column 1 (weight 1.0) takes spare width and row 1 takes spare height, so
		// the controls stretch while the labels keep their preferred size.
		gbl_contentPanel.columnWidths = new int[] {0, 0, 0};
		gbl_contentPanel.rowHeights = new int[] {0, 0, 0, 0, 0};
		gbl_contentPanel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		gbl_contentPanel.rowWeights = new double[]{0.0, 1.0, 0.0, 0.0, Double.MIN_VALUE};
		contentPanel.setLayout(gbl_contentPanel);
		
		{
			JLabel label = new JLabel(Labels.LANGUAGE_LABEL);
			GridBagConstraints gbc_label = new GridBagConstraints();
			gbc_label.fill = GridBagConstraints.HORIZONTAL;
			gbc_label.insets = new Insets(0, 0, 5, 5);
			gbc_label.gridx = 0;
			gbc_label.gridy = 0;
			contentPanel.add(label, gbc_label);
			
			languageCombo = new JComboBox();
			languageCombo.setFocusable(false);
			// The combo shows options.labels by index. getSelectedLanguage maps the same index
			// into options.codes, so both arrays must stay the same length and order.
			languageCombo.setModel(new DefaultComboBoxModel(options.labels));
			GridBagConstraints gbc_combo = new GridBagConstraints();
			gbc_combo.insets = new Insets(0, 0, 5, 0);
			gbc_combo.fill = GridBagConstraints.HORIZONTAL;
			gbc_combo.gridx = 1;
			gbc_combo.gridy = 0;
			contentPanel.add(languageCombo, gbc_combo);
			
			label = new JLabel("$" + "\u989c" + "\u8272" + "\u7cbe" + "\u5ea6" + "\uff1a");
			gbc_label = new GridBagConstraints();
			gbc_label.anchor = GridBagConstraints.NORTH;
			gbc_label.fill = GridBagConstraints.HORIZONTAL;
			gbc_label.insets = new Insets(0, 0, 5, 5);
			gbc_label.gridx = 0;
			gbc_label.gridy = 1;
			contentPanel.add(label, gbc_label);
			
			JPanel precisionPanel = new JPanel();
			// A new JPanel uses FlowLayout by default, which makes this cast valid.
			FlowLayout fl_precisionPanel = (FlowLayout) precisionPanel.getLayout();
			fl_precisionPanel.setAlignment(FlowLayout.LEFT);
			gbc_combo = new GridBagConstraints();
			gbc_combo.insets = new Insets(0, 0, 5, 0);
			gbc_combo.fill = GridBagConstraints.BOTH;
			gbc_combo.gridx = 1;
			gbc_combo.gridy = 1;
			contentPanel.add(precisionPanel, gbc_combo);
			
			// The first precision button starts selected, and modeGroup keeps exactly one of the
			// two buttons selected.
			final JRadioButton prec1Button = new JRadioButton("\u5e38\u89c4");
			prec1Button.setSelected(true);
			modeGroup.add(prec1Button);
			precisionPanel.add(prec1Button);
			
			JRadioButton prec2Button = new JRadioButton("\u9ad8");
			modeGroup.add(prec2Button);
			precisionPanel.add(prec2Button);
		}
		
		{
			JSeparator separator = new JSeparator();
			separator.setPreferredSize(new Dimension(100, 12));
			GridBagConstraints gbc_separator = new GridBagConstraints();
			gbc_separator.insets = new Insets(0, 0, 5, 0);
			gbc_separator.fill = GridBagConstraints.HORIZONTAL;
			// The separator spans both columns; gridwidth 2 places it under the label and the
			// control alike.
			gbc_separator.gridwidth = 2;
			gbc_separator.gridx = 0;
			gbc_separator.gridy = 2;
			contentPanel.add(separator, gbc_separator);
		}
		
		{
			// "-" is a placeholder until BetaInfoLoader gets the service entry; it stays if the
			// fetch fails.
			statusLabel = new JLabel("-");
			statusLabel.setForeground(Colors.foreground);
			GridBagConstraints gbc_label = new GridBagConstraints();
			gbc_label.fill = GridBagConstraints.HORIZONTAL;
			gbc_label.gridwidth = 2;
			gbc_label.gridx = 0;
			gbc_label.gridy = 3;
			contentPanel.add(statusLabel, gbc_label);
		}
		
		{
			JPanel bottomPanel = new JPanel();
			bottomPanel.setBorder(null);
			bottomPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(bottomPanel, BorderLayout.SOUTH);
			
			JButton cancelButton = new JButton(Labels.CANCEL);
			cancelButton.setPreferredSize(new Dimension(100, 30));
			cancelButton.addActionListener(new CancelButtonListener(this));
			cancelButton.setActionCommand("Cancel");
			bottomPanel.add(cancelButton);
			
			okButton = new JButton(Labels.OK);
			okButton.setPreferredSize(new Dimension(150, 30));
			okButton.addActionListener(new OkButtonListener(this));
			okButton.setActionCommand("OK");
			// OK stays disabled until the service entry reports beta true. Enter on the default
			// button has no effect while it is disabled.
			okButton.setEnabled(false);
			bottomPanel.add(okButton);
			getRootPane().setDefaultButton(okButton);
		}
		
		addWindowListener(new DialogOpenListener(this));
		
		FileUtils.placeWindow(this, ArcTime.mainFrame, 0);
	}

	/**
	 * Gets the dialog result.
	 * 
	 * @return 0 if the dialog was confirmed with OK
	 */
	public final int getResult() {
		// Stays 2 when the dialog is closed by Cancel or the window close button; only
		// OkButtonListener sets it to 0.
		return result;
	}
	
	/**
	 * Gets the selected language code for OCR processing.
	 * 
	 * @return selected language code
	 */
	public final String getSelectedLanguage() {
		// A non-empty DefaultComboBoxModel selects its first item, so the index here is at least
		// 0. An empty model would give -1 and this lookup would throw.
		return options.codes[languageCombo.getSelectedIndex()];
	}

}
