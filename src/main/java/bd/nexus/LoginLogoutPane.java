/*
 * Abstract Swing login screen, drawn as a layered pane over a background image, with username,
 * password and "Login as Admin" controls placed at absolute coordinates. Pressing Enter in either
 * field, or clicking the region of the background that shows the login button, leads to
 * performLogin. performLogin passes the typed name, the password characters and the admin flag to
 * the subclass's login method. Subclasses implement login and can call clearPasswordField to reset
 * the password.
 */
package bd.nexus;

import bd.uiutil.I18nMainFrameLabels;
import bd.uiutil.UIResources;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public abstract class LoginLogoutPane extends JLayeredPane {

	private static final Font LOGIN_FONT = new Font("Serif", Font.PLAIN, 12);

	/**
	 * These are created in initComponents, which the constructor calls, so they are non-null once
	 * construction finishes.
	 */
	private JFrame frame;
	private JTextField name;
	private JPasswordField pw;
	private JCheckBox loginAsAdmin;

	public LoginLogoutPane(JFrame frame) {
		this.frame = frame;
		initComponents();
	}

	public void clearPasswordField() {
		pw.setText("");
	}

	private void performLogin()
	{
		// Resets the cursor, because hovering over the button region may have left the hand cursor
		// on the frame.
		frame.setCursor(Cursor.getDefaultCursor());
		char[] password = pw.getPassword();
		login(name.getText(), password, loginAsAdmin.isSelected());
	}

	private void initComponents()
	{
		name = new JTextField(19);
		pw = new JPasswordField(19);
		loginAsAdmin = new JCheckBox(I18nMainFrameLabels.translate("Login as Admin"));

		name.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				// Enter in the name field logs in only when a password is already typed; otherwise
				// transferFocus is called on the frame.
				if (pw.getPassword().length > 0) {
					performLogin();
				} else {
					frame.transferFocus();
				}
			}
		});

		name.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// Ticks the admin box when the name is exactly "admin"; focus loss never clears a
				// box that is already ticked.
				loginAsAdmin.setSelected(loginAsAdmin.isSelected() || "admin".equals(name.getText()));
			}
		});

		pw.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				if (name.getText().length() > 0) {
					performLogin();
				} else {
					frame.transferFocus();
				}
			}
		});

		pw.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				// Selecting all lets new typing replace any previous password.
				pw.selectAll();
			}
		});

		layoutComponents();
	}

	/**
	 * Receives the raw password characters from getPassword together with the state of the admin
	 * checkbox.
	 */
	protected abstract void login(String userName, char[] password, boolean asAdmin);

	private JLabel createBackground() {
		ImageIcon loginIcon = UIResources.loadIcon("via_login.png");
		JLabel lbl = new JLabel(loginIcon);
		// The pane's absolute coordinates in layoutComponents are laid out against this fixed
		// 435x555 image.
		lbl.setSize(435,555);
		lbl.setPreferredSize(lbl.getSize());
		return lbl;
	}

	private JLabel createCopyrightLabel() {
		String copyrightText = "<html>&copy; 2025 Example Software, Inc. All Rights Reserved.</html>";
		JLabel crLabel = new JLabel(copyrightText);
		crLabel.setFont(LOGIN_FONT);
		Dimension d = new Dimension(453,20);
		crLabel.setSize(d);
		crLabel.setHorizontalAlignment(JLabel.CENTER);
		return crLabel;
	}

	private void layoutComponents()
	{
		// Clicks inside this rectangle start the login, and hovering inside it shows a hand cursor
		// on the frame.
		final Rectangle buttonRegion = new Rectangle(35,310,365,65); // login button area of the background image
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent mouseEvent) {
				final int x = mouseEvent.getX();
				final int y = mouseEvent.getY();
				if (buttonRegion.contains(x,y)) {
					performLogin();
				}
			}
		});

		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				if (buttonRegion.contains(e.getPoint())) {
					frame.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				} else {
					// Setting null clears the frame's cursor so the default cursor shows again
					// outside the button region.
					frame.setCursor(null);
				}
			}
		});

		JLabel nameLabel = new JLabel(I18nMainFrameLabels.translate("Username") + ":");

		JLabel passwordLabel = new JLabel(I18nMainFrameLabels.translate("Password") + ":");

		Color labelColor = new Color(0.56f,0.56f,0.56f);
		// With a null layout, every child needs an explicit size and location, which is why each
		// component below is sized before it is placed.
		setLayout(null);
		add(createBackground());

		nameLabel.setFont(LOGIN_FONT);
		nameLabel.setSize(nameLabel.getPreferredSize());
		nameLabel.setForeground(labelColor);
		// Each y position is the target line minus the component's baseline, so label and field
		// text share one line. For example, at 157 both sit on y = 157.
		int baseLine1 = nameLabel.getBaseline(nameLabel.getWidth(), nameLabel.getHeight());

		nameLabel.setLocation(76, 157-baseLine1);
		int preferredTextFieldWidth = 160;
		name.setSize(new Dimension(preferredTextFieldWidth, name.getPreferredSize().height));
		int baseLine2 = name.getBaseline(name.getWidth(), name.getHeight());

		name.setLocation(150, 157-baseLine2);
		add(nameLabel);
		add(name);

		passwordLabel.setForeground(labelColor);
		passwordLabel.setFont(LOGIN_FONT);
		passwordLabel.setSize(nameLabel.getPreferredSize());
		passwordLabel.setLocation(79, 218-baseLine1);

		add(passwordLabel);
		pw.setLocation(150, 218-baseLine2);
		pw.setSize(new Dimension(preferredTextFieldWidth, pw.getPreferredSize().height));
		add(pw);


		loginAsAdmin.setOpaque(false);
		loginAsAdmin.setFocusPainted(false);
		loginAsAdmin.setForeground(labelColor);
		loginAsAdmin.setFont(LOGIN_FONT);
		loginAsAdmin.setSize(new Dimension(loginAsAdmin.getPreferredSize()));
		loginAsAdmin.setLocation(150, 282-baseLine2);
		add(loginAsAdmin);

		String translatedLogin = I18nMainFrameLabels.translate("Log in");
		JLabel loginButtonsLabel = new JLabel(translatedLogin);
		loginButtonsLabel.setFont(loginButtonsLabel.getFont().deriveFont(36.0f));
		loginButtonsLabel.setHorizontalAlignment(JLabel.CENTER);
		loginButtonsLabel.setSize(new Dimension(380,75));
		loginButtonsLabel.setOpaque(false);
		loginButtonsLabel.setForeground(Color.WHITE);
		loginButtonsLabel.setLocation(25,316-baseLine2);
		add(loginButtonsLabel);

		// Layer 2 places these controls above the background, which was added without a layer and
		// so stays in the default layer.
		setLayer(pw, 2);
		setLayer(passwordLabel, 2);
		setLayer(nameLabel, 2);
		setLayer(name, 2);
		setLayer(loginAsAdmin, 2);
		setLayer(loginButtonsLabel, 2);

		JLabel copyright = createCopyrightLabel();
		copyright.setLocation(0, 445);
		add(copyright);
		setLayer(copyright, 2);
	}
}
