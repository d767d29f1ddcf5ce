/*
 * Drives the registration window end to end under a real AWT toolkit. Each test first saves and
 * deletes the main and backup registration files, then restores them afterwards, so every test
 * starts with no files and leaves the disk as it found it. Window tests start the program through
 * its main, find components by their button or label text, and poll with waitFor because Swing
 * work runs on the event thread. The private load and save are reached by reflection on temporary
 * files. Flows that call System.exit run in a child JVM through child, which reruns this class's
 * main with arguments and reports the exit status.
 */
package com.sun.jds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the registration window under an X display. Tests that write the two registration files
 * put back what was there before; flows that end in System.exit run in a child JVM (see main).
 */
public class RegistrationTest {

    static final Path MAIN = Paths.get(Registration.FILENAME);
    static final Path BKP = Paths.get(Registration.FILENAME_BKP);
    /**
     * A 15-character stamp in the shape save keeps: eight digits, a dash, six digits.
     */
    static final String STAMP = "12012026-101010";

    /**
     * Contents of the two files before the test, or null when a file did not exist, so
     * putFilesBack can tell a restore from a plain delete.
     */
    byte[] mainBefore, bkpBefore;

    @Before
    public void keepFiles() throws IOException {
        // Read before deleting: the tests expect absent files unless they write them themselves.
        mainBefore = Files.exists(MAIN) ? Files.readAllBytes(MAIN) : null;
        bkpBefore = Files.exists(BKP) ? Files.readAllBytes(BKP) : null;
        Files.deleteIfExists(MAIN);
        Files.deleteIfExists(BKP);
    }

    @After
    public void putFilesBack() throws Exception {
        // Disposing every window on the event thread, and waiting for it, keeps frames and dialogs
        // from one test out of the next, where shown() and find would otherwise meet a stale
        // window.
        SwingUtilities.invokeAndWait(() -> {
            for(Window w : Window.getWindows()) {w.dispose();}
        });
        // Delete first, because a test may leave an empty directory at these paths, and
        // Files.write cannot replace a directory.
        Files.deleteIfExists(MAIN);
        Files.deleteIfExists(BKP);
        if(mainBefore != null) {Files.write(MAIN, mainBefore);}
        if(bkpBefore != null) {Files.write(BKP, bkpBefore);}
    }

    @Test
    public void startOpensTheCentredFrameAndFillsItFromTheMainFile() throws Exception {
        // The two files hold different values so the assertions show which one was read.
        Files.writeString(MAIN, "[Registration]\nSerial=S-MAIN\nEmail=main@x\n");
        Files.writeString(BKP, "[Registration]\nSerial=S-BKP\nEmail=bkp@x\n");
        Registration f = start();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        assertEquals(new Dimension(640, 480), f.getSize());
        // The centred position uses integer division; for example, a 1920x1080 screen gives (640,
        // 300).
        assertEquals(new Point((screen.width - 640) / 2, (screen.height - 480) / 2), f.getLocation());
        assertEquals("JDS Registration", f.getTitle());
        assertNotNull(find(f, text("Sun Java\u2122 Desktop System Registration")));
        JEditorPane body = (JEditorPane) find(f, c -> c instanceof JEditorPane);
        assertTrue(body.getText().contains("Please take a moment"));
        for(String s : new String[] {"Serial number", "Email address", "Cancel", "Register"}) {
            assertNotNull(s, find(f, text(s)));
        }
        assertEquals("S-MAIN", f.serialTextField.getText());
        assertEquals("main@x", f.emailTextField.getText());
    }

    @Test
    public void startFallsBackToTheBackupThenToEmptyFields() throws Exception {
        Files.writeString(BKP, "[Registration]\nSerial=S-BKP\nEmail=bkp@x\n");
        Registration f = start();
        assertEquals("S-BKP", f.serialTextField.getText());
        assertEquals("bkp@x", f.emailTextField.getText());
        // Dispose before starting again, since shown() returns the first showing Registration
        // frame it meets.
        f.dispose();
        Files.delete(BKP);
        f = start();
        assertEquals("", f.serialTextField.getText());
        assertEquals("", f.emailTextField.getText());
    }

    @Test
    public void loadReadsTheRegistrationFile() throws Exception {
        Registration r = new Registration();
        // call passes the temporary file's path to the private load(String).
        call(r, "load", temp("[Registration]\nTimeStamp=" + STAMP + "\nSerial=S1\nEmail=a@b\n"));
        assertEquals(STAMP, r.timeStamp);
        assertEquals("S1", r.serialTextField.getText());
        assertEquals("a@b", r.emailTextField.getText());
    }

    @Test
    public void loadTakesOnlyAHeaderlessFirstLineAsStampAndStopsAtABlankLine() throws Exception {
        Registration r = new Registration();
        call(r, "load", temp("[Registration]\nEmail=kept\n"));
        assertNull(r.timeStamp);
        // The same object is reused. The test expects a headerless first line to be taken as the
        // stamp, the value to be everything after the first '=', and the blank line to end
        // reading, so Email keeps "kept" from the first load.
        call(r, "load", temp(STAMP + "\nSerial=a=b\n\nEmail=late@x\n"));
        assertEquals(STAMP, r.timeStamp);
        assertEquals("a=b", r.serialTextField.getText());
        assertEquals("kept", r.emailTextField.getText());
    }

    @Test
    public void registerWritesBothFilesKeepingTheLoadedStampAndExits() throws Exception {
        Files.writeString(MAIN, "[Registration]\nTimeStamp=" + STAMP + "\nSerial=OLD\nEmail=old@x\n");
        // A child JVM is needed because registering ends in System.exit. Status 0 is the program's
        // own exit, while 2 would mean the child's main reached its finally.
        assertEquals(0, child("NEW-1", "new@x"));
        String expected = "[Registration]\nTimeStamp=" + STAMP + "\nSerial=NEW-1\nEmail=new@x\n";
        assertEquals(expected, Files.readString(MAIN));
        assertEquals(expected, Files.readString(BKP));
    }

    @Test
    public void saveMakesANewStampWhenTheLoadedOneIsNot15Characters() throws Exception {
        Registration r = new Registration();
        // Seven characters, so save is expected to replace it with a fresh stamp.
        r.timeStamp = "1201202";
        r.serial = "S1";
        r.email = "a@b";
        String file = temp("");
        call(r, "save", file);
        assertTrue(r.timeStamp, r.timeStamp.matches("\\d{8}-\\d{6}"));
        // Only the MMddyyyy prefix is compared, since the time part depends on the moment save
        // ran.
        assertTrue(r.timeStamp.startsWith(new SimpleDateFormat("MMddyyyy").format(new Date())));
        assertEquals("[Registration]\nTimeStamp=" + r.timeStamp + "\nSerial=S1\nEmail=a@b\n",
                     Files.readString(Paths.get(file)));
    }

    @Test
    public void anEmptySerialShowsTheSerialDialogOnceBuiltAndSkipsTheEmail() throws Exception {
        Registration f = start();
        f.emailTextField.setText("no-at-sign");
        // The email would also fail, so a null emailDialog shows that the serial check comes first
        // and stops there.
        JDialog first = showAndHide(f, () -> f.serialDialog);
        assertNull(f.emailDialog);
        waitFor(f.serialTextField::isFocusOwner);
        // A second press must return the same dialog object, so the dialog is built once and
        // reused.
        assertSame(first, showAndHide(f, () -> f.serialDialog));
    }

    @Test
    public void aBadEmailShowsTheEmailDialogAndSelectsTheField() throws Exception {
        Registration f = start();
        f.serialTextField.setText("S1");
        JDialog first = null;
        // Three failing shapes: no '@', '@' first, and '@' last.
        for(String email : new String[] {"ab", "@ab", "ab@"}) {
            f.emailTextField.setText(email);
            JDialog d = showAndHide(f, () -> f.emailDialog);
            if(first == null) {first = d;}
            assertSame(first, d);
            // A selection from 0 to the text length means the whole bad address is selected for
            // retyping.
            waitFor(() -> f.emailTextField.isFocusOwner()
                          && f.emailTextField.getSelectionStart() == 0
                          && f.emailTextField.getSelectionEnd() == email.length());
        }
        // None of the invalid attempts may write the main file.
        assertFalse(Files.exists(MAIN));
    }

    @Test
    public void aFailedWriteShowsTheWarningAndStaysOpen() throws Exception {
        // Directories at both paths make writing the files fail, which should bring up saveDialog.
        Files.createDirectory(MAIN);
        Files.createDirectory(BKP);
        Registration f = start();
        f.serialTextField.setText("S1");
        f.emailTextField.setText("a@b");
        showAndHide(f, () -> f.saveDialog);
        assertTrue(f.isShowing());
    }

    @Test
    public void cancelAsksAndContinueRegistrationOnlyHidesTheQuestion() throws Exception {
        Registration f = start();
        // Posted with invokeLater so the test thread is not held while the question the click
        // opens is up.
        SwingUtilities.invokeLater(((JButton) find(f, text("Cancel")))::doClick);
        waitFor(() -> f.cancelDialog != null && f.cancelDialog.isShowing());
        JButton cont = (JButton) find(f.cancelDialog, text("Continue Registration"));
        JOptionPane pane = (JOptionPane) find(f.cancelDialog, c -> c instanceof JOptionPane);
        // Continue Registration must be the pane's initial value.
        assertSame(cont, pane.getInitialValue());
        SwingUtilities.invokeLater(cont::doClick);
        waitFor(() -> !f.cancelDialog.isShowing());
        assertTrue(f.isShowing());
        // Closing the window through a WINDOW_CLOSING event must ask the same question as the
        // Cancel button.
        SwingUtilities.invokeLater(() -> f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)));
        waitFor(f.cancelDialog::isShowing);
        SwingUtilities.invokeLater(cont::doClick);
        waitFor(() -> !f.cancelDialog.isShowing());
        assertTrue(f.isShowing());
    }

    @Test
    public void confirmingCancelExitsWithStatusZeroWritingNothing() throws Exception {
        // With no arguments, the child presses Cancel and then confirms with the dialog's own
        // Cancel button.
        assertEquals(0, child());
        assertFalse(Files.exists(MAIN));
        assertFalse(Files.exists(BKP));
    }

    @Test
    public void mnemonicsLabelsAndEnterWork() throws Exception {
        // The look and feel that main falls back to without GTK, where Enter presses a button only
        // through the program's own key binding.
        UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        // A new frame is built here instead of using start, so the cross-platform look and feel
        // set above is in effect when its components are created.
        Registration f = new Registration();
        f.setVisible(true);
        waitFor(f.serialTextField::isFocusOwner);
        JButton register = (JButton) find(f, text("Register"));
        assertEquals(KeyEvent.VK_R, register.getMnemonic());
        assertEquals(0, register.getDisplayedMnemonicIndex());
        assertEquals(0, KeyCodes.get('5'));
        // Press and release are sent separately. After the press, focus is expected to leave the
        // serial field, and after the release it must land in the email field.
        key(f, KeyEvent.KEY_PRESSED, KeyEvent.VK_E, InputEvent.ALT_DOWN_MASK);
        waitFor(() -> f.getFocusOwner() != null && !f.serialTextField.isFocusOwner());
        key(f, KeyEvent.KEY_RELEASED, KeyEvent.VK_E, InputEvent.ALT_DOWN_MASK);
        waitFor(f.emailTextField::isFocusOwner);
        SwingUtilities.invokeAndWait(() -> find(f, text("Cancel")).requestFocusInWindow());
        waitFor(() -> f.getFocusOwner() instanceof JButton);
        // Enter on the focused Cancel button must open the cancel question.
        key(f, KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER, 0);
        key(f, KeyEvent.KEY_RELEASED, KeyEvent.VK_ENTER, 0);
        waitFor(() -> f.cancelDialog != null && f.cancelDialog.isShowing());
        JButton cont = (JButton) find(f.cancelDialog, text("Continue Registration"));
        assertEquals(KeyEvent.VK_R, cont.getMnemonic());
        // Index 9 puts the underline on the R of "Registration" in "Continue Registration", not on
        // an earlier letter.
        assertEquals(9, cont.getDisplayedMnemonicIndex());
    }

    @Test
    public void translationsComeFromTheBundleElseFromTheDefaults() throws Exception {
        // rb is static, so it is set before construction and reset in finally to keep later tests
        // on the defaults.
        Registration.rb = ResourceBundle.getBundle("com.sun.jds.Registration", new Locale("xx"));
        Locale before = Locale.getDefault();
        try {
            Registration r = new Registration();
            assertEquals("Inscription", r.getTitle());
            JButton register = (JButton) find(r, text("Enregi_strer"));
            assertEquals(KeyEvent.VK_R, register.getMnemonic());
            assertEquals(2, register.getDisplayedMnemonicIndex());
            // A key missing from the bundle is expected to fall back to its default text.
            assertNotNull(find(r, text("Serial number")));
            // A lowercase i keeps the I key when the default locale upper-cases it to a dotted I.
            Locale.setDefault(new Locale("tr"));
            // Built after the locale change so the label's mnemonic is worked out under Turkish
            // case rules.
            JLabel email = (JLabel) find(new Registration(), text("Courriel"));
            assertEquals(KeyEvent.VK_I, email.getDisplayedMnemonic());
        }
        finally {Registration.rb = null; Locale.setDefault(before);}
        // With rb back to null, the default English title returns.
        assertEquals("JDS Registration", new Registration().getTitle());
    }

    /** The child JVM: starts the program, then registers with the two arguments, or cancels. */
    public static void main(String[] args) throws Exception {
        // Any exception, or the 20-second wait ending, falls through to System.exit(2), so the
        // parent can tell a failure or hang from the program's own exit.
        try {
            Registration.main(args);
            Registration f = shown();
            if(args.length == 2) {
                f.serialTextField.setText(args[0]);
                f.emailTextField.setText(args[1]);
            }
            JButton b = (JButton) find(f, text(args.length == 2 ? "Register" : "Cancel"));
            SwingUtilities.invokeLater(b::doClick);
            // Only the cancel flow needs a second click, on the confirmation dialog's Cancel
            // button.
            if(args.length == 0) {
                waitFor(() -> f.cancelDialog != null && f.cancelDialog.isShowing());
                SwingUtilities.invokeLater(((JButton) find(f.cancelDialog, text("Cancel")))::doClick);
            }
            // Keeps the JVM alive while the program finishes; the program's own System.exit is
            // expected to end the process first.
            Thread.sleep(20000);
        }
        finally {System.exit(2);}
    }

    static int child(String... args) throws Exception {
        String[] cmd = new String[4 + args.length];
        // Uses the same java executable and class path as the test JVM, with this class as the
        // main class.
        cmd[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = RegistrationTest.class.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        // Output is discarded, but errors go to the test's stderr so a failing child can still be
        // read.
        Process p = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try {
            // Sixty seconds leaves room beyond the child's own 20-second limit; the finally kills
            // a hung child either way.
            assertTrue("child JVM timed out", p.waitFor(60, TimeUnit.SECONDS));
            return p.exitValue();
        }
        finally {p.destroyForcibly();}
    }

    /** Starts the program as a user would, and waits until its window has the focus. */
    static Registration start() throws InterruptedException {
        // Registration.main is expected to return after showing the frame, so shown() can then
        // look it up.
        Registration.main(new String[0]);
        Registration f = shown();
        waitFor(f.serialTextField::isFocusOwner);
        return f;
    }

    static Registration shown() {
        // Disposed frames from earlier starts are still listed but are not showing, so they are
        // skipped.
        for(Frame f : Frame.getFrames()) {
            if(f instanceof Registration && f.isShowing()) {return (Registration) f;}
        }
        throw new AssertionError("no registration window is showing");
    }

    /** Presses Register, waits until the dialog that it shows has the focus, hides it and returns it. */
    static JDialog showAndHide(Registration f, Supplier<JDialog> dialog)
        throws Exception {
        SwingUtilities.invokeLater(((JButton) find(f, text("Register")))::doClick);
        // Waiting for a focus owner, not just a non-null field, ensures the dialog is actually up
        // before it is hidden.
        waitFor(() -> dialog.get() != null && dialog.get().getFocusOwner() != null);
        JDialog d = dialog.get();
        // Hidden, not disposed, so the same instance can be compared on the next press.
        SwingUtilities.invokeAndWait(() -> d.setVisible(false));
        return d;
    }

    /** Posts a key event to the focused component, as the keyboard would. */
    static void key(Window w, int id, int key, int modifiers) {
        // Posting to the system queue sends the event through normal dispatch, including mnemonics
        // and key bindings. Something must hold focus, since KeyEvent rejects a null source.
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new KeyEvent(
            w.getFocusOwner(), id, System.currentTimeMillis(), modifiers, key, KeyEvent.CHAR_UNDEFINED));
    }

    static Predicate<Component> text(String s) {
        // Matches only buttons and labels, by exact text; text fields never match.
        return c -> (c instanceof AbstractButton && s.equals(((AbstractButton) c).getText()))
                    || (c instanceof JLabel && s.equals(((JLabel) c).getText()));
    }

    /**
     * Searches depth-first in component order and returns the first match, or null when nothing
     * matches.
     */
    static Component find(Container root, Predicate<Component> p) {
        for(Component c : root.getComponents()) {
            if(p.test(c)) {return c;}
            if(c instanceof Container) {
                Component found = find((Container) c, p);
                if(found != null) {return found;}
            }
        }
        return null;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about ten seconds, then fails the test.
        for(int i = 0; i < 100; i++) {
            if(condition.getAsBoolean()) {return;}
            Thread.sleep(100);
        }
        fail("timed out waiting");
    }

    static void call(Registration r, String name, String arg) throws Exception {
        // Finds only a method of that name taking a single String, whatever its access.
        Method m = Registration.class.getDeclaredMethod(name, String.class);
        m.setAccessible(true);
        // Unwraps the reflection wrapper so the test sees the method's own exception.
        try {m.invoke(r, arg);}
        catch(InvocationTargetException exc) {throw (Exception) exc.getCause();}
    }

    static String temp(String text) throws IOException {
        // deleteOnExit removes the file when the test JVM ends. The path is returned as a string
        // because load and save take a file name.
        File file = File.createTempFile("registration", ".txt");
        file.deleteOnExit();
        Files.writeString(file.toPath(), text);
        return file.getPath();
    }
}
