/*
 * A form text item that shows its value on a page and edits it in a separate LCDUI Form holding
 * one TextField. The editor opens when a non-navigation key is released, when setScreen is called,
 * or when the edit item command arrives. OK copies the TextField string back and notifies
 * listeners, while Cancel puts the current value back into the TextField. In both cases the
 * display returns to the remembered screen. With PASSWORD constraints the real value lives in
 * rawText and the shown text is asterisks.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class EditField extends TextItem implements CommandListener, Editable, ItemCommandListener {
	/**
	 * The command is shared by every instance, and onCommand matches it by identity.
	 */
	private static Command editCommand = new Command("编辑", Command.ITEM, 3);
	private int maxSize;
	private int constraints;
	private String title;
	public String value;
	/**
	 * Holds the real value only while masked; otherwise the inherited text field holds it.
	 */
	private String rawText;
	private boolean masked;
	private Form form;
	private TextField field;
	/**
	 * When set, the editor has no Cancel command, and neither OK nor clear writes back.
	 */
	private boolean uneditable;
	public String fieldName;
	public boolean dirty;
	public boolean readOnly;
	public int widthHint;
	public int heightHint;

	public EditField(final String label, final String text, final int maxSize, final int constraints) {
		this(label, text, maxSize, constraints, Styles.styleSelected);
	}
	
	private EditField(final String label, final String text, final int maxSize, final int constraints, final Style style) {
		super(label, null, 3, style);
		this.itemType = 6;
		this.dirty = false;
		this.readOnly = false;
		this.constraints = constraints;
		this.maxSize = maxSize;
		// The title names the editor Form; a null label gives "Input".
		if(label != null) {
			this.title = label;
		}
		else {
			this.title = "Input";
		}

		// With TextField.PASSWORD the real value is kept in rawText and one '*' per character is
		// displayed.
		if((constraints & TextField.PASSWORD) == TextField.PASSWORD) {
			this.masked = true;
		}

		this.addCommand(EditField.editCommand);
		this.setCommandListener(this);
		this.setConstraints(constraints);
		// masked is already known here, so a password passed to the constructor is stored in
		// rawText and never shown in clear.
		this.setDisplayText(text);
	}

	/**
	 * A masked value is stored raw and shown as one star per character, so "abc" becomes "***".
	 * Null stays null in both places.
	 */
	private void setDisplayText(String text) {
		if(this.masked) {
			this.rawText = text;
			if(text != null) {
				int length = text.length();
				StringBuffer buffer = new StringBuffer(length);
				for(int i = 0; i < length; ++i) {
					buffer.append('*');
				}

				text = buffer.toString();
			}
		}

		super.setLabelText(text);
	}

	/**
	 * Masking is sticky: clearing the PASSWORD bit later does not unmask.
	 */
	public final void setConstraints(final int constraints) {
		this.constraints = constraints;
		this.uneditable = (constraints & TextField.UNEDITABLE) == TextField.UNEDITABLE;
		if((constraints & TextField.PASSWORD) == TextField.PASSWORD) {
			this.masked = true;
		}
	}

	protected final void layoutContent(final int remainingWidth, final int availableWidth) {
		super.layoutContent(remainingWidth, availableWidth);
		// The minimum width is maxSize widths of 'A', capped at availableWidth. For example, 6 px and
		// 20 chars give 120, cut to 100 when availableWidth is 100.
		if(this.innerWidth < super.font.charWidth('A') * this.maxSize) {
			this.innerWidth = super.font.charWidth('A') * this.maxSize;
		}

		if(this.font == null) {
			this.font = Font.getDefaultFont();
		}

		if(this.innerWidth > availableWidth) {
			this.innerWidth = availableWidth;
		}

		// The field is kept at least one line tall even when its text is empty.
		if(this.innerHeight < this.getLineHeight()) {
			this.innerHeight = this.getLineHeight();
		}

		this.screen = this.getScreen();
		if(this.shown && this.parent instanceof ItemContainer) {
			((ItemContainer)this.parent).revealChild(0, this);
		}
	}

	public final void applyStyle(final Style style) {
		super.applyStyle(style);
		if(this.font == null) {
			this.font = Font.getDefaultFont();
		}
	}

	/**
	 * Consuming the press does nothing else; the editor opens on the matching release.
	 */
	protected final boolean keyPressed(final int keyCode, final int keyAction) {
		// Navigation actions pass through unless they came from the 2, 8, 4 or 6 keys, and game
		// keys pass too. keyReleased uses the same test, so press and release agree on which keys
		// open the editor.
		if(keyAction == Canvas.UP && keyCode != Canvas.KEY_NUM2 || keyAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8 || keyAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4 || keyAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6 || this.screen.isGameKey(keyCode, keyAction)) {
			return false;
		}

		return true;
	}

	protected final boolean keyReleased(final int keyCode, final int keyAction) {
		if(keyAction == Canvas.UP && keyCode != Canvas.KEY_NUM2 || keyAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8 || keyAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4 || keyAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6 || this.screen.isGameKey(keyCode, keyAction)) {
			return false;
		}

		this.showForm();
		return true;
	}

	/**
	 * The page is stored globally, and showForm takes it as the screen to return to.
	 */
	public final void setScreen(final Page screen) {
		AppState.currentPage = screen;
		this.showForm();
	}

	/**
	 * The Form and TextField are built once and then reused, so later constraint or maxSize
	 * changes do not reach the open editor. The return screen is the global current page if one is
	 * set, otherwise the kept screen, otherwise getScreen().
	 */
	private void showForm() {
		String initialText;
		if(this.form == null) {
			if(this.masked) {
				initialText = this.rawText;
			}
			else {
				initialText = this.text;
			}

			Form newForm = new Form(this.title);
			// MIDP's TextField throws IllegalArgumentException when the initial text is longer
			// than maxSize or breaks the constraints.
			TextField newField = new TextField(null, initialText, this.maxSize, this.constraints);
			newForm.append(newField);
			this.field = newField;
			this.form = newForm;
			this.form.addCommand(AppState.okCommand);
			// An uneditable field offers only OK.
			if(!this.uneditable) {
				this.form.addCommand(AppState.cancelCommand);
			}

			this.form.setCommandListener(this);
		}

		if(AppState.currentPage != null) {
			this.screen = AppState.currentPage;
		}
		else if(this.screen == null) {
			this.screen = this.getScreen();
		}

		AppState.display.setCurrent(this.form);
	}

	/**
	 * Any command other than Cancel commits, unless the field is uneditable.
	 */
	public final void commandAction(final Command cmd, final Displayable displayable) {
		if(cmd == AppState.cancelCommand) {
			// Cancel resets the TextField to the current value for the next opening.
			this.field.setString(this.getValue());
		}
		else if(!this.uneditable) {
			// Going through setDisplayText re-masks a password on commit.
			this.setDisplayText(this.field.getString());
			this.fireStateChanged();
		}

		AppState.display.setCurrent(this.screen);
	}

	/**
	 * value records the real text at focus time and is not updated by later edits until the next
	 * focus.
	 */
	protected final void onFocus(final int direction) {
		if(this.masked) {
			this.value = this.rawText;
		}
		else {
			this.value = this.text;
		}

		super.onFocus(direction);
	}

	public final String getValue() {
		return this.masked ? this.rawText : this.text;
	}

	public final String getKey() {
		return this.fieldName;
	}

	/**
	 * A null input throws NullPointerException in either branch. The masked branch always rewrites
	 * text, while the plain branch marks layout invalid only when the text differs.
	 */
	public final void setValue(final String input) {
		if(this.masked) {
			this.rawText = input;
			StringBuffer buffer = new StringBuffer(input.length());
			for(int i = 0; i < input.length(); ++i) {
				buffer.append("*");
			}

			this.text = buffer.toString();
		}
		else if(!input.equals(this.text)) {
			this.text = input;
			this.layoutValid = false;
		}

		this.invalidate();
	}

	/**
	 * Does nothing when uneditable; otherwise empties the value and notifies listeners.
	 */
	public final void clear() {
		if(!this.uneditable) {
			this.setDisplayText("");
			this.fireStateChanged();
		}
	}

	public final void fireStateChanged() {
		// Repaint is requested before the inherited notification runs.
		this.repaint();
		super.fireStateChanged();
	}

	public final void onCommand(final Command cmd, final FormItem item) {
		if(cmd == EditField.editCommand) {
			this.showForm();
		}
	}

	public final void setFocusable(final boolean focusable) {
		// Passing true leaves interactionFlag as it is.
		if(!focusable) {
			this.interactionFlag = 0;
		}
	}

	public final int getWidthHint() {
		return this.widthHint;
	}

	public final int getHeightHint() {
		return this.heightHint;
	}

	public final boolean isDirty() {
		return this.dirty;
	}
}
