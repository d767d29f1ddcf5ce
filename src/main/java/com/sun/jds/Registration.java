/*
 * Shows a one-window form that asks for a serial number and an email address and stores them, with
 * a time stamp, in a small key=value file. main builds the frame and then fills the fields through
 * load, from the primary file or, if that fails, from the backup. The Register button checks both
 * fields, calls save for both files and exits once either write succeeds, or shows an error
 * dialog. Closing the window or pressing Cancel goes through cancel, which asks before exiting.
 * Visible strings come from i18n, which falls back to built-in English text.
 */
package com.sun.jds;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public
class Registration extends JFrame {

    /**
     * Frame size, also used to center the window on the screen.
     */
    static final Dimension DEFAULT_SIZE = new Dimension(640, 480);
    /**
     * Primary registration file; load reads it first and save writes it first.
     */
    static final String FILENAME = "/etc/sun-install";
    /**
     * Backup copy, read only when the primary cannot be opened and written every time the primary
     * is.
     */
    static final String FILENAME_BKP = "/root/.sun-install-bkp";
    static final String JAVA_IMAGE_FILENAME = "images/jds-64.png";

    public
    static
    void main(String[] args) {
        // If the GTK look and feel cannot be loaded, the default look and feel stays in use.
        try {UIManager.setLookAndFeel("com.sun.java.swing.plaf.gtk.GTKLookAndFeel");}
        catch(Exception exc) {;} /* go with what we have */
        Registration frame = new Registration();
        frame.setVisible(true);
        // Loading runs after the frame is visible, so the fields fill in from the file; a failed
        // primary read falls back to the backup, and if both fail the form starts empty.
        try {frame.load(FILENAME);}
        catch(IOException exc) {
            try {frame.load(FILENAME_BKP);}
            catch(IOException exc2) {;}
        }
        // Revalidates the layout after the field text may have changed during loading.
        frame.validate();
    }

    /**
     * Stays null when the bundle is missing, in which case every i18n call returns its default.
     */
    static ResourceBundle rb = null;

    static {
        try {rb = ResourceBundle.getBundle("com.sun.jds.Registration");}
        catch(MissingResourceException exc) {;}
    }

    /**
     * Returns the bundle's string for key, or dflt when there is no bundle or the bundle lacks
     * that key.
     */
    static String i18n(String key, String dflt) {
        String s = dflt;
        if(rb == null) {return s;}
        try {s = rb.getString(key);}
        catch(MissingResourceException exc) {s = dflt;}
        return s;
    }

    /**
     * Registration data shared by load, the Register listener and save; load may set all three,
     * the Register listener overwrites serial and email from the fields, and save writes them out.
     */
    String timeStamp, serial, email;

    String frameTitle, headingText, bodyText, cancelButtonText,
           registerButtonText, continueRegistrationButtonText,
           serialLabelText, emailLabelText, saveDialogHeading,
           saveDialogMessage, serialDialogHeading, serialDialogMessage,
           emailDialogHeading, emailDialogMessage, cancelDialogHeading, 
           cancelDialogMessage;

    /**
     * Each dialog is created on first need and then reused, so its text and border are fixed when
     * it is first shown.
     */
    JDialog serialDialog, emailDialog, saveDialog, cancelDialog;
    /**
     * Created at field initialization so CenterPanel, built inside build, can size and place them.
     */
    JTextField serialTextField = new JTextField();
    JTextField emailTextField = new JTextField();
    ImageIcon javaIcon;
    Icon questionIcon;
    /**
     * Outer border of the main panel, built in build and reused by every dialog.
     */
    Border border;

    CenterPanel centerPanel;
    
    public
    Registration() {
        // Centers the frame, e.g. on a 1280x1024 screen the location is (320, 272).
        setSize(DEFAULT_SIZE);
        Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation((size.width - DEFAULT_SIZE.width) / 2, 
                    (size.height - DEFAULT_SIZE.height) / 2);
        // Closing does nothing by itself; the listener below sends it to cancel, which asks for
        // confirmation first.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {cancel();}
        });
        /* try the system class path first, then a local file */
        URL url = ClassLoader.getSystemResource(JAVA_IMAGE_FILENAME);
        // javaIcon is still null here only when the resource was not found, in which case the
        // image is read from the relative file path.
        if(url != null) {javaIcon = new ImageIcon(url);}
        if(javaIcon == null) {javaIcon = new ImageIcon(JAVA_IMAGE_FILENAME);}
        setIconImage(javaIcon.getImage());
        // Used later by cancel as the icon of its confirmation dialog.
        questionIcon = (UIManager.getLookAndFeelDefaults()).
           getIcon("OptionPane.questionIcon");
        // Must run after the icons are set, because the heading label uses javaIcon.
        build();
    }

    /**
     * Removes only the first underscore, e.g. "_Cancel" becomes "Cancel" and "Continue
     * _Registration" becomes "Continue Registration".
     */
    private
    String stripMnemonic(String text) {
        int i = text.indexOf('_');
        if(i < 0) {return text;}
        text = text.substring(0, i) + text.substring(i+1);
        return text;
    }

    /**
     * Uses the character after the first underscore as the mnemonic and underlines index i, which
     * is where that character lands once stripMnemonic removes the underscore; e.g. "Continue
     * _Registration" has '_' at 9, so the key is VK_R and index 9 of "Continue Registration" is
     * 'R'. Text without an underscore, or with it last, gets no mnemonic.
     */
    private
    void setMnemonic(JComponent c, String text) {
        int i = text.indexOf('_');
        if((i >= 0) && (i < (text.length() - 1))) {
            if(c instanceof AbstractButton) {
                AbstractButton ab = (AbstractButton) c;
                ab.setMnemonic(KeyCodes.get(text.charAt(i+1)));
                ab.setDisplayedMnemonicIndex(i);
            }
            if(c instanceof JLabel) {
                JLabel l = (JLabel) c;
                l.setDisplayedMnemonic(KeyCodes.get(text.charAt(i+1)));
                l.setDisplayedMnemonicIndex(i);
            }
        }
    }

    private
    void build() {
        // All strings are resolved before any widget is created because CenterPanel reads bodyText
        // and the label texts in its constructor.
        frameTitle = i18n("frameTitle", "JDS Registration");

        headingText = i18n("headingText", 
            "Sun Java\u2122 Desktop System Registration");

        // HTML fragment that CenterPanel places inside a table cell, which is why it uses
        // paragraph tags.
        bodyText = i18n("bodyText", 
            "Please take a moment to register this copy of the Sun Java\u2122 Desktop System.\n" +
            " <p>\n" +
            " Registration information will be stored on your system and can be used later to access updates and patches directly from Sun Microsystems.\n" +
            " No information will be sent electronically unless you use the Java System Update Services.\n" +
            " For more information, visit http://updates.example.\n" +
            " <p>\n" +
            " You will need to have the Support Entitlement Certificate that came with your copy of the software.\n" +
            " Your serial number and email address are needed in order to receive software updates when you request them using the Java System Update Services.\n"
        );

        // Texts keep the underscore that marks the mnemonic; buttons show them through
        // stripMnemonic and setMnemonic.
        cancelButtonText = i18n("cancelButtonText", "_Cancel");
        registerButtonText = i18n("registerButtonText", "_Register");

        continueRegistrationButtonText = i18n("continueRegistrationButtonText",
                                              "Continue _Registration");


        serialLabelText = i18n("serialLabelText", "_Serial number");
        emailLabelText = i18n("emailLabelText", "_Email address");

        saveDialogHeading = i18n("saveDialogHeading", "Error writing");
        saveDialogMessage = i18n("saveDialogMessage", 
                                 "Make sure you are root and have permission.");

        cancelDialogHeading = i18n("cancelDialogHeading", 
                                   "Cancel registration?");
        cancelDialogMessage = i18n("cancelDialogMessage", 
                                   "You can always register later.");

        serialDialogHeading = i18n("serialDialogHeading", 
                                   "Invalid serial number ");
        serialDialogMessage = i18n("serialDialogMessage", 
                                   "Enter a valid number to complete the registration.");

        emailDialogHeading = i18n("emailDialogHeading", 
                                  "Invalid email address");
        emailDialogMessage = i18n("emailDialogMessage", 
                                  "Enter a valid email address to complete the registration.");

        setTitle(frameTitle);

        // Padding shared by the heading and the center panel, with no bottom inset.
        Border b = new EmptyBorder(10, 10, 0, 10);

        JPanel heading = new JPanel();
        heading.setBorder(b);
        heading.setLayout(new BoxLayout(heading, BoxLayout.X_AXIS));
        heading.add((Box.createRigidArea(new Dimension(10, 0))));
        JLabel label = new JLabel(headingText, javaIcon, SwingConstants.LEFT);
        label.setIconTextGap(20);
        label.setFont(new Font("Dialog", Font.BOLD, 24));
        heading.add(label);

        // Created only after the strings above are set, since its constructor reads them.
        centerPanel = new CenterPanel();
        centerPanel.setBorder(b);

        JButton cancel = new JButton(stripMnemonic(cancelButtonText));
        cancel.addActionListener(new CancelActionListener());
        // Enter presses the focused button as Space would.
        mapEnterKey(cancel);
        setMnemonic(cancel, cancelButtonText);

        JButton register = new JButton(stripMnemonic(registerButtonText));
        register.addActionListener(new RegisterActionListener());
        mapEnterKey(register);
        setMnemonic(register, registerButtonText);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout());
        buttonPanel.add(cancel);
        buttonPanel.add(register);

        // Builds, from the inside out, 4-pixel padding, then a raised bevel, then a black line.
        border = new EmptyBorder(4, 4, 4, 4);
        border = new CompoundBorder(new BevelBorder(BevelBorder.RAISED), 
                                    border);
        border = new CompoundBorder(new LineBorder(Color.black), border);
        
        Container contentPane = getContentPane();
        JPanel panel = new JPanel();
        panel.setBorder(border);
        panel.setLayout(new BorderLayout());
        panel.add(heading, BorderLayout.NORTH);
        panel.add(centerPanel, BorderLayout.CENTER);
        panel.add(buttonPanel, BorderLayout.SOUTH);
        contentPane.add(panel);
    }

    class CancelActionListener implements ActionListener {
        public
        void actionPerformed(ActionEvent e) {cancel();}
    }

    class RegisterActionListener implements ActionListener {
        /**
         * Reads both fields and checks the serial first; because of the else-if, at most one error
         * dialog is shown per click and the email is only checked when the serial is present.
         */
        public
        void actionPerformed(ActionEvent e) {
            boolean serialValid = true;
            boolean emailValid = true;
            serial = serialTextField.getText();
            email = emailTextField.getText();
            if((serial == null) || (serial.length() <= 0)) {
                serialValid = false;
                if(serialDialog == null) {
                    JComponent message = new DialogPanel(serialDialogHeading, 
                                                         serialDialogMessage);
                    JOptionPane optionPane = new JOptionPane(message, 
                        JOptionPane.ERROR_MESSAGE);
                    optionPane.setBorder(border);
                    // The dialog created by createDialog is modal, so setVisible below returns
                    // only once the user dismisses it.
                    serialDialog = optionPane.createDialog(Registration.this, 
                                       "");
                }
                serialDialog.setVisible(true);
	    }
            else if((email == null) || 
               (email.length() <= 0) || 
               (email.indexOf("@") <= 0) || 
               (email.indexOf("@") >= (email.length() - 1))) {
                emailValid = false;
                if(emailDialog == null) {
                    JComponent message = new DialogPanel(emailDialogHeading, 
                                                         emailDialogMessage);
                    JOptionPane optionPane = new JOptionPane(message, 
                        JOptionPane.ERROR_MESSAGE);
                    optionPane.setBorder(border);
                    emailDialog = optionPane.createDialog(Registration.this, 
                                      "");
                }
                emailDialog.setVisible(true);
            }
            // Both files are attempted regardless of the first result, and success means at least
            // one write worked.
            if(serialValid && emailValid) {
                boolean success = false;
                try {
                    save(FILENAME);
                    success = true;
                }
                catch(IOException exc) {;}
                try {
                    save(FILENAME_BKP);
                    success = true;
                }
                catch(IOException exc) {;}
                if(success) {System.exit(0);}
                else {
                    if(saveDialog == null) {
                        JComponent message = new DialogPanel(saveDialogHeading, 
                                                             saveDialogMessage);
                        JOptionPane optionPane = new JOptionPane(message, 
                            JOptionPane.WARNING_MESSAGE);
                        optionPane.setBorder(border);
                        saveDialog = optionPane.createDialog(Registration.this, 
                                         "");
                    }
                    saveDialog.setVisible(true);
                }
            }
            else {
                // Puts the cursor in the field that failed and selects its text for retyping.
                if(!(serialValid)) {
                    serialTextField.requestFocus();
                    serialTextField.selectAll();
                }
                else {
                    emailTextField.requestFocus();
                    emailTextField.selectAll();
                }
            }
        }
    }

    /**
     * Binds Enter press and release in the focused-button input map to the same "pressed" and
     * "released" actions Space uses, so Enter clicks the button that has focus.
     */
    private
    void mapEnterKey(JButton b) {
        InputMap map = b.getInputMap();
        if(map != null) {
            map.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), 
                    "pressed");
            map.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true), 
                    "released");
        }
    }

    /**
     * Parses lines until end of file or the first blank line, taking the text after the first '='
     * for TimeStamp, Serial and Email; Serial and Email are also shown in their fields. Lines with
     * other prefixes are ignored.
     */
    private
    void load(String filename) throws IOException {
        FileInputStream fis = new FileInputStream(filename);
        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
        int i = 0;
        String line;
        while((line = br.readLine()) != null) {
            line = line.trim();
            if(line.length() <= 0) {break;}
            // Only the first line gets this treatment; the "[Registration]" header that save
            // writes is skipped.
            if((i == 0) && (!(line.equals("[Registration]")))) {
                /* a first line without the header is taken as the time stamp */
                timeStamp = line;
            }
            if(line.startsWith("TimeStamp=")) {
                timeStamp = line.substring(line.indexOf('=') + 1);
            }
            else if(line.startsWith("Serial=")) {
                serial = line.substring(line.indexOf('=') + 1);
                serialTextField.setText(serial);
            }
            else if(line.startsWith("Email=")) {
                email = line.substring(line.indexOf('=') + 1);
                emailTextField.setText(email);
            }
            i++;
        }
        br.close();
    }

    /**
     * Writes the header and three key=value lines in the format load reads back.
     */
    private
    void save(String filename) throws IOException {
        // 15 is the length the pattern below produces, eight date digits, a hyphen and six time
        // digits; a loaded stamp of any other length is replaced by the current time.
        if((timeStamp == null) || (timeStamp.length() != 15)) {
            Date date = new Date();
            SimpleDateFormat format = 
                new SimpleDateFormat("MMddyyyy-HHmmss");
            timeStamp = format.format(date);
        }
        FileOutputStream fos = new FileOutputStream(filename);
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos));
        pw.println("[Registration]");
        pw.println("TimeStamp=" + timeStamp);
        pw.println("Serial=" + serial);
        pw.println("Email=" + email);
        pw.flush();
        pw.close();
    }

    /**
     * Builds the confirmation dialog once with its own buttons: Cancel exits the program, Continue
     * Registration only hides the dialog so the form stays open.
     */
    private 
    void cancel() {
        if(cancelDialog == null) {
            JComponent message = new DialogPanel(cancelDialogHeading, 
                                                 cancelDialogMessage);
            JButton continueButton = new JButton(stripMnemonic(continueRegistrationButtonText));
            JButton cancelButton = new JButton(stripMnemonic(cancelButtonText));
            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {System.exit(0);}
            });
            setMnemonic(continueButton, continueRegistrationButtonText);
            setMnemonic(cancelButton, cancelButtonText);
            Object[] options = {continueButton, cancelButton};
            // continueButton is passed as the initial value so it is the preselected choice.
            JOptionPane optionPane = new JOptionPane(message, 
                JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION,
                questionIcon, options, continueButton);
            optionPane.setBorder(border);
            cancelDialog = optionPane.createDialog(Registration.this, "");
            continueButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    cancelDialog.setVisible(false);
                }
            });
        }
        cancelDialog.setVisible(true);
    }

    class CenterPanel extends JPanel {
        public
        CenterPanel() {
            // Both fields get a fixed width of 240 pixels while keeping the text field's default
            // minimum height.
            Dimension minimumSize = serialTextField.getMinimumSize();
            Dimension preferredSize;
            minimumSize = new Dimension(240, minimumSize.height);
            preferredSize = minimumSize;
            serialTextField.setMinimumSize(minimumSize);
            serialTextField.setPreferredSize(preferredSize);
            emailTextField.setMinimumSize(minimumSize);
            emailTextField.setPreferredSize(preferredSize);
            
            setLayout(new BorderLayout());
            String html = "";
            html += "<table border=0 width=100% height=100% cellpadding=2>\n";
            html += "<tr>\n";
            html += "<td>\n";
            html += "<font color=\"#000000\" face=\"SanSerif\">\n";
            html += bodyText;
            html += "</font>\n";
            html += "</td>\n";
            html += "</tr>\n";
            html += "</table>\n";
            JEditorPane editor = new JEditorPane();
            editor.setContentType("text/html");
            editor.setText(html);
            // The text is read-only and not focusable, so Tab goes straight to the input fields;
            // its background matches the frame.
            editor.setFocusable(false);
            editor.setEditable(false);
            editor.setBackground(Registration.this.getBackground());
            add(editor, BorderLayout.NORTH);
		
            // Two-row grid with labels right-aligned in column 0 and fields left-aligned in column
            // 1; one constraints object is reused for all four cells.
            GridBagLayout layout = new GridBagLayout();
            GridBagConstraints constraints = new GridBagConstraints();
            Insets insets = new Insets(4, 4, 4, 4);
		
            JPanel panel = new JPanel();
            panel.setLayout(layout);
            JLabel serialLabel = new JLabel(stripMnemonic(serialLabelText));
            Registration.add(panel, serialLabel, layout, constraints, 0, 0, 1, 1, 
                GridBagConstraints.NONE, 0, 0, insets, 
                GridBagConstraints.EAST, 0.0, 0.0);
            Registration.add(panel, serialTextField, layout, constraints, 1, 0, 1, 1, 
                GridBagConstraints.NONE, 0, 0, insets, 
                GridBagConstraints.WEST, 0.0, 0.0);
            JLabel emailLabel = new JLabel(stripMnemonic(emailLabelText));
            Registration.add(panel, emailLabel, layout, constraints, 0, 1, 1, 1, 
                GridBagConstraints.NONE, 0, 0, insets, 
                GridBagConstraints.EAST, 0.0, 0.0);
            Registration.add(panel, emailTextField, layout, constraints, 1, 1, 1, 1, 
                GridBagConstraints.NONE, 0, 0, insets, 
                GridBagConstraints.WEST, 0.0, 0.0);
            add(panel, BorderLayout.CENTER);
            // Links each label to its field so the label's mnemonic moves focus to that field.
            serialLabel.setLabelFor(serialTextField);
            emailLabel.setLabelFor(emailTextField);
            setMnemonic(serialLabel, serialLabelText);
            setMnemonic(emailLabel, emailLabelText);
        }
    }

    /**
     * Fills the shared constraints object and registers it for component;
     * GridBagLayout.setConstraints stores a copy, so the caller may reuse the object for the next
     * cell.
     */
    private
    static
    void add(Container container, Component component, 
             GridBagLayout layout, GridBagConstraints constraints, 
             int x, int y, int w, int h, int f,
             int px, int py, Insets i, int a, double wx, double wy) {
        constraints.gridx = x;
        constraints.gridy = y;
        constraints.gridwidth = w;
        constraints.gridheight = h;
        constraints.fill = f;
        constraints.ipadx = px;
        constraints.ipady = py;
        constraints.insets = i;
        constraints.anchor = a;
        constraints.weightx = wx;
        constraints.weighty = wy;
        layout.setConstraints(component, constraints);
        container.add(component);
    }

    static
    class DialogPanel extends JPanel {
        public
        DialogPanel(String headingText, String bodyText) {
            JLabel heading = new JLabel(headingText);
            heading.setFont(new Font("Dialog", Font.BOLD, 16));
            JLabel body = new JLabel(bodyText);
            body.setFont(new Font("Dialog", Font.PLAIN, 12));
            BorderLayout borderLayout = new BorderLayout();
            borderLayout.setHgap(10); borderLayout.setVgap(10);
            setLayout(borderLayout);
            add(heading, BorderLayout.NORTH);
            add(body, BorderLayout.CENTER);
        }
    }
}
