/*
 * Builds a MIDP form for one of several dialogs chosen by mode and routes its commands back to the
 * owning BrickChallengeCanvas. The constructor lays out fields, prompts and commands for mode 1
 * (user, password and auto-login), 2 (REGISTER), 5 (opponent nickname), 6 (high score name) and 7
 * (a notice with cancel only), translating every label through ResourceCache. commandAction copies
 * the entered values into the owner, stores credentials with saveRecordStore and starts the
 * matching owner action. The cancel command hands the mode to owner.onFormClosed instead.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

final public class InputForm extends Form implements CommandListener {
    private final BrickChallengeCanvas owner;
    /**
     * Fixed at construction; selects both the layout and what the primary command does.
     */
    private int mode;
    private TextField inputField;
    private TextField passwordField;
    private ChoiceGroup autoLoginChoice;
    private Command primaryCommand;
    private Command cancelCommand;

    public InputForm(final BrickChallengeCanvas owner, final String title, final int mode) {
        super(title);
        this.primaryCommand = null;
        // Every mode adds this command, and commandAction recognises it by reference.
        this.cancelCommand = new Command(ResourceCache.getInstance().translate("SOFT2"), Command.BACK, 2);
        this.owner = owner;
        this.mode = mode;
        switch (this.mode) {
            case 1: {
                if (owner.userName != null) {
                    // Each TextField holds at most 10 characters.
                    this.inputField = new TextField(ResourceCache.getInstance().translate("USER"), owner.userName, 10, TextField.ANY);
                    this.passwordField = new TextField(ResourceCache.getInstance().translate("PASS"), owner.userPass, 10, TextField.ANY);
                }
                else {
                    this.inputField = new TextField(ResourceCache.getInstance().translate("USER"), null, 10, TextField.ANY);
                    this.passwordField = new TextField(ResourceCache.getInstance().translate("PASS"), null, 10, TextField.ANY);
                }
                // A pendingCode of 119 swaps the usual login prompt for the ILLIGALUSERNAME text.
                if (BrickChallengeCanvas.pendingCode == 119) {
                    this.append(ResourceCache.getInstance().translate("ILLIGALUSERNAME"));
                }
                else {
                    this.append(ResourceCache.getInstance().translate("PLSLOG"));
                }
                this.append(this.inputField);
                this.append(this.passwordField);
                // Index 0 is YES, so the preselected entry mirrors owner.autoLogin.
                this.autoLoginChoice = new ChoiceGroup(ResourceCache.getInstance().translate("AUTOLOG"), Choice.EXCLUSIVE, new String[] { ResourceCache.getInstance().translate("YES"), ResourceCache.getInstance().translate("NO") }, null);
                if (owner.autoLogin) {
                    this.autoLoginChoice.setSelectedIndex(0, true);
                }
                else {
                    this.autoLoginChoice.setSelectedIndex(1, true);
                }
                this.append(this.autoLoginChoice);
                this.primaryCommand = new Command(ResourceCache.getInstance().translate("OK"), Command.OK, 1);
                this.addCommand(this.primaryCommand);
                this.addCommand(this.cancelCommand);
                break;
            }
            case 2: {
                // Unlike mode 1, both fields are prefilled from the owner's stored values without
                // a null check.
                this.inputField = new TextField(ResourceCache.getInstance().translate("USER"), owner.userName, 10, TextField.ANY);
                this.passwordField = new TextField(ResourceCache.getInstance().translate("PASS"), owner.userPass, 10, TextField.ANY);
                // A pendingCode of 120 swaps the usual prompt for the ILLIGALPW text.
                if (BrickChallengeCanvas.pendingCode == 120) {
                    this.append(ResourceCache.getInstance().translate("ILLIGALPW"));
                }
                else {
                    this.append(ResourceCache.getInstance().translate("NOTREG"));
                }
                this.append(this.inputField);
                this.append(this.passwordField);
                this.primaryCommand = new Command(ResourceCache.getInstance().translate("REGISTER"), Command.OK, 1);
                this.addCommand(this.primaryCommand);
                this.addCommand(this.cancelCommand);
                break;
            }
            case 5: {
                this.inputField = new TextField(null, null, 10, TextField.ANY);
                this.append(ResourceCache.getInstance().translate("ENTERNICK"));
                this.append(this.inputField);
                this.primaryCommand = new Command(ResourceCache.getInstance().translate("SEND"), Command.OK, 1);
                this.addCommand(this.primaryCommand);
                this.addCommand(this.cancelCommand);
                break;
            }
            case 6: {
                this.inputField = new TextField(null, null, 10, TextField.ANY);
                this.append(ResourceCache.getInstance().translate("new_highscore"));
                this.append(this.inputField);
                this.primaryCommand = new Command(ResourceCache.getInstance().translate("OK"), Command.OK, 1);
                this.addCommand(this.primaryCommand);
                this.addCommand(this.cancelCommand);
                break;
            }
            // Only the cancel command is added, so this mode reaches only the cancel path of
            // commandAction.
            case 7: {
                this.append(ResourceCache.getInstance().translate("LoginAs") + owner.userName);
                this.append("\n\n");
                this.append(ResourceCache.getInstance().translate("OperationMayTake"));
                this.addCommand(this.cancelCommand);
                break;
            }
        }
        // The form is its own listener, so commandAction below receives both of its commands.
        this.setCommandListener(this);
    }

    /**
     * The primary command acts by mode; when a required field is empty it does nothing and the
     * form stays shown so the user can retry.
     */
    public final void commandAction(final Command c, final Displayable d) {
        if (c != this.cancelCommand) {
            switch (this.mode) {
                case 5: {
                    if (this.inputField.getString().length() > 0) {
                        // Sets the owner to multiplayer role 0 with the trimmed nickname and then
                        // starts the game.
                        this.owner.multiplayerRole = 0;
                        this.owner.opponentName = this.inputField.getString().trim();
                        this.owner.showNewGameMenu();
                    }
                    break;
                }
                case 1: {
                    if (this.inputField.getString().length() > 0 && this.passwordField.getString().length() > 0) {
                        // Saves the three values as single-element String arrays, with auto-login
                        // stored as "ON" when YES (index 0) is selected and "OFF" otherwise;
                        // loginAutomatically runs only after all three saves.
                        this.owner.autoLogin = (this.autoLoginChoice.getSelectedIndex() == 0);
                        this.owner.userName = this.inputField.getString();
                        this.owner.userPass = this.passwordField.getString();
                        final String[] usernameRecord = { this.inputField.getString() };
                        final String[] userpassRecord = { this.passwordField.getString() };
                        final String[] autoLoginRecord = { "OFF" };
                        if (this.autoLoginChoice.getSelectedIndex() == 0) {
                            this.owner.autoLogin = true;
                            autoLoginRecord[0] = "ON";
                        }
                        this.owner.saveRecordStore("userName", usernameRecord);
                        this.owner.saveRecordStore("userPass", userpassRecord);
                        this.owner.saveRecordStore("AutoLogin", autoLoginRecord);
                        this.owner.loginAutomatically();
                    }
                    break;
                }
                case 2: {
                    if (this.inputField.getString().length() > 0 && this.passwordField.getString().length() > 0) {
                        this.owner.userName = this.inputField.getString();
                        this.owner.userPass = this.passwordField.getString();
                        // register is called before the credentials are saved and before
                        // sessionPending is set.
                        this.owner.register();
                        final String[] usernameRecord2 = { this.inputField.getString() };
                        final String[] userpassRecord2 = { this.passwordField.getString() };
                        this.owner.saveRecordStore("userName", usernameRecord2);
                        this.owner.saveRecordStore("userPass", userpassRecord2);
                        this.owner.sessionPending = true;
                    }
                    break;
                }
                case 6: {
                    String name = this.inputField.getString();
                    // Names longer than 6 characters are cut, e.g. "PLAYER12" becomes "PLAYER"; an
                    // empty name is passed on unchanged.
                    if (name.length() > 6) {
                        name = name.substring(0, 6);
                    }
                    // onFormClosed then closes the dialog as cancel would, and the return skips
                    // the mode 7 check below.
                    this.owner.addScore(name, this.owner.score);
                    this.owner.onFormClosed(this.mode);
                    return;
                }
            }
            return;
        }
        // For mode 7 with a request still pending, the flag is cleared and delayFrames is
        // incremented after onFormClosed.
        this.owner.onFormClosed(this.mode);
        if (this.mode == 7 && this.owner.requestPending) {
            this.owner.requestPending = false;
            ++this.owner.delayFrames;
        }
    }
}
